// Stand-in for Niagara's device health record: last ok and fail times, the last fail cause and whether it is down.
package javax.baja.status;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public class BHealth extends BStruct
{
    public static final Property down = newProperty(0, false, null);
    public static final Property lastOkTime = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property lastFailTime = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property lastFailCause = newProperty(0, "", null);

    public boolean getDown()
    {
        return getBoolean(down);
    }

    public BAbsTime getLastOkTime()
    {
        return (BAbsTime) get(lastOkTime);
    }

    public BAbsTime getLastFailTime()
    {
        return (BAbsTime) get(lastFailTime);
    }

    public String getLastFailCause()
    {
        return getString(lastFailCause);
    }

    /** Notes an ok answer. */
    public void ok()
    {
        setBoolean(down, false, null);
        set(lastOkTime, BAbsTime.now(), null);
    }

    /** Notes a failure and its cause. */
    public void fail(String cause)
    {
        setBoolean(down, true, null);
        set(lastFailTime, BAbsTime.now(), null);
        setString(lastFailCause, cause, null);
    }
}
