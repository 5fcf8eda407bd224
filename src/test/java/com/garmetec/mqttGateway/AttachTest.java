/*
 * Exercises attach, detach, attachAll and detachAll, and the device errors and commands topics,
 * against the embedded broker from GatewayTestBase. Each test calls initializeGateway first. It
 * then either drives the gateway directly or publishes on device topics. It checks two things:
 * what the test client receives under /devices/, and the flags and status text left on the device
 * export markers. await and assertNothingOn consume matching messages from the shared received
 * list, so clearReceived runs before any action whose messages must not be mixed with those of
 * initialisation. Marker flags that change after a publish are polled with waitUntil rather than
 * read once.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;
import com.garmetec.mqttGateway.subscribe.BSubscribedTopic;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttStringObjectSubscribeExt;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAbsTime;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4 and 13: initialise, attach, detach, and a device's errors and commands. */
class AttachTest extends GatewayTestBase
{
    @Test
    void initializeAddsMarkersAndSubscribesTheGatewayTopics()
    {
        // initializeGateway returns only after the schemas exist and the gateway's pool is idle,
        // so markers and subscribe points are in place when the checks run.
        initializeGateway();

        // Covers both devices and a point in the zone sub-folder; each must carry a point export
        // marker slot.
        for (String point : new String[] { "AHU$2d1/points/Zone$20Temp", "AHU$2d1/points/zone/DamperPosition", "VAV$2d2/points/Label" })
        {
            assertNotNull(point(point).get("mqttGateway_GcpPointExportMarker"), point);
        }
        assertNotNull(marker("VAV$2d2"));
        // The marker on slot AHU$2d1 carries the device name AHU-1, which is the name used in
        // every device topic below.
        assertEquals("AHU-1", marker("AHU$2d1").getDeviceName());
        // The MQTT device hosting the gateway must not get a device export marker of its own.
        assertTrue(gateway.getMqttDevice().getChildren(BGcpDeviceExportMarker.class).length == 0, "no marker on the MQTT device");
        // Gateway topics are built from the gateway id gateway-1, and both subscribe points must
        // actually be subscribed, not only configured.
        assertSubscribed("GatewayErrorSubscribePoint", "/devices/gateway-1/errors");
        assertSubscribed("GatewayConfigSubscribePoint", "/devices/gateway-1/config");
    }

    /**
     * Looks up a subscribe point by name on the MQTT device and checks the topic and subscribed
     * flag of its string subscribe extension. A point missing by that name fails with a
     * NullPointerException, not an assertion.
     */
    private void assertSubscribed(String pointName, String topic)
    {
        BControlPoint point = (BControlPoint) gateway.getMqttDevice().getPoints().get(pointName);
        BMqttStringObjectSubscribeExt ext = (BMqttStringObjectSubscribeExt) point.getProxyExt();
        assertEquals(topic, ext.getTopic());
        assertTrue(ext.isSubscribed());
    }

    @Test
    void attachAllPublishesAttachForEveryEnabledDevice() throws InterruptedException
    {
        initializeGateway();
        // initializeGateway leaves both devices attached, so they are detached first, and both
        // flags waited on, to give attachAll something to do.
        gateway.detachAll();
        waitUntil(() -> !marker("AHU$2d1").getAttached() && !marker("VAV$2d2").getAttached());
        // A disabled marker must be skipped by attachAll.
        marker("VAV$2d2").setEnabled(false);
        // Drops the detach messages so await below can only match the attach.
        clearReceived();

        gateway.attachAll();

        // An attach publishes an empty JSON object on /devices/<deviceName>/attach.
        assertEquals("{}", await("/devices/AHU-1/attach"));
        waitUntil(() -> marker("AHU$2d1").getAttached());
        assertEquals("Attached to the Gateway.", marker("AHU$2d1").getAttachedStatus());
        // One second with no attach for VAV-2 is taken as proof that the disabled marker was
        // skipped.
        assertNothingOn("/devices/VAV-2/attach", 1000);
        assertFalse(marker("VAV$2d2").getAttached());
    }

