// Replacement for Tridium's MQTT client interface.
package com.tridium.mqttClientDriver.clients;

import org.eclipse.paho.client.mqttv3.MqttException;

public interface INiagaraMqttClient
{
    void publish(String topic, int qos, String payload, boolean retained) throws MqttException;

    void subscribe(String topic, int qos) throws MqttException;

    void unsubscribe(String topic) throws MqttException;
}
