/*
 * Checks the payload schemas that initialisation adds, and the JSON published as gateway state and
 * device state. Each test initialises the gateway, sets a few properties and calls
 * publishGatewayState or publishDeviceState. It then parses what arrives on the state topic with
 * org.json. Device state comes as one message for the device's own points and a second for the
 * zone sub-folder, and the test consumes them in that order.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;

import javax.baja.status.BStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6 and 7: payload schemas, gateway state and device state. */
class StateTest extends GatewayTestBase
{
    /**
     * Pattern for a timestamp with milliseconds and a numeric zone offset, such as +0100.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}";

    @Test
    void addPayloadSchemaAddsGatewayDeviceAndSubFolderSchemas()
    {
        initializeGateway();

        assertNotNull(gateway.get("gatewayStateSchema"));
        for (String device : new String[] { "AHU$2d1", "VAV$2d2" })
        {
            BGcpDeviceExportMarker marker = marker(device);
            // initializeGateway does not wait for the zone sub-folder's device state schema, so
            // the test waits for it here.
            waitUntil(() -> marker.getDeviceStateSchemasFolder().get("deviceStateSchema_Zone") != null);
            assertNotNull(marker.getDeviceStateSchemasFolder().get("deviceStateSchema"), device);
            assertNotNull(marker.getPointTelemetrySchemasFolder().get("pointTelemetrySchema"), device);
            assertNotNull(marker.getPointTelemetrySchemasFolder().get("pointTelemetrySchema_Zone"), device);
        }
    }

    @Test
    void gatewayStateListsDevicesNotAttachedAndIsThrottled() throws Exception
    {
        initializeGateway();
        gateway.setMake("Garmetec");
        gateway.setModel("GW-4");
        gateway.setFirmwareVersion("4.10");
        gateway.setSerialNumber("SN-7");
        // With VAV-2 detached and AHU-1 attached, the devices list must name only VAV-2.
        gateway.detach(marker("VAV$2d2"));

        gateway.publishGatewayState();

        JSONObject state = new JSONObject(await("/devices/gateway-1/state"));
        // The version field is expected to be 1.3.14.
        assertEquals("1.3.14", state.getString("version"));
        assertTrue(state.getString("timestamp").matches(TIME), state.getString("timestamp"));
        JSONObject system = state.getJSONObject("system");
        assertEquals("Garmetec", system.getJSONObject("hardware").getString("make"));
        assertEquals("GW-4", system.getJSONObject("hardware").getString("model"));
        assertEquals("4.10", system.getJSONObject("software").getString("firmware"));
        assertEquals("SN-7", system.getString("serial_no"));
        assertEquals("device.state.com", system.getJSONObject("status").getString("category"));
        // 600 is the default level, the same one CloudMessagesTest sees before a config is
        // applied.
        assertEquals(600, system.getJSONObject("status").getInt("level"));
        // devices is an array of objects, each keyed by a device name.
        JSONArray devices = state.getJSONObject("gateway").getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject status = devices.getJSONObject(0).getJSONObject("VAV-2").getJSONObject("status");
        assertEquals("Error attaching device", status.getString("message"));

        // A second call straight after the first is throttled and publishes nothing within 1.5 s.
        gateway.publishGatewayState();

        assertNothingOn("/devices/gateway-1/state", 1500);
    }

    @Test
    void deviceStateFollowsTheDeviceAndItsPoints() throws Exception
    {
        initializeGateway();
        marker("AHU$2d1").setMake("Acme");
        marker("AHU$2d1").setModel("AHU-9");
        gateway.detach(marker("VAV$2d2"));

        // VAV-2 is detached, so only AHU-1 is expected to publish.
        gateway.publishDeviceState();

        JSONObject state = new JSONObject(await("/devices/AHU-1/state"));
        JSONObject system = state.getJSONObject("system");
        assertEquals("Acme", system.getJSONObject("hardware").getString("make"));
        assertEquals("AHU-9", system.getJSONObject("hardware").getString("model"));
        assertTrue(system.getBoolean("operational"));
        // The status message is the device's status in braces.
        assertEquals("{ok}", system.getJSONObject("status").getString("message"));
        JSONObject points = state.getJSONObject("pointset").getJSONObject("points");
        assertEquals("celsius", points.getJSONObject("zone_temp").getString("units"));
        assertEquals("{ok}", points.getJSONObject("zone_temp").getJSONObject("status").getString("message"));
        assertTrue(points.has("fancommand") && points.has("occupancy") && points.has("label"));
        // The second message is the zone sub-folder's state, which holds damperposition in
        // percent.
        JSONObject zone = new JSONObject(await("/devices/AHU-1/state")).getJSONObject("pointset").getJSONObject("points");
        assertEquals("percent", zone.getJSONObject("damperposition").getString("units"));
        assertNothingOn("/devices/VAV-2/state", 500);

        // A down device must report operational as false and {down} as its status message.
        device("AHU$2d1").setStatus(BStatus.down);
        gateway.publishDeviceState();

        system = new JSONObject(await("/devices/AHU-1/state")).getJSONObject("system");
        assertFalse(system.getBoolean("operational"));
        assertEquals("{down}", system.getJSONObject("status").getString("message"));
    }
}
