// Stand-in for Niagara's javax.baja.sys.BSimple: an immutable value, equal to another of its class with the same text.
package javax.baja.sys;

public abstract class BSimple extends BValue
{
    @Override
    public BValue newCopy()
    {
        return this;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && other.toString().equals(toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }
}
