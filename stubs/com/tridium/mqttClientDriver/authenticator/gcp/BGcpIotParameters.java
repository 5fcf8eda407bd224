// Replacement for Tridium's GCP IoT parameters: the id of the device (here, the gateway) in the cloud.
package com.tridium.mqttClientDriver.authenticator.gcp;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public class BGcpIotParameters extends BStruct
{
    public static final Property deviceId = newProperty(0, "", null);

    public String getDeviceId()
    {
        return getString(deviceId);
    }

    public void setDeviceId(String v)
    {
        setString(deviceId, v, null);
    }
}
