/*
 * Builds an in-memory station and runs it. build puts alarm and history services under Services.
 * Under Drivers it puts an MQTT network, whose device holds the gateway and a GCP authenticator
 * aimed at the broker, beside a device network of two sample devices made by device. main takes
 * the broker host and port from the arguments and starts the station. It then prints the gateway's
 * status and fault cause and blocks until the JVM shuts down, when a hook stops the station.
 */
package com.garmetec.mqttGateway.example;

import com.garmetec.mqttGateway.gcp.BGoogleMqttGateway;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.gcp.BGcpAuthenticator;

import javax.baja.alarm.BAlarmService;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.history.BHistoryService;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;

/**
 * Does the host's part for the mqttGateway module: builds a station whose MQTT device holds the gateway,
 * beside a device network of two devices, and starts it.
 */
public final class GatewayStation
{
    private GatewayStation()
    {
    }

    /** A station whose gateway's MQTT device connects to the broker at host:port. */
    public static BStation build(String host, int port)
    {
        BStation station = new BStation();
        BComponent services = new BComponent();
        services.add("AlarmService", new BAlarmService());
        services.add("HistoryService", new BHistoryService());
        station.add("Services", services);

        BAbstractMqttDevice mqttDevice = new BAbstractMqttDevice();
        // The cast needs getAuthenticator(true) to return a BGcpAuthenticator; any other kind
        // fails here with ClassCastException before anything is added.
        BGcpAuthenticator authenticator = (BGcpAuthenticator) mqttDevice.getAuthenticator(true);
        authenticator.getGcpIotParameters().setDeviceId("gateway-1");
        authenticator.setBrokerHost(host);
        authenticator.setBrokerPort(port);
        mqttDevice.add("GoogleMqttGateway", new BGoogleMqttGateway());
        BDeviceNetwork mqttNetwork = new BDeviceNetwork();
        mqttNetwork.add("MqttDevice", mqttDevice);

        BDeviceNetwork network = new BDeviceNetwork();
        // $2d is an escaped hyphen, so these devices display as AHU-1 and VAV-2.
        network.add("AHU$2d1", device(21.5, "occupied"));
        network.add("VAV$2d2", device(19.0, "unoccupied"));

        BComponent drivers = new BComponent();
        drivers.add("MqttNetwork", mqttNetwork);
        drivers.add("DeviceNetwork", network);
        station.add("Drivers", drivers);
        return station;
    }

    /** A device with writable points of each kind, and a sub-folder of points. */
    private static BDevice device(double temperature, String mode)
    {
        BDevice device = new BDevice();
        BNumericWritable zoneTemp = new BNumericWritable();
        zoneTemp.setFacets(BFacets.make("units", "celsius"));
        // The fallback is what the point outputs while no priority level is set, so the AHU starts
        // at 21.5 and the VAV at 19.0.
        zoneTemp.setFallback(new BStatusNumeric(temperature));
        BEnumRange range = BEnumRange.make(new String[] { "unoccupied", "occupied", "standby" });
        BEnumWritable occupancy = new BEnumWritable();
        occupancy.setFacets(BFacets.make("range", range));
        // Ordinals follow the array order, so the AHU's "occupied" gives ordinal 1 and the VAV's
        // "unoccupied" gives 0.
        occupancy.setFallback(new BStatusEnum(range.get(mode)));
        // $20 is an escaped space, so this point displays as Zone Temp.
        device.getPoints().add("Zone$20Temp", zoneTemp);
        device.getPoints().add("FanCommand", new BBooleanWritable());
        device.getPoints().add("Occupancy", occupancy);
        device.getPoints().add("Label", new BStringWritable());

        // A plain component nested under the points acts as a sub-folder, holding a damper point
        // in percent.
        BComponent zone = new BComponent();
        BNumericWritable damper = new BNumericWritable();
        damper.setFacets(BFacets.make("units", "percent"));
        zone.add("DamperPosition", damper);
        device.getPoints().add("zone", zone);
        return device;
    }

    /** Starts the station for the broker at [host] [port] (default localhost 1883) and runs until stopped. */
    public static void main(String[] args) throws InterruptedException
    {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric port makes parseInt throw NumberFormatException before anything is built.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        BStation station = build(host, port);
        station.start();
        // The hook stops the station on normal JVM exit or on a signal such as Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread(station::stop));
        BGoogleMqttGateway gateway = (BGoogleMqttGateway) BGoogleMqttGateway.service();
        System.out.println("Gateway status: " + gateway.getStatus() + " " + gateway.getFaultCause());
        // Joining the current thread never returns, which keeps the JVM alive until shutdown.
        Thread.currentThread().join();
    }
}
