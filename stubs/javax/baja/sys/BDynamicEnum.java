// Stand-in for Niagara's javax.baja.sys.BDynamicEnum: an enum value of a BEnumRange.
package javax.baja.sys;

public final class BDynamicEnum extends BEnum
{
    private BDynamicEnum(int ordinal, String tag)
    {
        super(ordinal, tag);
    }

    public static BDynamicEnum make(int ordinal, BEnumRange range)
    {
        return new BDynamicEnum(ordinal, range.tagOf(ordinal));
    }
}
