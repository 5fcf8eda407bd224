// Stand-in for Niagara's javax.baja.control.BStringWritable: its fallback also shows in out.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Property;

public class BStringWritable extends BStringPoint
{
    public static final Property fallback = newProperty(0, new BStatusString(), null);

    /**
     * Out follows at once here; Niagara updates out only when the point executes.
     */
    public void setFallback(BStatusString v)
    {
        set(fallback, v, null);
        set("out", v.newCopy(), null);
    }
}
