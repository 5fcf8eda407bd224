/*
 * Holds constants shared by the GCP gateway code: JSON field names for UDMI messages, two interval
 * values, a date pattern and error identifiers.
 */
package com.garmetec.mqttGateway.gcp;

/**
 *
 * Defines the constants being used.
 *
 */
public class UDMIConstants
{

    /**
     * The private constructor means the class is used only through its static members.
     */
    private UDMIConstants()
    {
    }

    /**
     * Config handling reads some of these keys: version and timestamp for validation, pointset
     * with points, fix_value, sample_rate_sec and sample_limit_sec, and system with min_loglevel.
     */
    public static final String VERSION_KEY = "version" ;
    public static final String TIMESTAMP_KEY = "timestamp" ;
    public static final String SYSTEM_KEY = "system" ;
    public static final String GATEWAY_KEY = "gateway" ;
    public static final String ERROR_IDS_KEY = "error_ids" ;
    public static final String MESSAGE_KEY = "message" ;
    public static final String OPERATIONAL_KEY = "operational" ;
    public static final String STATUS_KEY = "status" ;
    public static final String STATUSES_KEY = "statuses" ;
    public static final String BASE_SYSTEM_KEY = "base_system" ;
    public static final String POINTSET_KEY = "pointset" ;
    public static final String POINTS_KEY = "points" ;
    public static final String CATEGORY_KEY = "category" ;
    public static final String LEVEL_KEY = "level" ;
    public static final String FIX_VALUE_KEY = "fix_value" ;
    public static final String MIN_LOG_LEVEL_KEY = "min_loglevel" ;
    public static final String SAMPLE_RATE_SEC_KEY = "sample_rate_sec" ;
    public static final String SAMPLE_LIMIT_SEC_KEY = "sample_limit_sec" ;
    public static final String DEVICES_KEY = "devices" ;

    public static final int STATE_INTERVAL = 2;
    public static final int TELEMETRY_INTERVAL = 10;

    /**
     * Pattern in java.text.SimpleDateFormat syntax: date and time with milliseconds and a numeric
     * zone offset.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Error identifier strings, each equal to its own constant name.
     */
    public static final String GATEWAY_ATTACHMENT_ERROR = "GATEWAY_ATTACHMENT_ERROR";
    public static final String GATEWAY_DEVICE_NOT_FOUND = "GATEWAY_DEVICE_NOT_FOUND";
    public static final String GATEWAY_INVALID_MQTT_TOPIC = "GATEWAY_INVALID_MQTT_TOPIC";
    public static final String GATEWAY_UNEXPECTED_PACKET_ID = "GATEWAY_UNEXPECTED_PACKET_ID";
    public static final String GATEWAY_UNEXPECTED_MESSAGE_TYPE = "GATEWAY_UNEXPECTED_MESSAGE_TYPE";
    public static final String GATEWAY_DETACHMENT_DEVICE_ERROR = "GATEWAY_DETACHMENT_DEVICE_ERROR";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String ERROR_TYPE_KEY="error_type";
    public static final String DEVICE_ID_KEY="device_id";
    public static final String DESCRIPTION_KEY="description";

}
