// Replacement for Tridium's GCP MQTT client, on Paho: one connection to the broker.
package com.tridium.mqttClientDriver.clients.jwt;

import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class GcpMqttClient implements INiagaraMqttClient
{
    private final MqttClient client;

    /** Connects to the broker; what arrives goes to the callback. */
    public GcpMqttClient(String serverUri, String clientId, MqttCallback callback) throws MqttException
    {
        client = new MqttClient(serverUri, clientId, new MemoryPersistence());
        client.setCallback(callback);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
    }

    @Override
    public void publish(String topic, int qos, String payload, boolean retained) throws MqttException
    {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, retained);
    }

    @Override
    public void subscribe(String topic, int qos) throws MqttException
    {
        client.subscribe(topic, qos);
    }

    @Override
    public void unsubscribe(String topic) throws MqttException
    {
        client.unsubscribe(topic);
    }

    public boolean isConnected()
    {
        return client.isConnected();
    }

    public void close()
    {
        try
        {
            if (client.isConnected())
            {
                client.disconnect();
            }
            client.close();
        }
        catch (MqttException ex)
        {
            Logger.getLogger("mqttClientDriver").warning("Error closing the MQTT client: " + ex.getMessage());
        }
    }
}
