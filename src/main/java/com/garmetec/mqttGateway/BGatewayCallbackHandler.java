/*
 * Routes each incoming MQTT message to the gateway service's intercept hook and, only when that
 * hook does not claim it, to the client driver's point updater for the gateway's MQTT device.
 * Disconnects are only logged.
 */
package com.garmetec.mqttGateway;

import com.tridium.mqttClientDriver.BAbstractMqttCallbackHandler;
import com.tridium.mqttClientDriver.handler.BPointCallbackHandler;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.paho.client.mqttv3.MqttMessage;

@NiagaraType
public class BGatewayCallbackHandler extends BAbstractMqttCallbackHandler
{  
    public void handleMessage(String topic,MqttMessage mqttMessage)
    {      
        boolean intercept = false;
        BDefaultMqttGateway mg = BDefaultMqttGateway.service();
        if(mg != null)
        {
            intercept = mg.messageReceivedIntercept(topic, mqttMessage);
        }
        // With no gateway service the message is dropped entirely, because the point updater needs
        // that service's MQTT device.
        if(!intercept && mg != null)
        {
            /*Call the mqttClientDriver's handler*/
           BPointCallbackHandler.updatePoints(mg.getMqttDevice(), topic, mqttMessage);
        }
    }
    
    public void handleDisconnect(Throwable cause)
    {
        BDefaultMqttGateway.logger.severe("MQTT Connection is disconnected with the broker.");
    }
    //<editor-fold defaultstate="collapsed" desc="Generated Code">


    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BGatewayCallbackHandler.class);

    //endregion Type

    //endregion Generated Code
}
