/*
 * Shared fixture for the gateway tests. waitUntil polls any condition for up to WAIT_MILLIS and
 * fails the test after that. initializeGateway uses it to start the gateway and wait until its
 * startup work is finished. Tests send messages through publish and read them back with await or
 * assertNothingOn. Both are built on poll, which removes the message it returns, so each recorded
 * message is consumed at most once; clearReceived forgets all earlier ones.
 */
package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmetec.mqttGateway.example.GatewayStation;
import com.garmetec.mqttGateway.gcp.BGcpDeviceExportMarker;
import com.garmetec.mqttGateway.gcp.BGoogleMqttGateway;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * One embedded broker per test class, with a Paho client of the tests' own that keeps every live (not retained)
 * message published under /devices/; per test, the example's station started on it.
 */
public abstract class GatewayTestBase
{
    /**
     * Upper bound for every wait in the fixture: waitUntil and await both fail after 15 s.
     */
    protected static final long WAIT_MILLIS = 15000;

    /**
     * The broker and client are static, shared by every test of a class between startBroker and
     * stopBroker.
     */
    private static Server broker;
    private static MqttClient client;
    /**
     * Recorded messages as topic and payload pairs in arrival order. The list's own monitor guards
     * it and also wakes poll when a message is added.
     */
    private static final List<String[]> received = new ArrayList<>();
    /**
     * Also passed to the station's builder, so its gateway connects to this broker.
     */
    protected static int port;

    protected BStation station;
    protected BGoogleMqttGateway gateway;

    @BeforeAll
    static void startBroker() throws IOException, MqttException
    {
        // Binding port 0 picks a free port; the socket is closed again before the broker binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        // Anonymous access, with persistence and telemetry off, keeps the broker in memory and
        // open to both the gateway and the test client.
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        client.setCallback(new MqttCallback()
        {
            @Override
            public void messageArrived(String topic, MqttMessage message)
            {
                // Retained messages are skipped, so only messages published while a test runs are
                // recorded.
                if (!message.isRetained())
                {
                    synchronized (received)
                    {
                        received.add(new String[] { topic, new String(message.getPayload(), StandardCharsets.UTF_8) });
                        // Wakes any poll waiting for a new message.
                        received.notifyAll();
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause)
            {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }
        });
        client.connect();
        // Moquette drops a client whose SUBSCRIBE comes before it has marked the client connected
        waitUntil(() -> broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(client.getClientId())));
        // A QoS 1 subscription to everything under /devices/, covering both gateway and device
        // topics.
        client.subscribe("/devices/#", 1);
    }

    @AfterAll
    static void stopBroker() throws MqttException
    {
        client.disconnect();
        client.close();
        broker.stopServer();
    }

    @BeforeEach
    void startStation()
    {
        // Clears messages left from the previous test before the new station starts publishing.
        clearReceived();
        // Each test gets a new station built for this broker. The gateway is then looked up at its
        // fixed slot path.
        station = GatewayStation.build("127.0.0.1", port);
        station.start();
        gateway = (BGoogleMqttGateway) BOrd.make("slot:/Drivers/MqttNetwork/MqttDevice/GoogleMqttGateway").get(null);
    }

    @AfterEach
    void stopStation()
    {
        station.stop();
    }

    /**
     * Begins behind the licence check: sets the gateway ok, initialises it and waits for the payload schemas
     * and for its thread pool (adding schemas, attaching all) to be idle.
     */
    protected void initializeGateway()
    {
        gateway.setStatus(BStatus.ok);
        gateway.initializeGateway();
        // Waits for the gateway state schema and for both devices' point telemetry schemas.
        waitUntil(() -> gateway.get("gatewayStateSchema") != null
            && marker("AHU$2d1").getPointTelemetrySchemasFolder().get("pointTelemetrySchema") != null
            && marker("VAV$2d2").getPointTelemetrySchemasFolder().get("pointTelemetrySchema") != null);
        // poolOfThreads is cast to ThreadPoolExecutor so that its active count and queue can be
        // read. The pool counts as idle when both are empty.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((BDefaultMqttGateway) gateway).poolOfThreads;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Takes the slot name as it stands, such as AHU$2d1.
     */
    protected BDevice device(String name)
    {
        return (BDevice) BOrd.make("slot:/Drivers/DeviceNetwork/" + name).get(null);
    }

    protected BGcpDeviceExportMarker marker(String deviceName)
    {
        // Returns null while the device has no marker slot, which LicenceTest and the Remote
        // station test rely on.
        return (BGcpDeviceExportMarker) device(deviceName).get("mqttGateway_GcpDeviceExportMarker");
    }

    protected BComponent point(String path)
    {
        return (BComponent) BOrd.make("slot:/Drivers/DeviceNetwork/" + path).get(null);
    }

    protected static void publish(String topic, String payload) throws MqttException
    {
        // QoS 1 and not retained. Because this client subscribes to /devices/#, its own publishes
        // under /devices/ come back and are recorded too.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Forgets the messages received so far. */
    protected static void clearReceived()
    {
        synchronized (received)
        {
            received.clear();
        }
    }

    /** The payload of the first message received on the topic (or under a topic ending in #), taken from those kept; null after the wait. */
    protected String poll(String topic, long millis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (received)
        {
            while (true)
            {
                for (String[] message : received)
                {
                    // A topic ending in # matches any recorded topic that starts with the text
                    // before the #, so /devices/# matches everything under /devices/. Any other
                    // topic must match exactly.
                    if (message[0].equals(topic) || (topic.endsWith("#") && message[0].startsWith(topic.substring(0, topic.length() - 1))))
                    {
                        // Removing the match lets the next poll on the same topic return the next
                        // message in arrival order. Returning right after the removal means the
                        // loop never goes on over the modified list.
                        received.remove(message);
                        return message[1];
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                {
                    return null;
                }
                // The wait releases the lock so the callback can add messages, and the scan then
                // restarts from the oldest one. left is always positive here, so wait never blocks
                // without a limit.
                received.wait(left);
            }
        }
    }

    protected String await(String topic) throws InterruptedException
    {
        // Fails the test if nothing arrives within 15 s; otherwise the payload is consumed and
        // returned.
        String payload = poll(topic, WAIT_MILLIS);
        assertTrue(payload != null, "nothing arrived on " + topic);
        return payload;
    }

    protected void assertNothingOn(String topic, long millis) throws InterruptedException
    {
        // A message that does arrive within the time is consumed, and the test fails.
        assertNull(poll(topic, millis), "unexpected message on " + topic);
    }

    /** The texts of the alarm service's open, unacked alarms. */
    protected static List<String> openAlarmTexts()
    {
        List<String> texts = new ArrayList<>();
        // BQL query on the alarm database for open alarms whose ack state is unacked.
        TableCursor<?> cursor = ((BITable<?>) BOrd.make("alarm:|bql:select from openAlarms where ackState='unacked'").get(null)).cursor();
        while (cursor.next())
        {
            // The text comes from the msgText field of each record's alarm data.
            texts.add(((BAlarmRecord) cursor.get()).getAlarmData().get("msgText").toString());
        }
        return texts;
    }

    protected static void waitUntil(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean())
        {
            // The condition is checked before the deadline, so a condition that is already true
            // passes even with no time left.
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
                // An interrupt restores the interrupt flag and returns without failing, so the
                // caller carries on as if the condition held.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
