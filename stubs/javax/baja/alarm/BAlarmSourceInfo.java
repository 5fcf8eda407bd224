// Stand-in for Niagara's javax.baja.alarm.BAlarmSourceInfo: the alarm class and source name of an alarm source.
package javax.baja.alarm;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public class BAlarmSourceInfo extends BStruct
{
    public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
    public static final Property sourceName = newProperty(0, "%parent.displayName%", null);

    public String getAlarmClass()
    {
        return getString(alarmClass);
    }

    /**
     * Niagara's sourceName holds a BFormat, not a BString.
     */
    public BString getSourceName()
    {
        return (BString) get(sourceName);
    }
}
