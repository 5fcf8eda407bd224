/*
 * Checks how changes to a running gateway's properties and its device markers' properties take
 * effect. The cases are a marker being disabled and enabled, a device being renamed, and the
 * gateway itself being disabled and enabled. The setup method initialises the gateway and consumes
 * both devices' attach messages. Each test therefore starts with AHU-1 and VAV-2 attached, and
 * with those messages already gone from the received list.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;
import com.garmetec.mqttGateway.gcp.BGcpSubscribedDeviceTopics;
import com.garmetec.mqttGateway.subscribe.BSubscribedTopic;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 15: the changed() callbacks of the device export marker and of the gateway. */
class PropertyChangesTest extends GatewayTestBase
{
    private BGcpDeviceExportMarker ahu;
    private BGcpDeviceExportMarker vav;

    @BeforeEach
    void initialized() throws InterruptedException
    {
        initializeGateway();
        ahu = marker("AHU$2d1");
        vav = marker("VAV$2d2");
        awaitAttached("AHU-1", "VAV-2");
    }

    private void awaitAttached(String... names) throws InterruptedException
    {
        for (String name : names)
        {
            // Each attach must publish an empty object. Consuming it here keeps later awaits on
            // the same topic from matching it.
            assertEquals("{}", await("/devices/" + name + "/attach"));
        }
        waitUntil(() -> ahu.getAttached() && vav.getAttached());
    }

    @Test
    void markerDisabledDetachesAndEnabledAttachesAgain() throws InterruptedException
    {
        ahu.setEnabled(false);
        assertEquals("{}", await("/devices/AHU-1/detach"));
        assertFalse(ahu.getAttached());

        ahu.setEnabled(true);
        assertEquals("{}", await("/devices/AHU-1/attach"));
        assertTrue(ahu.getAttached());
    }

    @Test
    void newDeviceNameSubscribesUnderThatNameAndAttachesADetachedDevice() throws Exception
    {
        // Renaming an attached device must move its subscriptions to the new name.
        ahu.setDeviceName("AHU-1b");
        assertReaches(ahu, "AHU-1b");

        // A device detached at the moment it is renamed is attached under the new name.
        gateway.detach(vav);
        await("/devices/VAV-2/detach");
        vav.setDeviceName("VAV-2b");
        assertEquals("{}", await("/devices/VAV-2b/attach"));
        assertTrue(vav.getAttached());
        assertReaches(vav, "VAV-2b");

        // An empty name is not kept: the marker reads AHU-1 again, neither the empty string nor
        // AHU-1b.
        ahu.setDeviceName("");
        assertEquals("AHU-1", ahu.getDeviceName());
    }

    /** A message on /devices/<name>/errors reaches the marker's errors topic (sent again while the subscribe may be on its way). */
    private void assertReaches(BGcpDeviceExportMarker marker, String name) throws Exception
    {
        BSubscribedTopic errors = ((BGcpSubscribedDeviceTopics) marker.getSubscribedTopics()).getErrors();
        // Up to 20 tries 250 ms apart, about 5 s in all, stopping as soon as the errors topic
        // holds a payload naming the device.
        for (int i = 0; i < 20 && !errors.getReceivedMessage().contains(name); i++)
        {
            publish("/devices/" + name + "/errors", "{\"error\":\"" + name + "\"}");
            Thread.sleep(250);
        }
        assertTrue(errors.getReceivedMessage().contains(name), "nothing reached the errors topic of " + name);
    }

    @Test
    void gatewayDisabledDetachesAndStopsEnabledInitialisesAgain() throws Exception
    {
        // Kept so the test can check that the gateway state schema is disabled and then enabled
        // along with the gateway.
        BJsonSchema schema = (BJsonSchema) gateway.get("gatewayStateSchema");
        gateway.publishGatewayState();
        await("/devices/gateway-1/state");
        // publishGatewayState is called MAX_POOL_SIZE times in all. The first call publishes and
        // the rest are throttled.
        for (int i = 1; i < ((BDefaultMqttGateway) gateway).MAX_POOL_SIZE; i++)
        {
            gateway.publishGatewayState(); // throttled, publishes nothing: the pool now has all its threads, as after a while
        }
        // Disabling the gateway must detach every device and disable the schema.
        gateway.setEnabled(false);
        assertEquals("{}", await("/devices/AHU-1/detach"));
        assertEquals("{}", await("/devices/VAV-2/detach"));
        waitUntil(() -> !ahu.getAttached() && !vav.getAttached());
        assertFalse(schema.getEnabled());

        gateway.setEnabled(true);
        awaitAttached("AHU-1", "VAV-2");
        assertTrue(schema.getEnabled());
        // After re-enabling, VAV-2's subscriptions must be live again.
        assertReaches(vav, "VAV-2");
    }
}
