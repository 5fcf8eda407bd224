// Stand-in for Niagara's javax.baja.sys.Clock: the station's clock.
package javax.baja.sys;

public final class Clock
{
    private Clock()
    {
    }

    public static long millis()
    {
        return System.currentTimeMillis();
    }
}
