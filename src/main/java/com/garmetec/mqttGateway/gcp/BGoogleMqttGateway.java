/*
 * A gateway component for an MQTT device whose authenticator is a GCP authenticator. It keeps the
 * gateway's state properties and renders them through a JSON schema into a state payload. That
 * payload also carries a devices array with an error entry for each enabled device marker that is
 * not attached. Incoming messages are routed by the device id in the topic: the gateway's own
 * error and config topics are handled here, and other devices' topics are handed to their export
 * markers. started() launches two single-thread workers and stopped() shuts them down. One worker
 * drains a queue of markers and publishes device state, at most ten publishes per two-second
 * window. The other, while storePayloadInHistory is on, replays point telemetry stored in
 * per-device string histories and deletes each record once it is published.
 */
package com.garmetec.mqttGateway.gcp;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.gcp.BGcpAuthenticator;
import com.tridium.mqttClientDriver.clients.jwt.GcpMqttClient;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttStringObjectSubscribeExt;
import com.tridium.mqttClientDriver.util.BMqttQualityOfService;
import com.garmetec.mqttGateway.BDefaultDeviceExportMarker;
import com.garmetec.mqttGateway.BDefaultMqttGateway;
import com.garmetec.mqttGateway.BDeviceStateSchemasFolder;
import com.garmetec.mqttGateway.BGatewayCallbackHandler;
import com.garmetec.mqttGateway.subscribe.BSubscribedDeviceTopics;
import com.garmetec.mqttGateway.util.GatewayConstants;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaNameCasing;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BRelativeJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The annotated properties are mirrored by the hand-written Property fields and accessors below,
 * so any default or flag changed here must also be changed in the matching newProperty call.
 */
