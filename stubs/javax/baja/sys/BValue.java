// Stand-in for Niagara's javax.baja.sys.BValue: an object that a property can hold.
package javax.baja.sys;

public abstract class BValue extends BObject
{
    public abstract BValue newCopy();
}
