// Replacement for Tridium's MQTT callback handler: what the callback router hands each message to.
package com.tridium.mqttClientDriver;

import javax.baja.sys.BComponent;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class BAbstractMqttCallbackHandler extends BComponent
{
    public abstract void handleMessage(String topic, MqttMessage message);

    public abstract void handleDisconnect(Throwable cause);
}
