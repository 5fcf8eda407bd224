// Stand-in for Niagara's javax.baja.status.BStatusEnum: an enum value with its status.
package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;

public class BStatusEnum extends BStatusValue
{
    public static final Property value = newProperty(0, BDynamicEnum.make(0, BEnumRange.make(new String[0])), null);

    public BStatusEnum()
    {
    }

    public BStatusEnum(BEnum v)
    {
        set(value, v, null);
    }
}
