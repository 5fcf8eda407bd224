// Stand-in for Niagara's javax.baja.control.BEnumWritable: its fallback also shows in out.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.Property;

public class BEnumWritable extends BEnumPoint
{
    public static final Property fallback = newProperty(0, new BStatusEnum(), null);

    /**
     * Out follows at once here; Niagara updates out only when the point executes.
     */
    public void setFallback(BStatusEnum v)
    {
        set(fallback, v, null);
        set("out", v.newCopy(), null);
    }
}
