// Stand-in for Niagara's javax.baja.sys.Flags: slot flag values.
package javax.baja.sys;

public final class Flags
{
    public static final int READONLY = 0x00000001;
    public static final int TRANSIENT = 0x00000002;
    public static final int HIDDEN = 0x00000004;
    public static final int ASYNC = 0x00000010;
    public static final int DEFAULT_ON_CLONE = 0x00000040;
    public static final int OPERATOR = 0x00000100;
    public static final int NON_CRITICAL = 0x00010000;

    private Flags()
    {
    }
}
