// Stand-in for Niagara's javax.baja.sys.Flags: slot flag values.
package javax.baja.sys;

public final class Flags
{
    public static final int READONLY = 1;

    private Flags()
    {
    }
}
