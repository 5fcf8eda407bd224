/*
 * Shared constants: MQTT device topic templates, topic subfolder names, fixed message texts and a
 * few names and limits.
 */
package com.garmetec.mqttGateway.util;

public final class GatewayConstants {
	/**
	 * With String.format, the first %s takes a device id and the second a subfolder, e.g. "d1" and
	 * EVENTS give "/devices/d1/events".
	 */
	public static final String DEVICE_TOPIC = "/devices/%s/%s";
	public static final String CONFIG_TOPIC = "/devices/%s/config";
	public static final String POINT_TELEMETRY_TOPIC = "/devices/%s/events/pointset";
	
	public static final String ATTACH = "attach";
	public static final String DETACH = "detach";
	public static final String EVENTS = "events";
	public static final String STATE = "state";
	public static final String ERRORS = "errors";
	/**
	 * In MQTT, # is the multi-level wildcard, so this matches every topic below commands.
	 */
	public static final String COMMANDS = "commands/#";
	public static final String CONFIG = "config";
	public static final String EMPTY_MSG = "{}";
	public static final String EMPTY_STR = "";
	public static final int SCHEMA_TIMEOUT_MINS = 3;
	public static final String INVALID_POINT_VALUE = "Invalid value for point:";
	public static final String DEVICE_CONFIG_FAILED = "Device Config failed for point : ";
	public static final String POINTS_QUERY = "PointsQuery";
	public static final String TELEMETRY_TRIGGER_LINK_NAME = "telemetryTriggerLink";
}
