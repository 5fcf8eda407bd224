// Stand-in for Niagara's javax.baja.history.BStringTrendRecord: a timestamped string.
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringTrendRecord extends BStruct
{
    public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);
    public static final Property value = newProperty(0, "", null);

    public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);

    public BAbsTime getTimestamp()
    {
        return (BAbsTime) get(timestamp);
    }

    public void setTimestamp(BAbsTime v)
    {
        set(timestamp, v, null);
    }

    public String getValue()
    {
        return getString(value);
    }

    public void setValue(String v)
    {
        setString(value, v, null);
    }
}
