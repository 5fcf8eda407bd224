// Stand-in for Niagara's javax.baja.sys.BAbstractService: a service that is found by type and checks its licence.
package javax.baja.sys;

import javax.baja.license.Feature;
import javax.baja.status.BStatus;

public abstract class BAbstractService extends BComponent
{
    public static final Property enabled = newProperty(0, true, null);
    public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
    public static final Property faultCause = newProperty(Flags.READONLY, "", null);

    public boolean getEnabled()
    {
        return getBoolean(enabled);
    }

    public void setEnabled(boolean v)
    {
        setBoolean(enabled, v, null);
    }

    public BStatus getStatus()
    {
        return (BStatus) get(status);
    }

    public void setStatus(BStatus v)
    {
        set(status, v, null);
    }

    public String getFaultCause()
    {
        return getString(faultCause);
    }

    public void setFaultCause(String v)
    {
        setString(faultCause, v, null);
    }

    public Type[] getServiceTypes()
    {
        return new Type[] { getType() };
    }

    /** The licence feature this service needs, or null when it needs none. */
    public Feature getLicenseFeature()
    {
        return null;
    }

    /** Registers the service; an unlicensed one is left in fault. */
    @Override
    public void started() throws Exception
    {
        Sys.services.add(this);
        Feature feature = getLicenseFeature();
        if (feature != null)
        {
            try
            {
                feature.check();
            }
            catch (Exception ex)
            {
                setStatus(BStatus.fault);
                setFaultCause("Unlicensed: " + ex.getMessage());
            }
        }
    }

    @Override
    public void stopped() throws Exception
    {
        Sys.services.remove(this);
        serviceStopped();
    }

    public void serviceStopped()
    {
    }
}
