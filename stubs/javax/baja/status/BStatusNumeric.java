// Stand-in for Niagara's javax.baja.status.BStatusNumeric: a double with its status.
package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.Property;

public class BStatusNumeric extends BStatusValue
{
    public static final Property value = newProperty(0, BDouble.make(0), null);

    public BStatusNumeric()
    {
    }

    public BStatusNumeric(double v)
    {
        set(value, BDouble.make(v), null);
    }
}
