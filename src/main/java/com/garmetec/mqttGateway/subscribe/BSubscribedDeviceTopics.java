/*
 * Niagara component with a hook taking an MQTT topic and Paho message, placeable only under a
 * device export marker.
 */
package com.garmetec.mqttGateway.subscribe;

import com.garmetec.mqttGateway.BDefaultDeviceExportMarker;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.paho.client.mqttv3.MqttMessage;

@NiagaraType
public class BSubscribedDeviceTopics extends BComponent {
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BSubscribedDeviceTopics.class);
	
	public void messageReceived(String topic, MqttMessage message) {
	}	
	
	/**
	 * Niagara rejects any parent whose type is neither BDefaultDeviceExportMarker nor a subtype of
	 * it.
	 */
	public boolean isParentLegal(BComponent parent) { 
		return parent.getType().is(BDefaultDeviceExportMarker.TYPE);
	}
}
