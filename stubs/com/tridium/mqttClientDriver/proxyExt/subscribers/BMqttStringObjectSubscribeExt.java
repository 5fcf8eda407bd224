// Replacement for Tridium's string subscribe proxy ext: subscribes its point's topic through its device's client.
package com.tridium.mqttClientDriver.proxyExt.subscribers;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.gcp.BGcpAuthenticator;
import com.tridium.mqttClientDriver.util.BMqttQualityOfService;

import java.util.logging.Logger;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

import org.eclipse.paho.client.mqttv3.MqttException;

public class BMqttStringObjectSubscribeExt extends BComponent
{
    public static final Property topic = newProperty(0, "", null);
    public static final Property qoS = newProperty(0, BMqttQualityOfService.AtMostOnce, null);

    private volatile boolean subscribed;

    public String getTopic()
    {
        return getString(topic);
    }

    public void setTopic(String v)
    {
        setString(topic, v, null);
    }

    public void setQoS(BMqttQualityOfService v)
    {
        set(qoS, v, null);
    }

    public boolean isSubscribed()
    {
        return subscribed;
    }

    public void doSubscribe()
    {
        BComplex device = getParent();
        while (!(device instanceof BAbstractMqttDevice))
        {
            device = device.getParent();
        }
        try
        {
            ((BGcpAuthenticator) ((BAbstractMqttDevice) device).getAuthenticator(true)).getMqttClient()
                .subscribe(getTopic(), ((BMqttQualityOfService) get(qoS)).getOrdinal());
            subscribed = true;
        }
        catch (MqttException ex)
        {
            Logger.getLogger("mqttClientDriver").severe("Cannot subscribe to " + getTopic() + ": " + ex.getMessage());
        }
    }
}
