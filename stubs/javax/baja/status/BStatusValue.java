// Stand-in for Niagara's javax.baja.status.BStatusValue: a value with its status.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public abstract class BStatusValue extends BStruct
{
    public static final Property status = newProperty(0, BStatus.ok, null);

    public BStatus getStatus()
    {
        return (BStatus) get(status);
    }
}