    @Test
    void detachAndDetachAllUnsubscribeTheDevices() throws Exception
    {
        initializeGateway();
        clearReceived();

        gateway.detach(marker("AHU$2d1"));

        assertEquals("{}", await("/devices/AHU-1/detach"));
        assertFalse(marker("AHU$2d1").getAttached());
        assertTrue(marker("VAV$2d2").getAttached());
        // After a detach, the device's errors topic must no longer be subscribed. The sleep gives
        // a message time to arrive if the subscription were still live.
        publish("/devices/AHU-1/errors", "after detach");
        Thread.sleep(500);
        // A subscribed topic that has received nothing reads as an empty string.
        assertEquals("", errors("AHU$2d1").getReceivedMessage());

        // AHU-1 is already detached, so detachAll publishes a detach only for VAV-2.
        gateway.detachAll();

        assertEquals("{}", await("/devices/VAV-2/detach"));
        waitUntil(() -> !marker("VAV$2d2").getAttached());
        assertNothingOn("/devices/AHU-1/detach", 500);
    }

    @Test
    void attachAndDetachFailWhileTheBrokerCannotBeReached() throws Exception
    {
        initializeGateway();
        gateway.detach(marker("AHU$2d1"));
        // Binding port 0 and closing the socket gives a port with nothing listening on it, so any
        // connect to the broker is refused.
        try (ServerSocket closed = new ServerSocket(0))
        {
            gateway.getGcpAuthenticator().setBrokerPort(closed.getLocalPort());
        }
        // Closing the gateway's client makes the following attach and detach need a new
        // connection, which the unreachable port refuses.
        gateway.getMqttClient().close();

        // AHU-1 was detached above, so its attach is the one expected to fail. VAV-2 is still
        // attached, and its failed detach must leave it attached.
        gateway.attach(marker("AHU$2d1"));
        gateway.detach(marker("VAV$2d2"));

        assertFalse(marker("AHU$2d1").getAttached());
        // Only the prefix of the status is checked; the full status text is the failure message.
        assertTrue(marker("AHU$2d1").getAttachedStatus().startsWith("Attach Failed."), marker("AHU$2d1").getAttachedStatus());
        assertTrue(marker("VAV$2d2").getAttached());
    }

    @Test
    void deviceErrorsAndCommandsAreKeptOnTheirTopics() throws Exception
    {
        initializeGateway();
        // Taken before publishing so the errors topic's received time can be checked as no earlier
        // than it.
        BAbsTime before = BAbsTime.now();

        publish("/devices/AHU-1/errors", "{\"error\":\"sensor\"}");
        publish("/devices/AHU-1/commands", "{\"command\":\"reset\"}");

        // The two messages may be handled in either order, so the test waits until both topics
        // hold a payload.
        waitUntil(() -> !errors("AHU$2d1").getReceivedMessage().isEmpty()
            && !((BSubscribedTopic) marker("AHU$2d1").getSubscribedTopics().get("commands")).getReceivedMessage().isEmpty());
        assertEquals("{\"error\":\"sensor\"}", errors("AHU$2d1").getReceivedMessage());
        assertFalse(errors("AHU$2d1").getLastReceivedTime().isBefore(before));
        BSubscribedTopic commands = (BSubscribedTopic) marker("AHU$2d1").getSubscribedTopics().get("commands");
        assertEquals("{\"command\":\"reset\"}", commands.getReceivedMessage());
        // AHU-1's messages must not reach VAV-2's errors topic.
        assertEquals("", errors("VAV$2d2").getReceivedMessage());

        // Feeding a handler directly with a device name that no marker carries must not throw and
        // must leave AHU-1's topic unchanged.
        new BGatewayCallbackHandler().handleMessage("/devices/Unknown/errors", new MqttMessage("x".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"error\":\"sensor\"}", errors("AHU$2d1").getReceivedMessage());
    }

    /**
     * Returns the errors child of a device marker's subscribed topics, found by slot name.
     */
    private BSubscribedTopic errors(String device)
    {
        return (BSubscribedTopic) marker(device).getSubscribedTopics().get("errors");
    }

    @Test
    void attachAcknowledgesTheGatewaysOpenAlarms() throws InterruptedException
    {
        initializeGateway();
        gateway.detach(marker("AHU$2d1"));
        // Raises an alarm with the gateway as source and the marker's slot ord, then confirms it
        // is the only open unacked alarm.
        BDefaultMqttGateway.createAlarm("AHU-1 detached", gateway, marker("AHU$2d1").getSlotPathOrd());
        assertEquals(List.of("AHU-1 detached"), openAlarmTexts());

        // A successful attach must acknowledge the gateway's open alarms, leaving none unacked.
        gateway.attach(marker("AHU$2d1"));

        assertTrue(marker("AHU$2d1").getAttached());
        assertEquals(0, openAlarmTexts().size());
    }
}
