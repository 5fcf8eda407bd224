// Stand-in for Niagara's javax.baja.driver.point.BTuningPolicy: how often a network's points may be written.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

public class BTuningPolicy extends BComponent
{
    public static final Property minWriteTime = newProperty(0, BRelTime.makeSeconds(0), null);

    public void setMinWriteTime(BRelTime v)
    {
        set(minWriteTime, v, null);
    }
}
