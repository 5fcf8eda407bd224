// Stand-in for Niagara's javax.baja.sys.BRelTime: a duration.
package javax.baja.sys;

public final class BRelTime extends BSimple
{
    private final long millis;

    private BRelTime(long millis)
    {
        this.millis = millis;
    }

    public static BRelTime makeSeconds(int seconds)
    {
        return new BRelTime(seconds * 1000L);
    }

    public static BRelTime makeMinutes(int minutes)
    {
        return new BRelTime(minutes * 60000L);
    }

    public long getMillis()
    {
        return millis;
    }

    @Override
    public String toString()
    {
        return millis + "ms";
    }
}
