// Stand-in for Niagara's javax.baja.control.BNumericPoint.
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;

public class BNumericPoint extends BControlPoint
{
    public static final Property out = newProperty(0, new BStatusNumeric(), null);
}
