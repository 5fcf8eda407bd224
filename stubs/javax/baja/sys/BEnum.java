// Stand-in for Niagara's javax.baja.sys.BEnum: a value with an ordinal and a tag.
package javax.baja.sys;

public abstract class BEnum extends BSimple
{
    private final int ordinal;
    private final String tag;

    protected BEnum(int ordinal, String tag)
    {
        this.ordinal = ordinal;
        this.tag = tag;
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    @Override
    public String toString()
    {
        return tag;
    }
}
