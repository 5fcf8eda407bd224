// Stand-in for Niagara's javax.baja.driver.BDeviceNetwork: a network of devices with its tuning policies.
package javax.baja.driver;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BDeviceNetwork extends BComponent
{
    public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);
}
