// Stand-in for Niagara's javax.baja.history.BHistoryConfig: a history's id, record type, time zone and capacity.
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;

public class BHistoryConfig extends BStruct
{
    public static final Property id = newProperty(0, BHistoryId.make("", ""), null);
    public static final Property recordType = newProperty(0, "", null);
    public static final Property timeZone = newProperty(0, BTimeZone.getLocal(), null);
    public static final Property capacity = newProperty(0, BCapacity.makeByRecordCount(500), null);

    public BHistoryConfig()
    {
    }

    public BHistoryConfig(BHistoryId historyId, String recordTypeSpec)
    {
        set(id, historyId, null);
        setRecordType(recordTypeSpec);
    }

    public BHistoryId getId()
    {
        return (BHistoryId) get(id);
    }

    /**
     * The record type is stored as a BString in this stub, whereas Niagara's history config holds
     * it as a BTypeSpec.
     */
    public void setRecordType(String v)
    {
        set(recordType, BString.make(v), null);
    }

    public void setTimeZone(BTimeZone v)
    {
        set(timeZone, v, null);
    }

    public BCapacity getCapacity()
    {
        return (BCapacity) get(capacity);
    }

    public void setCapacity(BCapacity v)
    {
        set(capacity, v, null);
    }

    /** A new record of the history's record type. */
    public BObject makeRecord()
    {
        return Sys.getType(getString(recordType)).getInstance();
    }
}