@NiagaraType
@NiagaraProperties(
        {
                @NiagaraProperty(name = "make", type = "String", defaultValue = ""),
                @NiagaraProperty(name = "model", type = "String", defaultValue = ""),
                @NiagaraProperty(name = "firmwareVersion", type = "String", defaultValue = ""),
                @NiagaraProperty(name = "operational", type = "boolean", defaultValue = "true"),
                @NiagaraProperty(name = "lastConfig", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT", flags = Flags.READONLY),
                @NiagaraProperty(name = "message", type = "String", defaultValue = ""),
                @NiagaraProperty(name = "category", type = "String", defaultValue = "\"device.state.com\""),
                @NiagaraProperty(name = "level", type = "int", defaultValue = "600"),
                @NiagaraProperty(name = "alarmSourceInfo", type = "BAlarmSourceInfo", defaultValue = "new BAlarmSourceInfo()"),
                @NiagaraProperty(name = "deviceAlarmEnabled", type = "boolean", defaultValue = "true"),
                @NiagaraProperty(name = "storePayloadInHistory", type = "boolean", defaultValue = "false"),
                @NiagaraProperty(name = "serialNumber", type = "String", defaultValue = ""),
        }
)

public class BGoogleMqttGateway extends BDefaultMqttGateway
{
/* ------------------------------------------------------------
 *  Properties
 * ------------------------------------------------------------ */

    /**
     * Slot for the {@code make} property.
     */
    public static final Property make = newProperty(0, "", null);

    public String getMake() {
        return getString(make);
    }

    public void setMake(String v) {
        setString(make, v, null);
    }

    /**
     * Slot for the {@code model} property.
     */
    public static final Property model = newProperty(0, "", null);

    public String getModel() {
        return getString(model);
    }

    public void setModel(String v) {
        setString(model, v, null);
    }

    /**
     * Slot for the {@code firmwareVersion} property.
     */
    public static final Property firmwareVersion = newProperty(0, "", null);

    public String getFirmwareVersion() {
        return getString(firmwareVersion);
    }

    public void setFirmwareVersion(String v) {
        setString(firmwareVersion, v, null);
    }

    /**
     * Slot for the {@code operational} property.
     */
    public static final Property operational = newProperty(0, true, null);

    public boolean getOperational() {
        return getBoolean(operational);
    }

    public void setOperational(boolean v) {
        setBoolean(operational, v, null);
    }

    /**
     * Slot for the {@code lastConfig} property.
     */
    public static final Property lastConfig = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);

    // Set from the timestamp of the gateway config message, or to the current time when that
    // message is empty, and bound into the state schema as last_config.
    public BAbsTime getLastConfig() {
        return (BAbsTime) get(lastConfig);
    }

    public void setLastConfig(BAbsTime v) {
        set(lastConfig, v, null);
    }

    /**
     * Slot for the {@code message} property.
     */
    public static final Property message = newProperty(0, "", null);

    // The message, category and level properties are bound into the schema's system.status object,
    // next to a timestamp generated when the JSON is built.
    public String getMessage() {
        return getString(message);
    }

    public void setMessage(String v) {
        setString(message, v, null);
    }

    /**
     * Slot for the {@code category} property.
     */
    public static final Property category = newProperty(0, "device.state.com", null);

    public String getCategory() {
        return getString(category);
    }

    public void setCategory(String v) {
        setString(category, v, null);
    }

    /**
     * Slot for the {@code level} property.
     */
    public static final Property level = newProperty(0, 600, null);

    public int getLevel() {
        return getInt(level);
    }

    public void setLevel(int v) {
        setInt(level, v, null);
    }

    /**
     * Slot for the {@code alarmSourceInfo} property.
     */
    public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);

    public BAlarmSourceInfo getAlarmSourceInfo() {
        return (BAlarmSourceInfo) get(alarmSourceInfo);
    }

    public void setAlarmSourceInfo(BAlarmSourceInfo v) {
        set(alarmSourceInfo, v, null);
    }

    /**
     * Slot for the {@code deviceAlarmEnabled} property.
     */
    public static final Property deviceAlarmEnabled = newProperty(0, true, null);

    public boolean getDeviceAlarmEnabled() {
        return getBoolean(deviceAlarmEnabled);
    }

    public void setDeviceAlarmEnabled(boolean v) {
        setBoolean(deviceAlarmEnabled, v, null);
    }

    /**
     * Slot for the {@code storePayloadInHistory} property.
     */
    public static final Property storePayloadInHistory = newProperty(0, false, null);

    public boolean getStorePayloadInHistory() {
        return getBoolean(storePayloadInHistory);
    }

    public void setStorePayloadInHistory(boolean v) {
        setBoolean(storePayloadInHistory, v, null);
    }

    /**
     * Slot for the {@code serialNumber} property.
     */
    public static final Property serialNumber = newProperty(0, "", null);

    public String getSerialNumber() {
        return getString(serialNumber);
    }

    public void setSerialNumber(String v) {
        setString(serialNumber, v, null);
    }

    /* ------------------------------------------------------------
 *  Type
 * ------------------------------------------------------------ */

    @Override
    public Type getType() {
        return TYPE;
    }

    // TYPE is the registered framework type; getTypeSpec() on it supplies the BQL base query of
    // the gateway state schema.
    public static final Type TYPE = Sys.loadType(BGoogleMqttGateway.class);

    /* ------------------------------------------------------------
     *  Methods
     *  ------------------------------------------------------------ */

    @Override
    public Type getDeviceExportMarkerMixInType() {
        // Base-class marker lookups and removeMarkerFromParent find device markers by this mix-in
        // type.
        return BGcpDeviceExportMarker.TYPE;
    }

    @Override
    public Type getPointExportMarkerMixInType() {
        return BGcpPointExportMarker.TYPE;
    }

    @Override
    public GcpMqttClient getMqttClient() {
        // The client is taken from the authenticator on each call, so it follows whatever
        // authenticator the MQTT device currently holds.
        return getGcpAuthenticator().getMqttClient();
    }

    // Reassigned by startSendDeviceStateThread each time the worker is restarted, and shut down in
    // stopped().
    ExecutorService poolOfThreadsForSendDeviceState = null;
    // With one thread, a single long-running task drains the queue, so markers are published in
    // the order they were queued.
    int MAX_POOL_SIZE_FOR_SEND_DEVICE_STATE = 1;
    // Producers add from whichever thread calls sendDeviceStateForMarker while the worker removes,
    // hence a concurrent queue.
    Queue<BDefaultDeviceExportMarker> sendDeviceStateQueue = new ConcurrentLinkedQueue<>();

    ExecutorService poolOfThreadsForSendPointTelemetry = null;
    int MAX_POOL_SIZE_FOR_SEND_POINT_TELEMETRY = 1;
    Queue<BDefaultDeviceExportMarker> sendPointTelemetryQueue = new LinkedList<>();

    // Slot names: the schema is a child of this gateway, and the two subscribe points are created
    // in the MQTT device's points folder.
    final String GATEWAY_SCHEMA_NAME = "gatewayStateSchema";
    final String ERROR_SUBSCRIBE_POINT = "GatewayErrorSubscribePoint";
    final String CONFIG_SUBSCRIBE_POINT = "GatewayConfigSubscribePoint";
    // Copies the gateway's enabled state onto the state schema, and starts or stops the telemetry
    // worker when storePayloadInHistory changes. The worker also checks the flag at the top of
    // each scan and returns when it is off. Turning the flag on goes through
    // startSendPointTelemetryThread, which first replaces any existing pool.
    @Override
    public void changed(Property property, Context cx){
        super.changed(property, cx);
        if (property == enabled) {
            // Expects the schema slot that addGatewayStateSchema adds.
            BJsonSchema schema = (BJsonSchema) get(GATEWAY_SCHEMA_NAME);
            schema.setEnabled(getEnabled());
        }
        if (property == storePayloadInHistory && !getStorePayloadInHistory())
        {
            poolOfThreadsForSendPointTelemetry.shutdown();
        }
        else if (property == storePayloadInHistory)
        {
            startSendPointTelemetryThread();
        }
    }

    // Both workers are started only after super.started(), so the base gateway is initialised
    // before anything is dequeued or published.
    @Override
    public void started() throws Exception {
        super.started();
        startSendDeviceStateThread();
        startSendPointTelemetryThread();
    }

    // The workers are stopped before super.stopped(), so no publish is attempted while the base
    // gateway tears down.
    @Override
    public void stopped() throws Exception {
        shutdownAndAwaitTermination(poolOfThreadsForSendDeviceState);
        shutdownAndAwaitTermination(poolOfThreadsForSendPointTelemetry);
        super.stopped();
    }

    // A null pool is skipped. shutdown() refuses new tasks and shutdownNow() interrupts the
    // running worker, and the method returns without waiting for it to finish.
    public void shutdownAndAwaitTermination(ExecutorService pool) {

        try {
        if (pool != null)
        {
            //Stop Queues
            pool.shutdown(); // Disable new tasks from being submitted
            // The interrupt ends a worker's sleep with InterruptedException, or is seen by the
            // interrupted-flag checks in the worker loops, and that ends the worker.
            pool.shutdownNow();
        }
    } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error occurred during shutdownAndAwaitTermination:", e.getLocalizedMessage());

        }
    }


    /**
     * Return the {@link Feature} used to activate this service.
     */
    public Feature getLicenseFeature() {
        // The host id is upper-cased before the "QNX" prefix test, so the prefix matches in any
        // case and selects the first of two license features; every other host gets the second.
        if (Sys.getHostId().toUpperCase().startsWith("QNX"))
        {
            return Sys.getLicenseManager().getFeature("Tridium", "gcpGatewayJace");
        }
        else {
            return Sys.getLicenseManager().getFeature("Tridium", "gcpGatewaySup");
        }
    }

    // This gateway may only be placed under a component whose type is, or extends, the abstract
    // MQTT device type.
    public boolean isParentLegal(BComponent parent) {
        return parent.getType().is(BAbstractMqttDevice.TYPE);
    }

    // Removes from the parent device every child of the device export marker mix-in type. An
    // exception stops the loop, so markers after the failing one stay in place, and the error is
    // logged.
    @Override
    public void removeMarkerFromParent()
    {
        BComponent parent = (BComponent)getParent();
        BDefaultDeviceExportMarker[] markers = (BDefaultDeviceExportMarker[]) parent.getChildren(getDeviceExportMarkerMixInType().getTypeClass());
        try {
            for (BDefaultDeviceExportMarker marker: markers)
            {
                parent.remove(marker);
            }
        } catch (Exception ex)
        {
            logger.severe("Error removing Device Export Marker from parent. "+ex.getMessage());
        }
    }

    // Builds the schema on first use and otherwise regenerates the existing one. The built JSON
    // has the shape {version, timestamp, system:{hardware:{make, model}, software:{firmware},
    // last_config, operational, serial_no, status:{message, category, timestamp, level}},
    // gateway:{devices:{}}}. The empty devices object is replaced by an array in
    // getGatewayStatePayload.
    @Override
    public void addGatewayStateSchema()
    {
        BJsonSchema jsonSchema = (BJsonSchema) get(GATEWAY_SCHEMA_NAME);

        BJsonSchema schema = null;
        if (jsonSchema == null) {
            // The base query selects components of this gateway's type, and each bound slot: ord
            // resolves against that base.
            String baseQuery = "station:|slot:|bql:select * from " + getType().getTypeSpec();
            JsonSchemaBuilder builder = JsonSchemaBuilder.relativeSchema()
                    .withBaseQuery(baseQuery, true)
                    .withRootObject()
                    .withBoundProperty("version", BOrd.make("slot:udmiVersion"))
                    .withCurrentTimeProperty("timestamp")
                    .withFixedObject("system").stepDown()
                    .withFixedObject("hardware").stepDown()
                    .withBoundProperty("make", BOrd.make("slot:make"))
                    .withBoundProperty("model", BOrd.make("slot:model"))
                    .stepUp()
                    .withFixedObject("software").stepDown()
                    .withBoundProperty("firmware", BOrd.make("slot:firmwareVersion"))
                    .stepUp().withBoundProperty("last_config", BOrd.make("slot:lastConfig"))
                    .withBoundProperty("operational", BOrd.make("slot:operational"))
                    .withBoundProperty("serial_no", BOrd.make("slot:serialNumber"))
                    .withFixedObject("status").stepDown()
                    .withBoundProperty("message", BOrd.make("slot:message"))
                    .withBoundProperty("category", BOrd.make("slot:category"))
                    .withCurrentTimeProperty("timestamp")
                    .withBoundProperty("level", BOrd.make("slot:level"))
                    .stepUp().stepUp().withFixedObject("gateway").stepDown()
                    .withFixedObject("devices").stepUp();

            // The date pattern matches the formatter used for device error timestamps in
            // getGatewayStatePayload. The preserve casing rule keeps keys such as last_config and
            // serial_no exactly as written.
            builder.build().getConfig().setDateFormatPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            builder.build().getConfig().setNameCasingRule(BJsonSchemaNameCasing.preserve);
            schema = builder.build();
        }
        else {
            // The existing schema is regenerated rather than rebuilt, so edits made to its config
            // or children are kept.
            jsonSchema.doGenerateJson(null);
            schema = jsonSchema;
        }

        // The slot is added when missing and replaced when present; NON_CRITICAL is applied only
        // when it is added.
        if (get(GATEWAY_SCHEMA_NAME) == null) {
            add(GATEWAY_SCHEMA_NAME, schema, Flags.NON_CRITICAL);
        } else {
            set(GATEWAY_SCHEMA_NAME, schema);
        }
        BJsonSchema sch = (BJsonSchema) get(GATEWAY_SCHEMA_NAME);
        // Spacing, casing and escaping are locked read-only so the key names stay as built,
        // including the gateway key that getGatewayStatePayload looks up.
        sch.getConfig().setFlags(sch.getConfig().getSlot("nameSpacingRule"), Flags.READONLY);
        sch.getConfig().setFlags(sch.getConfig().getSlot("nameCasingRule"), Flags.READONLY);
        sch.getConfig().setFlags(sch.getConfig().getSlot("useEscapeCharacters"), Flags.READONLY);
    }

    /**
     * Returns gatewayId.
     *
     * @return GatewayId
     */
    @Override
    public String getGatewayId()
    {
        // With no MQTT device the result is an empty string. Otherwise it is the device id from
        // the authenticator's IoT parameters. Any exception, such as an authenticator that is not
        // a GCP authenticator, is logged and also yields an empty string.
        try {
            if (getMqttDevice() == null)
            {
                return "";
            }
            return ((BGcpAuthenticator)getMqttDevice().getAuthenticator(true)).getGcpIotParameters().getDeviceId();
        }
        catch (Exception e)
        {
            logger.severe("Error getting Gateway ID."+e.getMessage());
            return "";
        }
    }

    /**
     * Returns gateway state payload
     *
     * @return the gateway state JSON, or an empty string if it could not be generated
     */
    @Override
    public String getGatewayStatePayload()
    {
        // Schema generation runs asynchronously. The method therefore records lastUpdated,
        // triggers doGenerateJson, and polls every 500 ms until lastUpdated moves past the
        // recorded value. If that takes longer than SCHEMA_TIMEOUT_MINS minutes from the trigger,
        // it returns an empty string. It then merges the per-device attach errors into the output,
        // for example gateway.devices becomes [{"AHU1":{"status":{"message":"Error attaching
        // device",...}}}] for one unattached marker AHU1.
        BJsonSchema schema = (BJsonSchema) get(GATEWAY_SCHEMA_NAME);
        if(schema==null)
        {
            return "";
        }
        // Captured before generation starts, so only a newer generation satisfies the isAfter
        // test.
        BAbsTime lastUpdated = schema.getLastUpdated();
        BAbsTime beforeGenerateTime = BAbsTime.now();
        schema.doGenerateJson(null);
        boolean isUpdated = false;
        try
        {
            do {
                // isUpdated is tested before the sleep, so every call waits at least one 500 ms
                // interval, even when the JSON is already fresh.
                if (isUpdated)
                {
                    break;
                }
                Thread.sleep(500);
                if(schema.getLastUpdated().isAfter(lastUpdated))
                {
                    isUpdated = true;
                }
                // The deadline counts from the moment just before generation was triggered, not
                // from the first poll.
                if (BAbsTime.now().isAfter(beforeGenerateTime.add(BRelTime.makeMinutes(GatewayConstants.SCHEMA_TIMEOUT_MINS))))
                {
                    logger.severe("Gateway State Schema is not updated even after 3 minutes. Returning empty String for Gateway State");
                    isUpdated = true;
                    return "";
                }
            } while (true);
        }
        catch (Exception e)
        {
            // An interrupted sleep or any other failure while polling gives an empty payload
            // instead of a possibly stale one.
            logger.severe("Error reading updated Gateway State. Returning empty string for Gateway State.");
            return "";
        }
        String strPayload = schema.getOutput();
        if(strPayload.equalsIgnoreCase("")) {
            logger.severe("Gateway State Payload is empty.");
            return "";
        }
        //get all Devices and put them in devices JSON Array in mqttgatewayState
        JSONArray errorIds = new JSONArray();
        Iterator iterator = getAllDeviceExportMarkers(BGcpDeviceExportMarker.TYPE).iterator();
        while (iterator.hasNext()) {
            BGcpDeviceExportMarker marker = (BGcpDeviceExportMarker) iterator.next();
            // Only markers that have a real device, are enabled and are not attached get an error
            // entry; a device named "null" counts as having no device.
            if (marker.getDevice() == null || marker.getDevice().getName().equalsIgnoreCase("null") || !marker.getEnabled() || marker.getAttached())
            {
                continue;
            }
            JSONObject deviceObject = new JSONObject();
            JSONObject errorDevice = new JSONObject();
            // Same pattern as the schema's date format; Z renders the zone offset such as +0100.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            Date date = new Date();
            errorDevice.put("message", "Error attaching device");
            errorDevice.put("category", marker.getCategory());
            errorDevice.put("timestamp", formatter.format(date));
            errorDevice.put("level", marker.getLevel());

            // The key is the unescaped device name, so an escaped slot name such as AHU$201
            // appears as AHU 1.
            deviceObject.put(SlotPath.unescape(marker.getDeviceName()),new JSONObject().put("status",errorDevice));

            errorIds.put(deviceObject);
        }
        //put the errorIds in status
        JSONObject statePayload = new JSONObject(strPayload);
        // The schema's empty devices object is overwritten with the array, which is empty when
        // every eligible marker is attached.
        statePayload.getJSONObject("gateway").put("devices",errorIds);
        return statePayload.toString();
    }

    // Casts the device's authenticator; the client, the callback router and the gateway id lookup
    // in messageReceivedIntercept all go through this.
    public BGcpAuthenticator getGcpAuthenticator()
    {
        return (BGcpAuthenticator)getMqttDevice().getAuthenticator(true);
    }


    // Rejects a publish when the whole seconds since lastGatewayStatePublishTime, truncated by
    // integer division, are below STATE_INTERVAL. For example 1999 ms counts as 1 second. The time
    // check runs first, then empty topic, then empty payload, each with its own log line.
    @Override
    public boolean isOkToPublishGatewayState(String topic, String payload)
    {
        if (lastGatewayStatePublishTime != null)
        {
            BAbsTime currentTime = BAbsTime.now();
            long interval = (currentTime.getMillis() - lastGatewayStatePublishTime.getMillis())/ 1000;
            if (interval < UDMIConstants.STATE_INTERVAL ) {
                logger.info("Gateway State can not be sent with in the interval of 2 seconds.");
                return false;
            }
        }
        if(topic.equalsIgnoreCase(""))
        {
            logger.info("Gateway  can not be sent because the topic is empty. ");
            return false;
        }
        if(payload.equalsIgnoreCase(""))
        {
            logger.info("Gateway can not be sent because the payload is empty. ");
            return false;
        }
        return true;
    }

    /**
     * Attach CallbackHandler to mqtt gateway.
     */
    @Override
    public void attachCallbackHandler() {
        //Set gateway type to call back router for message received.
        getGcpAuthenticator().getCallbackRouter().setCallbackType(BGatewayCallbackHandler.TYPE.getTypeSpec());

    }

    /**
     * Called by the {@link BGatewayCallbackHandler} when a {@link MqttMessage} is received.
     * Returns true if the {@link BDefaultDeviceExportMarker} will handle the messages. Else returns false.
     * @param topic - Topic of the received message
     * @param message - {@link MqttMessage}
     */
    @Override
    public boolean messageReceivedIntercept(String topic, MqttMessage message)
    {
        // Topics have the form /devices/<id>/...; anything else is logged and left unhandled.
        if (!topic.startsWith("/devices/")) {
            logger.severe("Gateway can not identify the message.");
            return false;
        }
        // For example /devices/gw-1/config gives gw-1.
        String deviceName = extractDeviceName(topic);
        //Check if gateway device errors/config.
        String gatewayId = getGcpAuthenticator().getGcpIotParameters().getDeviceId();
        // The gateway's own error and config topics are processed here, yet false is still
        // returned, so the caller treats them as not handled by a marker.
        if (deviceName.equals(gatewayId))
        {
            // The two suffix tests are independent, so a topic could match both.
            if (topic.endsWith("errors")) {
                processGatewayErrorMessages(message);
            }
            if (topic.endsWith("config")) {
                processGatewayConfigMessages(message);
            }
            return false;
        }
        else {
            // markerMap is keyed by device id; a hit forwards the message to that marker's
            // subscribed topics and reports it as handled.
            if (markerMap.containsKey(deviceName)) {
                BDefaultDeviceExportMarker marker = markerMap.get(deviceName);
                BSubscribedDeviceTopics subscribedTopics = marker.getSubscribedTopics();
                subscribedTopics.messageReceived(topic, message);
                return true;
            } else {
                logger.fine("Message received for unknown device : " + deviceName);
                return false;
            }
        }
    }

    // Newline characters are stripped before parsing. An empty payload stamps lastConfig with the
    // current time. Otherwise the timestamp field of the JSON is parsed with BAbsTime.make, and an
    // unparseable string leaves lastConfig unchanged with a fine-level log. In both cases the
    // gateway state is republished so last_config reaches the broker.
    private void processGatewayConfigMessages(MqttMessage message)
    {
        String strPayload = new String(message.getPayload()).replaceAll("\\n", "");
        if (strPayload.equalsIgnoreCase(""))
        {
            setLastConfig(BAbsTime.now());
        } else
        {
            JSONObject payloadJsonObj = new JSONObject(strPayload);
            String lastConfigTime = payloadJsonObj.getString("timestamp");
            try {
                setLastConfig(BAbsTime.make(lastConfigTime));
            } catch (IOException e) {
                logger.fine("GatewayConfig Error : Error while setting mqttGateway lastConfig time");
            }
        }
        doPublishGatewayState();
    }

    // Every occurrence of /devices/ is removed, then the text up to the first remaining slash is
    // kept. For example /devices/ahu-1/commands/x gives ahu-1. A topic with no slash after the id
    // makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
    private static String extractDeviceName(String topic)
    {
        String dev = topic.replace("/devices/", "");
        return dev.substring(0, dev.indexOf('/'));
    }

    // Handles only the three gateway attach and detach error types, compared without case; others
    // are logged at fine level and ignored. The device_id first selects a marker from markerMap.
    // When that misses, all GCP markers are scanned for a case-insensitive match on the unescaped
    // device name. Either way the matched marker is marked detached with the error description.
    private void processGatewayErrorMessages(MqttMessage message)
    {
        String strPayload = new String(message.getPayload());
        JSONObject payloadJsonObj = new JSONObject(strPayload);
        String errorType = payloadJsonObj.getString("error_type");
        if (!(errorType.equalsIgnoreCase("GATEWAY_ATTACHMENT_ERROR") ||
                (errorType.equalsIgnoreCase("GATEWAY_DEVICE_NOT_FOUND")) ||
                (errorType.equalsIgnoreCase("GATEWAY_DETACHMENT_DEVICE_ERROR")))
        )
        {
            logger.fine("Gateway did not process the error message : " + strPayload);
            return;
        }
        String deviceId = payloadJsonObj.getString("device_id");
        String description = payloadJsonObj.getString("description");
        BGcpDeviceExportMarker marker = (BGcpDeviceExportMarker)markerMap.get(deviceId);
        if (marker != null)
        {
            marker.setAttached(false);
            marker.setAttachedStatus(description);
            // The alarm is raised only on the markerMap path; a marker found by the name scan
            // below is detached without an alarm.
            if (getDeviceAlarmEnabled()){
                createAlarm(deviceId+" detached",this,marker.getSlotPathOrd());
            }
        }
        else {
            //iterate through all marker children. Equal to SlotPath.unescape(((BGcpDeviceExportMarker) marker).getDeviceName())
            //If found, mark it as detached.
            Iterator iterator = getAllDeviceExportMarkers(BGcpDeviceExportMarker.TYPE).iterator();
            while (iterator.hasNext()) {
                marker = (BGcpDeviceExportMarker) iterator.next();
                if (SlotPath.unescape(marker.getDeviceName()).equalsIgnoreCase(deviceId))
                {
                    marker.setAttached(false);
                    marker.setAttachedStatus(description);
                    // Only the first matching marker is updated.
                    break;
                }
            }
        }
    }



    // Ensures two string points with MQTT subscribe extensions exist in the device's points
    // folder, one for the gateway error topic and one for the gateway config topic. It sets each
    // topic and subscribes when not already subscribed, so repeated calls reuse the points. An
    // existing point with a different proxy extension fails at the cast.
    @Override
    protected void addGatewaySubscribedPoints()
    {
            BControlPoint errorSubscribePoint = ((BControlPoint) getMqttDevice().getPoints()
                    .get(ERROR_SUBSCRIBE_POINT));
            if (errorSubscribePoint == null)
            {
                BStringPoint point = new BStringPoint();
                point.setProxyExt(new BMqttStringObjectSubscribeExt());
                getMqttDevice().getPoints().add(ERROR_SUBSCRIBE_POINT, point);
                // The point is read back from the folder after the add, and that instance is the
                // one configured below.
                errorSubscribePoint = (BControlPoint)getMqttDevice().getPoints().get(ERROR_SUBSCRIBE_POINT);
            }

            // First cast errorSubscribePoint.proxyExt to the subscriber type.
            // Then set topic and subscribe.
            // Bad errorSubscribePoint will make this operation fail with null pointer exception.
            BMqttStringObjectSubscribeExt proxy = (BMqttStringObjectSubscribeExt) errorSubscribePoint.getProxyExt();
            proxy.setTopic(getGatewayErrorTopic());
            if (!proxy.isSubscribed())
                proxy.doSubscribe();

            BControlPoint configSubscribePoint = ((BControlPoint) getMqttDevice().getPoints().get(CONFIG_SUBSCRIBE_POINT));
            if (configSubscribePoint == null)
            {
                BStringPoint point = new BStringPoint();
                point.setProxyExt(new BMqttStringObjectSubscribeExt());
                getMqttDevice().getPoints().add(CONFIG_SUBSCRIBE_POINT, point);
                configSubscribePoint = (BControlPoint)getMqttDevice().getPoints().get(CONFIG_SUBSCRIBE_POINT);
            }
            // First cast configSubscribePoint.proxyExt to the subscriber type.
            // Then set topic and subscribe.
            // Bad configSubscribePoint will make this operation fail with null pointer exception.
            proxy = (BMqttStringObjectSubscribeExt) configSubscribePoint.getProxyExt();
            // Only the config point sets QoS to at-least-once; the error point keeps its
            // extension's default QoS.
            proxy.setQoS(BMqttQualityOfService.AtLeastOnce);
            proxy.setTopic(getGatewayConfigTopic());
            if (!proxy.isSubscribed())
                proxy.doSubscribe();
    }



    // The publish check runs once here to avoid queueing work that would be rejected, and again in
    // the worker right before publishing. A marker can be queued several times, and each entry is
    // processed on its own.
    @Override
    public void sendDeviceStateForMarker(BDefaultDeviceExportMarker marker)
    {
        String topic = getDeviceStateTopic(marker);
        String payload = marker.getDeviceStatePayload();
        if (marker.isOkToPublishDeviceState(topic, payload)) {
        sendDeviceStateQueue.add(marker);
        }
    }

    // Any running pool is shut down and discarded first, so at most one device-state worker exists
    // per call sequence. A fresh one-thread pool is then created with the single looping task.
    private void startSendDeviceStateThread() {
        if (poolOfThreadsForSendDeviceState != null) {
            shutdownAndAwaitTermination(poolOfThreadsForSendDeviceState);
            poolOfThreadsForSendDeviceState = null;
        }

        if (poolOfThreadsForSendDeviceState == null) {
            poolOfThreadsForSendDeviceState = Executors.newFixedThreadPool(MAX_POOL_SIZE_FOR_SEND_DEVICE_STATE);
            Runnable deviceStateRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        sendDeviceStateFromQueue();
                    } catch (Exception e) {
                        // The loop handles its own exceptions, so reaching this handler is rare;
                        // it only logs at fine level.
                        BDefaultMqttGateway.logger.log(Level.FINE, "Returning from receive queue thread as InterruptedException occurred.", e.getLocalizedMessage());
                    }
                }
            };
            poolOfThreadsForSendDeviceState.execute(deviceStateRunnable);
        }
    }

    // Runs until interrupted, sleeping 500 ms whenever the queue is empty. Without a
    // deviceStateSchemasFolder child, or when that folder is not at folder level, one payload is
    // built from the marker. At folder level, each enabled relative schema is regenerated and
    // published separately to the same topic. Each publish increments count, and the throttle
    // below allows at most about ten publishes per two-second window.
    private void sendDeviceStateFromQueue()
    {
        try
        {
            int count = 0;
            long startTime = Clock.millis();
            do
            {
                if (sendDeviceStateQueue.isEmpty())
                {
                    //sleep the thread
                    Thread.sleep(500);
                    continue;
                }

                try {
                    BDefaultDeviceExportMarker marker = sendDeviceStateQueue.remove();
                    String topic = getDeviceStateTopic(marker);
                    // The child is looked up by name, so a missing folder falls through to the
                    // single-payload branch.
                    BDeviceStateSchemasFolder deviceSchemas  = (BDeviceStateSchemasFolder) marker.get("deviceStateSchemasFolder");
                    String payload = "";
                    if(deviceSchemas != null)
                    {
                        if(!deviceSchemas.getFolderLevel())
                        {
                            //get the filter Payload
                            payload = marker.getDeviceStatePayload();
                            // compare with the lastpublishedPayload.
                            if (marker.isOkToPublishDeviceState(topic, payload))
                            {
                                publishToBroker(topic, payload);
                                marker.lastDeviceStatePublishTime = BAbsTime.now();
                                count++;
                            }
                        }
                        else
                        {
                            BRelativeJsonSchema[] relativeJsonSchemas = deviceSchemas.getChildren(BRelativeJsonSchema.class);
                            // Each schema's payload is gated and published on its own, so one
                            // marker can add several publishes to count.
                            for (BRelativeJsonSchema schema : relativeJsonSchemas) {
                                //Check payload needs to be published.
                                if (schema.getEnabled())
                                {
                                    schema.doGenerateJson(null);
                                    payload = marker.getDeviceStatePayloadwithSchema(schema);

                                    //compare with the lastpublishedPayload.
                                    if (marker.isOkToPublishDeviceState(topic, payload)) {
                                        publishToBroker(topic, payload);
                                        marker.lastDeviceStatePublishTime = BAbsTime.now();
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        //get the filter Payload
                        payload = marker.getDeviceStatePayload();
                        // compare with the lastpublishedPayload.
                        if (marker.isOkToPublishDeviceState(topic, payload))
                        {
                            publishToBroker(topic, payload);
                            marker.lastDeviceStatePublishTime = BAbsTime.now();
                            count++;
                        }
                    }
                    //Sleep when publish count reaches 10 in 2 secs.
                    if (count >= 10)
                    {
                        // The window is tested only once count reaches ten. For example ten
                        // publishes within 800 ms wait about 1.2 s in 50 ms steps before a new
                        // window starts. Ten publishes spread over five seconds just start a new
                        // window at once.
                        if (BAbsTime.now().isBefore(BAbsTime.make(startTime).add(BRelTime.makeSeconds(2))))
                        {
                            while (BAbsTime.now().isBefore(BAbsTime.make(startTime).add(BRelTime.makeSeconds(2))))
                            {
                                Thread.sleep(50);
                            }
                            startTime = Clock.millis();
                            count = 0;
                        }
                        else
                        {
                            // the 2 sec window has already passed, start a new one
                            startTime = Clock.millis();
                            count = 0;
                        }
                    }
                } catch (Exception ex) {
                    // Interruption is rethrown to the outer handler, which logs and ends the
                    // worker. Any other failure is printed and the next queued marker is
                    // processed.
                    if (ex instanceof InterruptedException || Thread.currentThread().isInterrupted())
                        throw ex;
                    ex.printStackTrace();
                }
            }
            while(true);
        }
        catch (Exception e)
        {
            logger.severe("Error in Send Device State from queue. "+e.getMessage());
        }
    }

    // Mirrors startSendDeviceStateThread for the telemetry worker: any old pool is shut down, then
    // a one-thread pool runs the looping task.
    private void startSendPointTelemetryThread() {
        if (poolOfThreadsForSendPointTelemetry != null) {
            shutdownAndAwaitTermination(poolOfThreadsForSendPointTelemetry);
            poolOfThreadsForSendPointTelemetry = null;
        }

        if (poolOfThreadsForSendPointTelemetry == null) {
            poolOfThreadsForSendPointTelemetry = Executors.newFixedThreadPool(MAX_POOL_SIZE_FOR_SEND_POINT_TELEMETRY);
            Runnable telemetryRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        sendPointTelemetryFromQueue();
                    } catch (Exception e) {
                        BDefaultMqttGateway.logger.log(Level.FINE, "Returning from receive queue thread as InterruptedException occurred.", e.getLocalizedMessage());
                    }
                }
            };
            poolOfThreadsForSendPointTelemetry.execute(telemetryRunnable);
        }
    }

    // Repeatedly scans every device marker. For each one it reads the first record of its
    // <deviceName>_PointTelemetry string history, publishes it as device events, and on success
    // deletes that record. The loop exits only when storePayloadInHistory is off or the thread is
    // interrupted; any other exception is printed and scanning restarts. A scan ends with no pause
    // before the next one begins.
    private void sendPointTelemetryFromQueue()
    {
        try {
        do {
            try {
                do
                {
                    // Both stop conditions are checked once per full scan, so a stop request takes
                    // effect after the current pass over the markers.
                    if(!getStorePayloadInHistory() || Thread.currentThread().isInterrupted())
                    {
                        return;
                    }
                    Iterator<BDefaultDeviceExportMarker> iterator = getAllDeviceExportMarkers(getDeviceExportMarkerMixInType()).iterator();
                    while(iterator.hasNext())
                    {
                        BDefaultDeviceExportMarker marker = iterator.next();
                        BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
                        BHistoryDatabase historyDb = historyService.getDatabase();
                        // The history lives under the history database's device name, for example
                        // AHU1_PointTelemetry.
                        String historyName = marker.getDeviceName()+"_PointTelemetry";
                        BHistoryId channelHistoryId = BHistoryId.make(historyDb.getDeviceName(),historyName);
                        BHistoryConfig historyConfig = new BHistoryConfig(channelHistoryId, BStringTrendRecord.TYPE.getTypeSpec());
                        historyConfig.setRecordType(BStringTrendRecord.TYPE.getTypeSpec());
                        historyConfig.setTimeZone(BTimeZone.getLocal());
                        historyConfig.setCapacity(BCapacity.makeByRecordCount(5000));
                        BIHistory history = null;
                        try (HistorySpaceConnection conn = historyDb.getDbConnection(null))
                        {
                            //publish the oldest stored record and clear it once sent
                            history = conn.getHistory(channelHistoryId);
                            // Markers without a telemetry history are skipped.
                            if (history != null)
                            {
                                // TOP 1 selects only the first record, so one record per marker is
                                // published per scan.
                                String pointsQuery = "local:|history:|bql:select TOP 1 * from "+channelHistoryId;
                                try (TableCursor cursor = ((BITable)(BOrd.make(pointsQuery).resolve().get())).cursor())
                                {
                                while (cursor.next())
                                {
                                    BStringTrendRecord historyRecord = (BStringTrendRecord)cursor.get();
                                    String firstRecord = historyRecord.getValue();
                                    // The value is split at its first comma into topic and
                                    // payload. For example t/a,{"x":1,"y":2} gives topic t/a and
                                    // payload {"x":1,"y":2}. A value with no comma makes substring
                                    // throw, which is printed, and the scan restarts.
                                    String topic = firstRecord.substring(0,firstRecord.indexOf(","));
                                    String payload = firstRecord.substring(firstRecord.indexOf(",")+1);
                                    BAbsTime timeStamp = historyRecord.getTimestamp();
                                    if (marker.getEnabled())
                                    {
                                        boolean isValid = true;
                                        try {
                                            //getDevice() can throw an exception if the child doesn't exist (or slot name changed)
                                            // also check if getDevice() name is null (then it appears as BMqttDevice instead of child in Marker)
                                            if (marker.getDevice() == null || marker.getDevice().getName().equalsIgnoreCase("null"))
                                            {
                                                isValid = false;
                                            }
                                        } catch (Exception e) {
                                            // this exception is catch when the name of the child slot name is different from marker.deviceName
                                            isValid = false;
                                        }

                                        // For an unattached marker an attach is attempted, and its
                                        // result replaces the earlier device check in deciding
                                        // validity.
                                        if (!marker.getAttached())
                                        {
                                            marker.doAttach();
                                            if (!marker.getAttached())
                                            {
                                                isValid = false;
                                            }
                                            else {
                                                isValid = true;
                                            }
                                        }

                                        // A record that is not published, whether invalid,
                                        // rejected by the events check or belonging to a disabled
                                        // marker, stays in the history and is tried again on the
                                        // next scan.
                                        if (isValid && marker.isOkToPublishDeviceEvents(topic, payload))
                                        {
                                            publishToBroker(topic, payload);
                                            marker.lastDeviceEventsPublishTime = BAbsTime.now();
                                            // Clearing up to the record's timestamp plus 1 ms
                                            // removes the published record and any others with the
                                            // same or an earlier timestamp.
                                            conn.clearOldRecords(channelHistoryId,BAbsTime.make(timeStamp.getMillis()+1));
                                        }
                                    }
                                }
                                }
                            }
                        }
                    }

                } while (true);
            } catch (Exception ex) {
                // The failed scan is abandoned and the outer loop starts a new one.
                ex.printStackTrace();
            }
        }
        while(true);
    }
    catch (Exception ex){
        ex.printStackTrace();
    }

    }
}
