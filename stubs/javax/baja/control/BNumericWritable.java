// Stand-in for Niagara's javax.baja.control.BNumericWritable: its fallback also shows in out.
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;

public class BNumericWritable extends BNumericPoint
{
    public static final Property fallback = newProperty(0, new BStatusNumeric(), null);

    /**
     * Out follows at once here; Niagara updates out only when the point executes.
     */
    public void setFallback(BStatusNumeric v)
    {
        set(fallback, v, null);
        set("out", v.newCopy(), null);
    }
}
