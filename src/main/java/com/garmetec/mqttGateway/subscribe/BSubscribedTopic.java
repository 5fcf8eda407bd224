package com.garmetec.mqttGateway.subscribe;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One subscription entry: the topic, whether it is enabled, and the last message and when it
 * arrived.
 */
@NiagaraType

@NiagaraProperties({ 
	// The newProperty calls below must keep the same flags and defaults as these annotations.
	// receivedMessage and lastReceivedTime are read-only to users. Only lastReceivedTime is reset
	// on clone, so a copied entry keeps the message text but not its time.
	@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true"), 
	@NiagaraProperty(name = "topic", type = "String", defaultValue = "BString.DEFAULT"),
	@NiagaraProperty( name = "receivedMessage", type = "String", defaultValue = "BString.DEFAULT", flags = Flags.READONLY),	
	@NiagaraProperty( name = "lastReceivedTime", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT", flags = Flags.READONLY | Flags.DEFAULT_ON_CLONE)
})
public class BSubscribedTopic extends BStruct {
	//region Property "enabled"
	 /**
	  * Slot for the <code>enabled</code> property.
	  * @see #getEnabled
	  * @see #setEnabled
	  */
	 public static final Property enabled = newProperty(0, true, null);
	
	 /** Get the <code>enabled</code> property.
	  * @see #enabled
	  */
	 public boolean getEnabled() { return getBoolean(enabled); }
	
	 /** Set the <code>enabled</code> property.
	  * @see #enabled
	  */
	 public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
	 //endregion
	
	 //region Property "topic"
	 /**
	  * Slot for the <code>topic</code> property.
	  * @see #getTopic
	  * @see #setTopic
	  */
	 public static final Property topic = newProperty(0, BString.DEFAULT, null);
	
	 /** Get the <code>topic</code> property.
	  * @see #topic
	  */
	 public String getTopic() { return getString(topic); }
	
	 /** Set the <code>topic</code> property.
	  * @see #topic
	  */
	 public void setTopic(String v) { setString(topic, v, null); }
	 //endregion
	
	 //region Property "receivedMessage"
	 /**
	  * Slot for the <code>receivedMessage</code> property.
	  * @see #getReceivedMessage
	  * @see #setReceivedMessage
	  */
	 public static final Property receivedMessage = newProperty(Flags.READONLY, BString.DEFAULT, null);
	
	 /** Get the <code>receivedMessage</code> property.
	  * @see #receivedMessage
	  */
	 public String getReceivedMessage() { return getString(receivedMessage); }
	
	 /** Set the <code>receivedMessage</code> property.
	  * @see #receivedMessage
	  */
	 public void setReceivedMessage(String v) { setString(receivedMessage, v, null); }
	 //endregion
	
	 //region Property "lastReceivedTime"
	 /**
	  * Slot for the <code>lastReceivedTime</code> property.
	  * @see #getLastReceivedTime
	  * @see #setLastReceivedTime
	  */
	 public static final Property lastReceivedTime = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BAbsTime.DEFAULT, null);
	
	 /** Get the <code>lastReceivedTime</code> property.
	  * @see #lastReceivedTime
	  */
	 public BAbsTime getLastReceivedTime() { return (BAbsTime)get(lastReceivedTime); }
	
	 /** Set the <code>lastReceivedTime</code> property.
	  * @see #lastReceivedTime
	  */
	 public void setLastReceivedTime(BAbsTime v) { set(lastReceivedTime, v, null); }
	 //endregion
	
	 //region Type
	
	 @Override
	 public Type getType() { return TYPE; }
	 public static final Type TYPE = Sys.loadType(BSubscribedTopic.class);
	 //endregion
	 
	public BSubscribedTopic() {}
	
	// Sets only the topic; enabled stays true and the received slots keep their defaults.
	public BSubscribedTopic(String topicName) {
		setTopic(topicName);
	}
}
