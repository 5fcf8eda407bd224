// Stand-in for Niagara's javax.baja.driver.BDevice: a device with status, health and a points folder.
package javax.baja.driver;

import javax.baja.status.BHealth;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public class BDevice extends BComponent
{
    public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
    public static final Property health = newProperty(Flags.READONLY, new BHealth(), null);
    public static final Property points = newProperty(0, new BComponent(), null);

    public BStatus getStatus()
    {
        return (BStatus) get(status);
    }

    public void setStatus(BStatus v)
    {
        set(status, v, null);
    }

    public BHealth getHealth()
    {
        return (BHealth) get(health);
    }

    public BComponent getPoints()
    {
        return (BComponent) get(points);
    }

    public boolean isDown()
    {
        return getStatus().isDown();
    }

    public boolean isFault()
    {
        return getStatus().isFault();
    }

    /** The device answers: it is ok. */
    public void ping()
    {
        setStatus(BStatus.ok);
        getHealth().ok();
    }

    /**
     * Always false in this stub, where Niagara's BComponent.isSubscribed tells whether the
     * component currently has subscribers.
     */
    public boolean isSubscribed()
    {
        return false;
    }

    @Override
    public void started() throws Exception
    {
        if (!getStatus().isDown())
        {
            getHealth().ok();
        }
    }
}
