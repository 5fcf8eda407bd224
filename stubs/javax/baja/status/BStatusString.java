// Stand-in for Niagara's javax.baja.status.BStatusString: a String with its status.
package javax.baja.status;

import javax.baja.sys.BString;
import javax.baja.sys.Property;

public class BStatusString extends BStatusValue
{
    public static final Property value = newProperty(0, "", null);

    public BStatusString()
    {
    }

    public BStatusString(String v)
    {
        set(value, BString.make(v), null);
    }
}
