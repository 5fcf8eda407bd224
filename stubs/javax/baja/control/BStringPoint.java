// Stand-in for Niagara's javax.baja.control.BStringPoint.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Property;

public class BStringPoint extends BControlPoint
{
    public static final Property out = newProperty(0, new BStatusString(), null);
}
