/*
 * Plays the cloud side: each test publishes on the gateway's or a device's config and errors
 * topics, then checks what the station did with the message. The effects checked are the gateway's
 * last config time and state publish, device detachment with an alarm, and, from a device config,
 * point values, export flags, trigger interval, tuning policy and log level. Each test starts with
 * initializeGateway, so subscriptions are live before anything is published. Point values are
 * compared as text through value, so numeric, boolean, string and enum points are checked the same
 * way.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;
import com.garmetec.mqttGateway.gcp.BGcpSubscribedDeviceTopics;
import com.tridium.json.JSONObject;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

import org.junit.jupiter.api.Test;

/** Jobs 10, 11, 12: gateway config, gateway errors and device config coming from the cloud. */
class CloudMessagesTest extends GatewayTestBase
{
    /**
     * A UTC timestamp in the cloud's config format. BAbsTime.make parses it into the expected last
     * config values.
     */
    private static final String TIME = "2026-12-10T10:15:30.000Z";

    @Test
    void gatewayConfigSetsLastConfigAndPublishesGatewayState() throws Exception
    {
        initializeGateway();
        publish("/devices/gateway-1/config", "{\"timestamp\":\"" + TIME + "\"}");

        // A gateway config must make the gateway publish its own state.
        String state = await("/devices/gateway-1/state");
        assertEquals(BAbsTime.make(TIME), gateway.getLastConfig());
        String lastConfig = new JSONObject(state).getJSONObject("system").getString("last_config");
        // last_config is written with a numeric zone offset. Parsing it back must give the same
        // instant as the config's timestamp, whatever zone it was written in.
        assertEquals(BAbsTime.make(TIME).getMillis(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(lastConfig).getTime());

        // An empty config carries no timestamp. The wait checks that last config then falls
        // between this moment and the current time.
        long before = System.currentTimeMillis();
        publish("/devices/gateway-1/config", "");
        waitUntil(() -> gateway.getLastConfig().getMillis() >= before && gateway.getLastConfig().getMillis() <= System.currentTimeMillis());
    }

    @Test
    void attachmentErrorDetachesDeviceAndRaisesAlarm() throws Exception
    {
        initializeGateway();
        // A GATEWAY_ATTACHMENT_ERROR names the device by device_id. Its description becomes that
        // device's attached status.
        String error = "{\"error_type\":\"GATEWAY_ATTACHMENT_ERROR\",\"device_id\":\"AHU-1\",\"description\":\"not bound\"}";
        publish("/devices/gateway-1/errors", error);

        waitUntil(() -> !marker("AHU$2d1").getAttached());
        assertEquals("not bound", marker("AHU$2d1").getAttachedStatus());
        // The raw error payload also lands on the MQTT device's gateway error subscribe point.
        waitUntil(() -> error.equals(value(errorsPoint())));
        // The alarm text is the device name followed by detached.
        assertEquals(List.of("AHU-1 detached"), openAlarmTexts());

        // Any other error type is only recorded on the error point: VAV-2 stays attached with its
        // normal status.
        String other = "{\"error_type\":\"GATEWAY_INVALID_MQTT_TOPIC\",\"device_id\":\"VAV-2\",\"description\":\"bad topic\"}";
        publish("/devices/gateway-1/errors", other);
        waitUntil(() -> other.equals(value(errorsPoint())));
        assertTrue(marker("VAV$2d2").getAttached());
        assertEquals("Attached to the Gateway.", marker("VAV$2d2").getAttachedStatus());
    }

    @Test
    void deviceConfigWritesPointsAndSettingsThenPublishesState() throws Exception
    {
        initializeGateway();
        BGcpDeviceExportMarker marker = marker("AHU$2d1");
        // Shared pointset body. sample_rate_sec and sample_limit_sec drive the telemetry interval
        // and the tuning policy's minWriteTime. Each fix_value is keyed by the same point names
        // that device state uses: zone_temp, fancommand, label and occupancy.
        String points = "\"pointset\":{\"sample_rate_sec\":30,\"sample_limit_sec\":7,\"points\":{"
            + "\"zone_temp\":{\"fix_value\":23.5},\"fancommand\":{\"fix_value\":true},"
            + "\"label\":{\"fix_value\":\"hello\"},\"occupancy\":{\"fix_value\":\"standby\"}}}}";
        // A timestamp that does not parse makes the whole config be ignored: no state is
        // published, no point is written, and level 600 and last config keep their defaults.
        publish("/devices/AHU-1/config", "{\"version\":1,\"timestamp\":\"yesterday\",\"system\":{\"min_loglevel\":300}," + points);

        assertNothingOn("/devices/AHU-1/state", 2000);
        // 21.5 is Zone Temp's value before any config has been applied.
        assertEquals("21.5", value(point("AHU$2d1/points/Zone$20Temp")));
        assertEquals(600, marker.getLevel());
        assertEquals(BAbsTime.DEFAULT, marker.getLastConfig());

        // The same body with a valid timestamp is applied in full.
        String config = "{\"version\":1,\"timestamp\":\"" + TIME + "\",\"system\":{\"min_loglevel\":300}," + points;
        publish("/devices/AHU-1/config", config);
        await("/devices/AHU-1/state");
        assertEquals(BAbsTime.make(TIME), marker.getLastConfig());
        assertEquals("23.5", value(point("AHU$2d1/points/Zone$20Temp")));
        assertEquals("true", value(point("AHU$2d1/points/FanCommand")));
        assertEquals("hello", value(point("AHU$2d1/points/Label")));
        assertEquals("standby", value(point("AHU$2d1/points/Occupancy")));
        // Label received a fix_value and stays exported. DamperPosition is absent from the points
        // map, so its export marker is disabled.
        assertTrue(exportEnabled("AHU$2d1/points/Label"));
        assertFalse(exportEnabled("AHU$2d1/points/zone/DamperPosition"));
        // sample_rate_sec 30 becomes a 30 s interval on the marker's telemetry trigger.
        assertEquals(BRelTime.makeSeconds(30).getMillis(), ((BIntervalTriggerMode) marker.getTelemetryTrigger().getTriggerMode()).getInterval().getMillis());
        BComponent policy = (BComponent) BOrd.make("slot:/Drivers/DeviceNetwork/tuningPolicies/defaultPolicy").get(null);
        // sample_limit_sec 7 becomes a 7 s minWriteTime on the device network's default tuning
        // policy.
        assertEquals(BRelTime.makeSeconds(7).getMillis(), ((BRelTime) policy.get("minWriteTime")).getMillis());
        // min_loglevel 300 replaces the default level 600.
        assertEquals(300, marker.getLevel());
        // The raw config text is kept on the marker's config subscribed topic.
        assertEquals(config, ((BGcpSubscribedDeviceTopics) marker.getSubscribedTopics()).getConfig().getReceivedMessage());

        await("/devices/AHU-1/state"); // the sub-folder's state
        // Even a body that is not JSON leads to a device state publish.
        publish("/devices/AHU-1/config", "not json");
        await("/devices/AHU-1/state");
    }

    @Test
    void fixValueReachesNiagaraProxyPointThroughSetAction() throws Exception
    {
        initializeGateway();
        // Builds a Niagara station with three Niagara proxy points: a numeric point, a numeric
        // writable, and an enum point whose range is auto and manual.
        BNiagaraStation remote = new BNiagaraStation();
        BNumericPoint setpoint = new BNumericPoint();
        setpoint.setProxyExt(new BNiagaraProxyExt());
        remote.getPoints().add("Setpoint", setpoint);
        BNumericWritable offset = new BNumericWritable();
        offset.setProxyExt(new BNiagaraProxyExt());
        remote.getPoints().add("Offset", offset);
        BEnumPoint mode = new BEnumPoint();
        mode.setFacets(BFacets.make("range", BEnumRange.make(new String[] { "auto", "manual" })));
        mode.setProxyExt(new BNiagaraProxyExt());
        remote.getPoints().add("Mode", mode);
        ((BComponent) BOrd.make("slot:/Drivers/DeviceNetwork").get(null)).add("Remote", remote);
        // Adding the station under the device network is enough for it to get a marker and be
        // attached under its slot name Remote.
        waitUntil(() -> marker("Remote") != null && marker("Remote").getAttached());

        // Each fix_value must reach its proxy point: 42 reads back as 42.0 on the numeric point,
        // and manual is matched against the enum range.
        publish("/devices/Remote/config", "{\"version\":1,\"timestamp\":\"" + TIME + "\",\"pointset\":{\"points\":{\"setpoint\":{\"fix_value\":42},"
            + "\"offset\":{\"fix_value\":1.5},\"mode\":{\"fix_value\":\"manual\"}}}}");
        waitUntil(() -> "42.0".equals(value(setpoint)) && "1.5".equals(value(offset)) && "manual".equals(value(mode)));
    }

    /**
     * Returns the value field of the point's out status value as text, which works for all four
     * point kinds used here.
     */
    private static String value(BComponent point)
    {
        return ((BControlPoint) point).getOutStatusValue().get("value").toString();
    }

    /**
     * The gateway error subscribe point on the MQTT device, where the gateway errors topic's
     * payloads land.
     */
    private BComponent errorsPoint()
    {
        return (BComponent) BOrd.make("slot:/Drivers/MqttNetwork/MqttDevice/points/GatewayErrorSubscribePoint").get(null);
    }

    /**
     * Reads the enabled flag of the point's export marker, cast to BDefaultPointExportMarker.
     */
    private boolean exportEnabled(String path)
    {
        return ((BDefaultPointExportMarker) point(path).get("mqttGateway_GcpPointExportMarker")).getEnabled();
    }
}
