// Stand-in for Niagara's javax.baja.sys.Property: a slot holding a value.
package javax.baja.sys;

public final class Property extends Slot
{
    final BValue defaultValue;

    Property(int flags, BValue defaultValue)
    {
        super(flags);
        this.defaultValue = defaultValue;
    }

    public BValue getDefaultValue()
    {
        return defaultValue;
    }
}
