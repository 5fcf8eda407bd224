// Stand-in for Niagara's javax.baja.control.trigger.BIntervalTriggerMode: fire every interval.
package javax.baja.control.trigger;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;

public final class BIntervalTriggerMode extends BSimple
{
    private final BRelTime interval;

    private BIntervalTriggerMode(BRelTime interval)
    {
        this.interval = interval;
    }

    public static BIntervalTriggerMode make(BRelTime interval)
    {
        return new BIntervalTriggerMode(interval);
    }

    public BRelTime getInterval()
    {
        return interval;
    }

    @Override
    public String toString()
    {
        return "interval " + interval;
    }
}
