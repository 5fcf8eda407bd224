// Replacement for Tridium's GCP authenticator: connects to the broker at its host and port settings (standing in for Cloud IoT Core's bridge).
package com.tridium.mqttClientDriver.authenticator.gcp;

import com.tridium.mqttClientDriver.BAbstractMqttCallbackHandler;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.clients.jwt.GcpMqttClient;
import com.tridium.mqttClientDriver.handler.BPointCallbackHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class BGcpAuthenticator extends BComponent
{
    public static final Property gcpIotParameters = newProperty(0, new BGcpIotParameters(), null);
    public static final Property brokerHost = newProperty(0, "localhost", null);
    public static final Property brokerPort = newProperty(0, 1883, null);

    private static final Logger logger = Logger.getLogger("mqttClientDriver");

    private final CallbackRouter callbackRouter = new CallbackRouter(this);
    private GcpMqttClient client;

    public BGcpIotParameters getGcpIotParameters()
    {
        return (BGcpIotParameters) get(gcpIotParameters);
    }

    public void setBrokerHost(String v)
    {
        setString(brokerHost, v, null);
    }

    public void setBrokerPort(int v)
    {
        setInt(brokerPort, v, null);
    }

    public CallbackRouter getCallbackRouter()
    {
        return callbackRouter;
    }

    /** The connected client: connects on first use and again after a lost connection, never once stopped. */
    public synchronized GcpMqttClient getMqttClient()
    {
        if (!isRunning())
        {
            throw new IllegalStateException("The MQTT device is stopped");
        }
        if (client == null || !client.isConnected())
        {
            if (client != null)
            {
                client.close();
            }
            BDevice device = (BDevice) getParent();
            try
            {
                client = new GcpMqttClient("tcp://" + getString(brokerHost) + ":" + getInt(brokerPort),
                    getGcpIotParameters().getDeviceId(), callbackRouter);
                device.setStatus(BStatus.ok);
                device.getHealth().ok();
            }
            catch (MqttException ex)
            {
                client = null;
                device.setStatus(BStatus.down);
                device.getHealth().fail(ex.toString());
                throw new IllegalStateException("Cannot connect to the broker: " + ex.getMessage(), ex);
            }
        }
        return client;
    }

    /** The client disconnects when the device stops. */
    @Override
    public synchronized void stopped()
    {
        if (client != null)
        {
            client.close();
            client = null;
            ((BDevice) getParent()).setStatus(BStatus.down);
        }
    }

    /** Hands each message that arrives, on a thread of its own, to a new handler of the callback type. */
    public static final class CallbackRouter implements MqttCallback
    {
        private final BGcpAuthenticator authenticator;
        private volatile String callbackType;

        CallbackRouter(BGcpAuthenticator authenticator)
        {
            this.authenticator = authenticator;
        }

        public void setCallbackType(String typeSpec)
        {
            callbackType = typeSpec;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message)
        {
            String type = callbackType;
            BAbstractMqttDevice device = (BAbstractMqttDevice) authenticator.getParent();
            new Thread(() ->
            {
                try
                {
                    if (type == null)
                    {
                        BPointCallbackHandler.updatePoints(device, topic, message);
                    }
                    else
                    {
                        ((BAbstractMqttCallbackHandler) Sys.getType(type).getInstance()).handleMessage(topic, message);
                    }
                }
                catch (RuntimeException ex)
                {
                    logger.log(Level.SEVERE, "Error handling the message on " + topic, ex);
                }
            }, "MqttCallback " + topic).start();
        }

        @Override
        public void connectionLost(Throwable cause)
        {
            BDevice device = (BDevice) authenticator.getParent();
            device.setStatus(BStatus.down);
            device.getHealth().fail(String.valueOf(cause));
            if (callbackType != null)
            {
                ((BAbstractMqttCallbackHandler) Sys.getType(callbackType).getInstance()).handleDisconnect(cause);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token)
        {
        }
    }
}
