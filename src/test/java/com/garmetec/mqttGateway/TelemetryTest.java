/*
 * Checks the point telemetry published on AHU-1's pointset events topic in three ways: on demand
 * through publishDeviceEvent, on the telemetry trigger's interval, and through store and forward,
 * where payloads are written to a string history before being sent. Each schema folder sends its
 * own event, one for the device's points and one for the zone sub-folder. Tests therefore either
 * read both events or disable the sub-folder's schema. Tests that turn storing on turn it off
 * again in a finally block.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.example.GatewayStation;
import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;
import com.garmetec.mqttGateway.gcp.BGcpPointExportMarker;
import com.garmetec.mqttGateway.gcp.BGoogleMqttGateway;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BNumericWritable;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.history.BStringTrendRecord;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: point telemetry on /devices/AHU-1/events/pointset, by action, by trigger, and stored and forwarded. */
class TelemetryTest extends GatewayTestBase
{
    private static final String EVENTS = "/devices/AHU-1/events/pointset";

    @Test
    void publishDeviceEventSendsExportedPresentValuesPerFolder() throws Exception
    {
        initializeGateway();
        ((BNumericWritable) point("AHU$2d1/points/Zone$20Temp")).setFallback(new BStatusNumeric(23.25));
        ((BGcpPointExportMarker) point("AHU$2d1/points/Label").get("mqttGateway_GcpPointExportMarker")).setEnabled(false);
        // Cleared after the setup changes, so only the event messages remain.
        clearReceived();

        marker("AHU$2d1").publishDeviceEvent();

        JSONObject first = new JSONObject(await(EVENTS));
        JSONObject second = new JSONObject(await(EVENTS)); // the product keeps a device's events 10 s apart
        // Which of the two events comes first is not relied on, so the main one is picked by
        // whether it contains zone_temp.
        JSONObject main = first.getJSONObject("points").has("zone_temp") ? first : second;
        JSONObject zone = main == first ? second : first;
        assertEquals(gateway.getUdmiVersion(), main.getString("version"));
        // The timestamp is parsed with a numeric zone offset, and its age must be between 0 and 60
        // s.
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(main.getString("timestamp")).getTime();
        assertTrue(age >= 0 && age < 60000, main.toString());
        JSONObject points = main.getJSONObject("points");
        // 23.25 is the fallback value set above.
        assertEquals(23.25, points.getJSONObject("zone_temp").getDouble("present_value"));
        assertFalse(points.getJSONObject("fancommand").getBoolean("present_value"));
        assertEquals("occupied", points.getJSONObject("occupancy").getString("present_value"));
        // Three points remain: zone_temp, fancommand and occupancy.
        assertEquals(3, points.length(), "label's marker is disabled: " + points);
        assertEquals("{\"damperposition\":{\"present_value\":0}}", zone.getJSONObject("points").toString());
    }

    @Test
    void telemetryTriggerPublishesTheEventEveryInterval() throws Exception
    {
        initializeGateway();
        BGcpDeviceExportMarker marker = marker("AHU$2d1");
        ((BJsonSchema) marker.getPointTelemetrySchemasFolder().get("pointTelemetrySchema_Zone")).setEnabled(false);
        clearReceived();

        // A 2 s interval makes the trigger fire within await's 15 s. Switching to 5 minutes right
        // after keeps it from firing again during the test.
        marker.getTelemetryTrigger().setTriggerMode(BIntervalTriggerMode.make(BRelTime.makeSeconds(2)));
        String payload = await(EVENTS);
        marker.getTelemetryTrigger().setTriggerMode(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)));

        // With the zone schema disabled, the event must be the main folder's.
        assertTrue(new JSONObject(payload).getJSONObject("points").has("zone_temp"), payload);
    }

    @Test
    void storedTelemetryIsForwardedOldestFirstAndCleared() throws Exception
    {
        // The station from startStation is replaced by one built with storing on before it starts.
        // The default zone is switched for this test and restored in finally.
        station.stop();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        station = GatewayStation.build("127.0.0.1", port);
        // Looked up relative to the new station, not from the root.
        gateway = (BGoogleMqttGateway) BOrd.make("slot:Drivers/MqttNetwork/MqttDevice/GoogleMqttGateway").get(station);
        gateway.setStorePayloadInHistory(true);
        station.start();
        try
        {
            initializeGateway();
            clearReceived();

            marker("AHU$2d1").publishDeviceEvent();

            // both folders' events are stored; the oldest (the sub-folder's) goes at once, the other waits out the 10 s throttle
            assertTrue(await(EVENTS).contains("damperposition"));
            waitUntil(() -> records().size() == 1 && records().get(0).getValue().contains("zone_temp"));
            BStringTrendRecord record = records().get(0);
            String stored = record.getValue();
            // Each record's value is the topic, a comma, then the payload.
            assertTrue(stored.startsWith(EVENTS + ","), stored);
            long skew = System.currentTimeMillis() - record.getTimestamp().getMillis();
            assertTrue(skew >= 0 && skew < 60000, "stored at " + record.getTimestamp());
            // The stored payload, with the topic prefix removed, is what gets published. The
            // record is then removed.
            assertEquals(stored.substring(EVENTS.length() + 1), await(EVENTS));
            waitUntil(() -> records().isEmpty());

            // A forwarding thread runs while the station runs and ends once the station stops.
            assertTrue(forwarding());
            station.stop();
            waitUntil(() -> !forwarding());
        }
        finally
        {
            // Restores the default zone and turns storing off, even when an assertion failed.
            TimeZone.setDefault(zone);
            gateway.setStorePayloadInHistory(false);
        }
    }

    @Test
    void storingTurnedOnAfterTheStartIsForwarded() throws Exception
    {
        initializeGateway();
        gateway.setStorePayloadInHistory(true);
        try
        {
            clearReceived();
            marker("AHU$2d1").publishDeviceEvent();
            // The sub-folder's event arriving shows that storing switched on after start is still
            // forwarded.
            assertTrue(await(EVENTS).contains("damperposition"));
        }
        finally
        {
            gateway.setStorePayloadInHistory(false);
        }
    }

    private List<BStringTrendRecord> records()
    {
        List<BStringTrendRecord> values = new ArrayList<>();
        // Reads the AHU-1_PointTelemetry history of the local station through BQL.
        TableCursor<?> cursor = ((BITable<?>) BOrd.make("local:|history:|bql:select * from /station/AHU-1_PointTelemetry").get(null)).cursor();
        while (cursor.next())
        {
            values.add((BStringTrendRecord) cursor.get());
        }
        return values;
    }

    /** Whether a thread still forwards stored telemetry. */
    private static boolean forwarding()
    {
        // Searches the stack of every live thread for a frame in sendPointTelemetryFromQueue.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .anyMatch(frame -> frame.getMethodName().equals("sendPointTelemetryFromQueue"));
    }
}
