// Stand-in for Niagara's javax.baja.control.BEnumPoint.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.Property;

public class BEnumPoint extends BControlPoint
{
    public static final Property out = newProperty(0, new BStatusEnum(), null);
}
