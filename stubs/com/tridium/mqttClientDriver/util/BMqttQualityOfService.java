// Replacement for Tridium's MQTT quality of service enum: its ordinal is the MQTT QoS.
package com.tridium.mqttClientDriver.util;

import javax.baja.sys.BEnum;

public final class BMqttQualityOfService extends BEnum
{
    public static final BMqttQualityOfService AtMostOnce = new BMqttQualityOfService(0, "AtMostOnce");
    public static final BMqttQualityOfService AtLeastOnce = new BMqttQualityOfService(1, "AtLeastOnce");
    public static final BMqttQualityOfService ExactlyOnce = new BMqttQualityOfService(2, "ExactlyOnce");

    private BMqttQualityOfService(int ordinal, String tag)
    {
        super(ordinal, tag);
    }
}
