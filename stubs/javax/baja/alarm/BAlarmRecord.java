// Stand-in for Niagara's javax.baja.alarm.BAlarmRecord: one alarm, unacked until the alarm service acks it.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.util.BUuid;

public class BAlarmRecord extends BStruct
{
    public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property uuid = newProperty(0, BString.DEFAULT, null);
    public static final Property source = newProperty(0, BOrdList.make(""), null);
    public static final Property alarmClass = newProperty(0, "", null);
    public static final Property ackRequired = newProperty(0, true, null);
    /**
     * ackState holds a plain string ("unacked" or "acked") in this stub, whereas Niagara's alarm
     * record keeps it as a BAckState enum.
     */
    public static final Property ackState = newProperty(0, "unacked", null);
    public static final Property ackTime = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property normalTime = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property user = newProperty(0, "", null);
    public static final Property alarmData = newProperty(0, BFacets.NULL, null);

    public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
    public void setUuid(BUuid v) { set(uuid, v, null); }
    public void setSource(BOrdList v) { set(source, v, null); }
    public void setAlarmClass(String v) { setString(alarmClass, v, null); }
    public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
    public void setAckState(String v) { setString(ackState, v, null); }
    public void setAckTime(BAbsTime v) { set(ackTime, v, null); }
    public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }
    public void setUser(String v) { setString(user, v, null); }
    public BFacets getAlarmData() { return (BFacets) get(alarmData); }
    public void setAlarmData(BFacets v) { set(alarmData, v, null); }
}
