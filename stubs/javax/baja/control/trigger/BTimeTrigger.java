// Stand-in for Niagara's javax.baja.control.trigger.BTimeTrigger: fires fireTrigger every interval while running.
package javax.baja.control.trigger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;

public class BTimeTrigger extends BComponent
{
    public static final Property triggerMode = newProperty(0, BIntervalTriggerMode.make(BRelTime.makeMinutes(1)), null);
    public static final Topic fireTrigger = newTopic(0, null);

    private static final Timer timer = new Timer("TimeTrigger", true);
    private TimerTask task;

    public BTimeTrigger()
    {
    }

    public BTimeTrigger(BIntervalTriggerMode mode)
    {
        setTriggerMode(mode);
    }

    /**
     * The cast only holds because this stub has just the interval mode; Niagara also has daily and
     * manual trigger modes.
     */
    public BIntervalTriggerMode getTriggerMode()
    {
        return (BIntervalTriggerMode) get(triggerMode);
    }

    public void setTriggerMode(BIntervalTriggerMode v)
    {
        set(triggerMode, v, null);
    }

    @Override
    public void started()
    {
        schedule();
    }

    @Override
    public void stopped()
    {
        schedule();
    }

    /** A new trigger mode takes effect at once. */
    @Override
    public void changed(Property property, Context cx)
    {
        if (property == triggerMode)
        {
            schedule();
        }
    }

    private synchronized void schedule()
    {
        if (task != null)
        {
            task.cancel();
            task = null;
        }
        if (isRunning())
        {
            long interval = getTriggerMode().getInterval().getMillis();
            task = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        fire(fireTrigger, null, null);
                    }
                    catch (RuntimeException ex)
                    {
                        Logger.getLogger("control").log(Level.SEVERE, "Trigger failed", ex);
                    }
                }
            };
            timer.scheduleAtFixedRate(task, interval, interval);
        }
    }
}
