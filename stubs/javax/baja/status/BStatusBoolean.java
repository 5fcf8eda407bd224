// Stand-in for Niagara's javax.baja.status.BStatusBoolean: a boolean with its status.
package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;

public class BStatusBoolean extends BStatusValue
{
    public static final Property value = newProperty(0, false, null);

    public BStatusBoolean()
    {
    }

    public BStatusBoolean(boolean v)
    {
        set(value, BBoolean.make(v), null);
    }
}
