// Replacement for Tridium's MQTT device: a device with an authenticator, down until its client connects.
package com.tridium.mqttClientDriver;

import com.tridium.mqttClientDriver.authenticator.gcp.BGcpAuthenticator;

import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbstractMqttDevice extends BDevice
{
    public static final Property status = newProperty(Flags.READONLY, BStatus.down, null);
    public static final Property authenticator = newProperty(0, new BGcpAuthenticator(), null);

    public static final Type TYPE = Sys.loadType(BAbstractMqttDevice.class);

    public BComponent getAuthenticator(boolean resolve)
    {
        return (BComponent) get(authenticator);
    }
}
