// Stand-in for Niagara's javax.baja.sys.Slot: a named member of a complex, named after its static field.
package javax.baja.sys;

public abstract class Slot
{
    final int defaultFlags;
    String name;

    Slot(int defaultFlags)
    {
        this.defaultFlags = defaultFlags;
    }

    public String getName()
    {
        return name;
    }

    public int getDefaultFlags()
    {
        return defaultFlags;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
