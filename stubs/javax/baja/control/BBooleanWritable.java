// Stand-in for Niagara's javax.baja.control.BBooleanWritable: its fallback also shows in out.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Property;

public class BBooleanWritable extends BBooleanPoint
{
    public static final Property fallback = newProperty(0, new BStatusBoolean(), null);

    /**
     * Out follows at once here; Niagara updates out only when the point executes.
     */
    public void setFallback(BStatusBoolean v)
    {
        set(fallback, v, null);
        set("out", v.newCopy(), null);
    }
}
