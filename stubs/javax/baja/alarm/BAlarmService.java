// Stand-in for Niagara's javax.baja.alarm.BAlarmService: keeps routed alarms open until they are acked.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService extends BAbstractService
{
    public static final Type TYPE = Sys.loadType(BAlarmService.class);

    private final List<BAlarmRecord> openAlarms = new ArrayList<>();

    /** The open alarm records. */
    public synchronized List<BAlarmRecord> getAlarmDb()
    {
        return new ArrayList<>(openAlarms);
    }

    public synchronized void routeAlarm(BAlarmRecord record)
    {
        record.setAckState("unacked");
        openAlarms.add(record);
    }

    /** Acks the open alarm with the record's uuid, taking the record's ack time, normal time and user. */
    public synchronized void ackAlarm(BAlarmRecord record)
    {
        for (BAlarmRecord open : openAlarms)
        {
            if (open.get(BAlarmRecord.uuid).equals(record.get(BAlarmRecord.uuid)))
            {
                open.setAckState("acked");
                open.setAckTime((BAbsTime) record.get(BAlarmRecord.ackTime));
                open.setNormalTime((BAbsTime) record.get(BAlarmRecord.normalTime));
                open.setUser(record.getString(BAlarmRecord.user));
            }
        }
    }
}
