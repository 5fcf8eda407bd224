// Stand-in for Niagara's javax.baja.driver.point.BTuningPolicyMap: a network's tuning policies.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BTuningPolicyMap extends BComponent
{
    public static final Property defaultPolicy = newProperty(0, new BTuningPolicy(), null);

    public BTuningPolicy getDefaultPolicy()
    {
        return (BTuningPolicy) get(defaultPolicy);
    }
}
