// Replacement for Tridium's point callback handler: a message updates the points subscribed to its topic.
package com.tridium.mqttClientDriver.handler;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttStringObjectSubscribeExt;

import java.nio.charset.StandardCharsets;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusString;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public final class BPointCallbackHandler
{
    private BPointCallbackHandler()
    {
    }

    /** Each point of the device whose string subscribe ext has the message's topic takes the payload as out. */
    public static void updatePoints(BAbstractMqttDevice device, String topic, MqttMessage message)
    {
        for (BControlPoint point : device.getPoints().getChildren(BControlPoint.class))
        {
            if (point.getProxyExt() instanceof BMqttStringObjectSubscribeExt
                && ((BMqttStringObjectSubscribeExt) point.getProxyExt()).getTopic().equals(topic))
            {
                point.set("out", new BStatusString(new String(message.getPayload(), StandardCharsets.UTF_8)));
            }
        }
    }
}
