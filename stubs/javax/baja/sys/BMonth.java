// Stand-in for Niagara's javax.baja.sys.BMonth: a month by its ordinal, January being 0.
package javax.baja.sys;

public final class BMonth extends BSimple
{
    private final int ordinal;

    private BMonth(int ordinal)
    {
        this.ordinal = ordinal;
    }

    /**
     * Any ordinal is accepted here; Niagara throws InvalidEnumException outside 0 to 11.
     */
    public static BMonth make(int ordinal)
    {
        return new BMonth(ordinal);
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    @Override
    public String toString()
    {
        return String.valueOf(ordinal);
    }
}
