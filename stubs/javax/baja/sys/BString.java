// Stand-in for Niagara's javax.baja.sys.BString.
package javax.baja.sys;

public final class BString extends BSimple
{
    public static final BString DEFAULT = new BString("");

    private final String value;

    private BString(String value)
    {
        this.value = value;
    }

    public static BString make(String value)
    {
        return new BString(value);
    }

    public String getString()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
