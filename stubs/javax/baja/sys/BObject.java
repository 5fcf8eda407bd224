// Stand-in for Niagara's javax.baja.sys.BObject: every object knows its Type.
package javax.baja.sys;

public abstract class BObject implements BIObject
{
    protected BObject()
    {
        Sys.loadType(getClass());
    }

    public Type getType()
    {
        return Sys.loadType(getClass());
    }

    public String toString(Context cx)
    {
        return toString();
    }
}
