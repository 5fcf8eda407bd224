/*
 * Marks a driver device for export: it keeps the device's hardware, firmware and status metadata,
 * builds the JSON schemas that turn the device and its points into state and telemetry payloads,
 * and schedules event publishing. When the station is at steady state, started or atSteadyState
 * calls initTelemetryTrigger, which creates a per-marker thread pool and links the
 * telemetryTrigger's fireTrigger slot to the publishDeviceEvent action, so each trigger firing
 * runs doPublishDeviceEvent on that pool. The add*Schema methods create two child folders holding
 * one main schema plus one schema per non-point sub-folder of the device's points. The payload
 * getters regenerate those schemas and, for device state, patch live device and point status into
 * the generated JSON. The publish checks sleep the calling thread to space publishes apart.
 */
package com.garmetec.mqttGateway.gcp;

import com.tridium.json.JSONObject;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.garmetec.mqttGateway.BDefaultDeviceExportMarker;
import com.garmetec.mqttGateway.BDefaultMqttGateway;
import com.garmetec.mqttGateway.BDeviceStateSchemasFolder;
import com.garmetec.mqttGateway.BPointSchemasFolder;
import com.garmetec.mqttGateway.subscribe.BSubscribedDeviceTopics;
import com.garmetec.mqttGateway.util.BUDMIPointQuery;
import com.garmetec.mqttGateway.util.GatewayConstants;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaNameCasing;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaUpdateStrategy;
import com.tridiumx.jsonToolkit.outbound.schema.query.BJsonSchemaQuery;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BBaseQuery;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BRelativeJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGcpDeviceExportMarker represents a device that is meant to be exported.
 *
 */
@NiagaraType(
        agent = @AgentOn(types = {"driver:Device"})
)
@NiagaraProperties({
        // Make, model, firmwareVersion, serialNumber, lastConfig, category and level are bound by
        // slot ord into the device-state schema; telemetryTrigger defaults to firing every 5
        // minutes, and once linked each firing invokes publishDeviceEvent.
        @NiagaraProperty(
                name = "make",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "model",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "firmwareVersion",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "serialNumber",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "lastConfig",
                type = "BAbsTime",
                defaultValue = "BAbsTime.DEFAULT",
                flags=Flags.READONLY
        ),
        @NiagaraProperty(
                name = "category",
                type = "String",
                defaultValue = "\"device.state.com\""
        ),
        @NiagaraProperty(
                name = "level",
                type = "int",
                defaultValue = "600"
        ),
        @NiagaraProperty(
                name = "subscribedTopics",
                type="BSubscribedDeviceTopics",
                defaultValue = "new BGcpSubscribedDeviceTopics()"
        ),
        @NiagaraProperty(
                name = "telemetryTrigger",
                type = "BTimeTrigger",
                defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)))"
        )
})

@NiagaraAction(
        name = "publishDeviceEvent",
        flags = Flags.OPERATOR | Flags.ASYNC
)
public class BGcpDeviceExportMarker extends BDefaultDeviceExportMarker
{

//region Property "make"

	/**
	 * Slot for the {@code make} property.
	 *
	 * @see #getMake
	 * @see #setMake
	 */
	public static final Property make = newProperty(0, "", null);

	/**
	 * Get the {@code make} property.
	 *
	 * @see #make
	 */
	public String getMake()
	{
		// Bound as system.hardware.make in the device-state JSON through the slot:make ord.
		return getString(make);
	}

	/**
	 * Set the {@code make} property.
	 *
	 * @see #make
	 */
	public void setMake(String v)
	{
		setString(make, v, null);
	}

//endregion

//region Property "model"

	/**
	 * Slot for the {@code model} property.
	 *
	 * @see #getModel
	 * @see #setModel
	 */
	public static final Property model = newProperty(0, "", null);

	/**
	 * Get the {@code model} property.
	 *
	 * @see #model
	 */
	public String getModel()
	{
		// Bound as system.hardware.model in the device-state JSON.
		return getString(model);
	}

	/**
	 * Set the {@code model} property.
	 *
	 * @see #model
	 */
	public void setModel(String v)
	{
		setString(model, v, null);
	}

//endregion

//region Property "firmwareVersion"

	/**
	 * Slot for the {@code firmwareVersion} property.
	 *
	 * @see #getFirmwareVersion
	 * @see #setFirmwareVersion
	 */
	public static final Property firmwareVersion = newProperty(0, "", null);

	/**
	 * Get the {@code firmwareVersion} property.
	 *
	 * @see #firmwareVersion
	 */
	public String getFirmwareVersion()
	{
		// Bound as system.software.firmware in the device-state JSON.
		return getString(firmwareVersion);
	}

	/**
	 * Set the {@code firmwareVersion} property.
	 *
	 * @see #firmwareVersion
	 */
	public void setFirmwareVersion(String v)
	{
		setString(firmwareVersion, v, null);
	}

//endregion

//region Property "serialNumber"

	/**
	 * Slot for the {@code serialNumber} property.
	 *
	 * @see #getSerialNumber
	 * @see #setSerialNumber
	 */
	public static final Property serialNumber = newProperty(0, "", null);

	/**
	 * Get the {@code serialNumber} property.
	 *
	 * @see #serialNumber
	 */
	public String getSerialNumber()
	{
		// Bound as system.serial_no in the device-state JSON.
		return getString(serialNumber);
	}

	/**
	 * Set the {@code serialNumber} property.
	 *
	 * @see #serialNumber
	 */
	public void setSerialNumber(String v)
	{
		setString(serialNumber, v, null);
	}

//endregion

//region Property "lastConfig"

	/**
	 * Slot for the {@code lastConfig} property.
	 *
	 * @see #getLastConfig
	 * @see #setLastConfig
	 */
	public static final Property lastConfig = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null); 

	/**
	 * Get the {@code lastConfig} property.
	 *
	 * @see #lastConfig
	 */
	public BAbsTime getLastConfig() { return (BAbsTime)get(lastConfig); }

	/**
	 * Set the {@code lastConfig} property.
	 *
	 * @see #lastConfig
	 */
	public void setLastConfig(BAbsTime v) { set(lastConfig, v, null); }

//endregion

//region Property "category"

	/**
	 * Slot for the {@code category} property.
	 *
	 * @see #getCategory
	 * @see #setCategory
	 */
	public static final Property category = newProperty(0, "device.state.com", null);

	/**
	 * Get the {@code category} property.
	 *
	 * @see #category
	 */
	public String getCategory()
	{
		// Bound as system.status.category in the device-state JSON; getDeviceStatePayload keeps
		// this value and overwrites only that object's message and timestamp.
		return getString(category);
	}

	/**
	 * Set the {@code category} property.
	 *
	 * @see #category
	 */
	public void setCategory(String v)
	{
		setString(category, v, null);
	}

//endregion

//region Property "level"

	/**
	 * Slot for the {@code level} property.
	 *
	 * @see #getLevel
	 * @see #setLevel
	 */
	public static final Property level = newProperty(0, 600, null);

	/**
	 * Get the {@code level} property.
	 *
	 * @see #level
	 */
	public int getLevel()
	{
		// Bound as system.status.level in the device-state JSON; the default is 600.
		return getInt(level);
	}

	/**
	 * Set the {@code level} property.
	 *
	 * @see #level
	 */
	public void setLevel(int v)
	{
		setInt(level, v, null);
	}

//endregion

	//region Property "subscribedTopics"

	/**
	 * Slot for the {@code subscribedTopics} property.
	 *
	 * @see #getSubscribedTopics
	 * @see #setSubscribedTopics
	 */
	public static final Property subscribedTopics = newProperty(0, new BGcpSubscribedDeviceTopics(), null);

	/**
	 * Get the {@code subscribedTopics} property.
	 *
	 * @see #subscribedTopics
	 */
	@Override
	public BSubscribedDeviceTopics getSubscribedTopics()
	{
		// Overrides the base accessor so inherited code reads this slot, whose default value is a
		// BGcpSubscribedDeviceTopics.
		return (BSubscribedDeviceTopics)get(subscribedTopics);
	}

	/**
	 * Set the {@code subscribedTopics} property.
	 *
	 */
	@Override
	public void setSubscribedTopics(BSubscribedDeviceTopics v)
	{
		set(subscribedTopics, v, null);
	}

	//endregion

//region Property "telemetryTrigger"

	/**
	 * Slot for the {@code telemetryTrigger} property.
	 *
	 * @see #getTelemetryTrigger
	 * @see #setTelemetryTrigger
	 */
	public static final Property telemetryTrigger = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null); 

	/**
	 * Get the {@code telemetryTrigger} property.
	 *
	 * @see #telemetryTrigger
	 */
	public BTimeTrigger getTelemetryTrigger() { return (BTimeTrigger)get(telemetryTrigger); }

	/**
	 * Set the {@code telemetryTrigger} property.
	 *
	 * @see #telemetryTrigger
	 */
	public void setTelemetryTrigger(BTimeTrigger v) { set(telemetryTrigger, v, null); }

//endregion

//region Action "publishDeviceEvent"

	/**
	 * Slot for the {@code publishDeviceEvent} action.
	 *
	 * @see #publishDeviceEvent()
	 */
	public static final Action publishDeviceEvent = newAction(Flags.OPERATOR | Flags.ASYNC, null);

	/**
	 * Invoke the {@code publishDeviceEvent} action.
	 *
	 * @see #publishDeviceEvent
	 */
	public void publishDeviceEvent() { invoke(publishDeviceEvent, null, null); }

//endregion

//region Type

	@Override
	public Type getType() { return TYPE; }
	// Registers the Niagara type; getTypeSpec() of this type is embedded in each device-state base
	// query to select this marker beneath its device.
	public static final Type TYPE = Sys.loadType(BGcpDeviceExportMarker.class);

//endregion

	static final String DEVICE_STATE_SCHEMA_NAME  = "deviceStateSchema";
	// Sub-folder schemas append '_' and the folder name with its first letter upper-cased, so a
	// folder named "ahu" gives "pointTelemetrySchema_Ahu" (or "deviceStateSchema_Ahu").
	static final String POINT_TELEMETRY_SCHEMA_NAME  = "pointTelemetrySchema";
	// Slot name of the child folder holding every device-state schema; changed and
	// getDeviceStatePayload look it up by this name.
	static final String DEVICE_STATE_SCHEMAS_FOLDER = "deviceStateSchemasFolder";
	// Slot name of the child folder holding every point-telemetry schema.
	static final String POINT_TELEMETRY_SCHEMAS_FOLDER  = "pointTelemetrySchemasFolder";

	// Setup is done here only if the station has already reached steady state; otherwise it is
	// left to atSteadyState, so the thread pool and trigger link are created in one of the two
	// paths.
	@Override
	public void started() {
		try {
			super.started();
			if(Sys.atSteadyState())
				atSteadyState();
			else
				logger.fine("System is not at Steady State.");
		}
		catch (Exception ex)
		{
			// Any failure in startup is printed and swallowed, so the component still starts, but
			// without a pool or link.
			ex.printStackTrace();
		}

	}

	// Shutting the pool lets already queued publishes finish but takes no new ones; setting it to
	// null makes doPublishDeviceEvent log and drop later triggers, and lets a later
	// initTelemetryTrigger create a fresh pool.
	@Override
	public void stopped() throws Exception
	{
		super.stopped();
		if(poolOfThreadsForTelemetry != null)
		{
			poolOfThreadsForTelemetry.shutdown();
			poolOfThreadsForTelemetry = null;
		}
	}

	// Steady state is the point at which the trigger link and pool are set up when the marker
	// exists at station start.
	@Override
	public void atSteadyState()
	{
		initTelemetryTrigger();
	}

	// Toggling enabled is mirrored onto the two main schemas only; per-sub-folder schemas keep
	// their own enabled state. Both folders and their main schemas must already exist when enabled
	// changes.
	@Override
	public void changed(Property property, Context cx){

		super.changed(property, cx);
		if (property == enabled) {
			((BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME)).setEnabled(getEnabled());
			((BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME)).setEnabled(getEnabled());

		}
	}

	// Creates the pool if needed, then links telemetryTrigger.fireTrigger to the
	// publishDeviceEvent action unless that action is already a link target, so repeated start
	// cycles do not stack links.
	public void initTelemetryTrigger()
	{
		if(poolOfThreadsForTelemetry == null)
			poolOfThreadsForTelemetry = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		// Slots are fetched before loadSlots below, so they must already be present on the types
		// being linked.
		Slot sourceSlot = getTelemetryTrigger().getSlot("fireTrigger");
		Slot targetSlot = getSlot("publishDeviceEvent");

		if( ! isLinkTarget(targetSlot))
		{
			// Loading slots on both ends before makeLink ensures the link is built against fully
			// loaded components.
			getTelemetryTrigger().loadSlots();
			loadSlots();
			try{
				BLink link =  makeLink(getTelemetryTrigger(),sourceSlot,targetSlot,null);
				// A leftover link under the same name is removed first, because add will not
				// accept a second slot named telemetryTriggerLink.
				if(get("telemetryTriggerLink") != null)
					remove("telemetryTriggerLink");
				add("telemetryTriggerLink",link);
				// Activating the link starts delivery of trigger firings to the action
				// immediately, without waiting for a restart.
				link.activate();
			}
			catch(Exception e)
			{
				// A failure is printed only; the device then has no telemetry link until
				// initTelemetryTrigger runs again.
				e.printStackTrace();
			}
		}
	}

	// Action handler for the ASYNC publishDeviceEvent action. The actual publish runs on the
	// marker's pool so the trigger or operator invocation returns at once, and up to MAX_POOL_SIZE
	// publishes can run concurrently.
	public void doPublishDeviceEvent()
	{
		Runnable myRunnable = new Runnable(){
			String id = "Device Event Publish Thread";
			public void run(){

				// The gateway service does the publishing; its parent is cast to the MQTT device
				// passed as the publishing device.
				BDefaultMqttGateway defaultMqttGateway = BDefaultMqttGateway.service();
				// The marker is looked up on this marker's parent device under the fixed slot name
				// mqttGateway_GcpDeviceExportMarker rather than taken from this.
				BDefaultDeviceExportMarker marker = (BDefaultDeviceExportMarker)getParent().get("mqttGateway_GcpDeviceExportMarker");
				defaultMqttGateway.publishDeviceEvent(marker,(BAbstractMqttDevice)defaultMqttGateway.getParent());
			}
		};


		// A null pool means setup has not run yet or the component has stopped, and in that case
		// the event is dropped after logging.
		if(poolOfThreadsForTelemetry == null)
			logger.severe("Gateway is not initialized for ThreadPool. Publish Device Event failed.");
		else
			poolOfThreadsForTelemetry.execute(myRunnable);
	}

	// Ensures the device-state folder exists, then either builds a new relative schema or
	// regenerates the existing one. It stores the result under DEVICE_STATE_SCHEMA_NAME and locks
	// the naming rules, the first query ord and the base query so the generated keys stay in the
	// shape the payload code expects.
	@Override
	public void addDeviceStateSchema()
	{
		BDeviceStateSchemasFolder deviceSchemas = new BDeviceStateSchemasFolder();
		// The folder is added only once; the new BDeviceStateSchemasFolder made above is discarded
		// when the folder already exists.
		if(get(DEVICE_STATE_SCHEMAS_FOLDER) == null)
		{
			add(DEVICE_STATE_SCHEMAS_FOLDER, deviceSchemas, Flags.NON_CRITICAL);
		}
		BJsonSchema jsonSchema = (BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME);

		BJsonSchema schema = null;
		if(jsonSchema == null)
		{
			BComponent parent = (BComponent)getParent();
			// The points query reads only control points one level below the device's points
			// folder whose GCP point marker is enabled, giving each one a lower-cased name and its
			// units.
			String pointDirectory = ((BComponent)parent.get("points")).getSlotPath().toString();
			// The base query resolves to this marker's type beneath the parent device, so slot
			// ords such as slot:make in the schema are read from this marker.
			String baseQuery = ((BComponent)getParent()).getSlotPathOrd().toString() + "|bql:select * from " + getType().getTypeSpec();
			String pointsQuery = pointDirectory + "|bql:select lower(name) as 'displayName', facets.units as 'units' from control:ControlPoint DEPTH = 1 where mqttGateway_GcpPointExportMarker.enabled = 'true'";
			// The stepDown/stepUp pairs nest objects, giving version, timestamp, system {hardware
			// {make, model}, serial_no, software {firmware}, last_config, operational, status
			// {message, category, timestamp, level}}, and pointset {points}. Operational and
			// message are fixed placeholders that getDeviceStatePayload overwrites.
			JsonSchemaBuilder builder = JsonSchemaBuilder.relativeSchema()
					.withBaseQuery(baseQuery, true)
					.withQuery("PointsQuery", pointsQuery)
					.withRootObject()
					.withFixedStringProperty("version", gateway.getUdmiVersion())
					.withCurrentTimeProperty("timestamp")
					.withFixedObject("system")
					.stepDown()
					.withFixedObject("hardware")
					.stepDown()
					.withBoundProperty("make",BOrd.make("slot:make"))
					.withBoundProperty("model",BOrd.make("slot:model"))
					.stepUp()
					.withBoundProperty("serial_no",BOrd.make("slot:serialNumber"))
					.withFixedObject("software")
					.stepDown()
					.withBoundProperty("firmware",BOrd.make("slot:firmwareVersion"))
					.stepUp()
					.withBoundProperty("last_config",BOrd.make("slot:lastConfig"))
					.withFixedBooleanProperty("operational",false)
					.withFixedObject("status")
					.stepDown()
					.withFixedStringProperty("message","")
					.withBoundProperty("category",BOrd.make("slot:category"))
					.withCurrentTimeProperty("timestamp")
					.withBoundProperty("level",BOrd.make("slot:level"))
					.stepUp()
					.stepUp()
					.withFixedObject("pointset")
					.stepDown()
					.withBoundQueryResult("points", "PointsQuery", BUDMIPointQuery.TYPE.getTypeSpec())
					.stepUp();
			// The pattern yields timestamps with milliseconds and a numeric zone offset; preserve
			// casing keeps keys such as serial_no and last_config exactly as written.
			builder.build().getConfig().setDateFormatPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			builder.build().getConfig().setNameCasingRule(BJsonSchemaNameCasing.preserve);
			schema = builder.build();
		}
		else
		{
			// An existing schema is regenerated and reused, keeping its user settings, and is set
			// back into the same slot below.
			jsonSchema.doGenerateJson(null);
			schema = jsonSchema;
		}

		// A new schema is added as a NON_CRITICAL child, and an existing slot is overwritten with
		// set.
		if(((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME)== null)
			((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).add(DEVICE_STATE_SCHEMA_NAME,schema, Flags.NON_CRITICAL);
		else
			((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).set(DEVICE_STATE_SCHEMA_NAME,schema);

		BJsonSchema sch = (BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME);


		// These config slots are locked read-only because changing name spacing, casing or
		// escaping would alter the keys that the payload code and the point-name matching rely on.
		sch.getConfig().setFlags(sch.getConfig().getSlot("nameSpacingRule"), Flags.READONLY);
		sch.getConfig().setFlags(sch.getConfig().getSlot("nameCasingRule"), Flags.READONLY);
		sch.getConfig().setFlags(sch.getConfig().getSlot("useEscapeCharacters"), Flags.READONLY);


		// Only the first query's ord is locked; for a built schema that is PointsQuery, the one
		// query the builder adds.
		BJsonSchemaQuery[] jsonSchemaQuery = sch.getQueries().getChildren(BJsonSchemaQuery.class);
		jsonSchemaQuery[0].setFlags(jsonSchemaQuery[0].getSlot("queryOrd"),Flags.READONLY);


		// The relative base query that binds the schema to this marker is locked so the slot ords
		// keep resolving here.
		BBaseQuery[] base = sch.getChildren(BBaseQuery.class);
		base[0].setFlags(base[0].getSlot("baseQuery"),Flags.READONLY);

	}

	// Repeats the device-state schema setup for each direct child of the points folder that is not
	// a control point. Each schema's points query is rooted at that sub-folder, while the base
	// query still binds to this marker, so every sub-folder schema reports the same device
	// metadata.
	@Override
	public void addDeviceStateSchemasFromSubFolders()
	{

		BComponent[] components = ((BComponent)getParent().get("points")).getChildComponents();
		for (BComponent component: components)
		{
			// Control points directly under points are covered by the main schema; every other
			// child component is treated as a sub-folder.
			if(component instanceof BControlPoint)
				continue;
			BDeviceStateSchemasFolder deviceSchemas = new BDeviceStateSchemasFolder();
			if(get(DEVICE_STATE_SCHEMAS_FOLDER) == null)
			{
				add(DEVICE_STATE_SCHEMAS_FOLDER, deviceSchemas, Flags.NON_CRITICAL);
			}
			// For a child named "ahu" the schema slot is deviceStateSchema_Ahu; the same
			// expression is rebuilt for the add, set and lookup below and must stay identical.
			BJsonSchema jsonSchema = (BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME + '_' + component.getName().substring(0,1).toUpperCase() + component.getName().substring(1));

			BJsonSchema schema = null;
			if(jsonSchema == null)
			{
				String baseQuery = ((BComponent)getParent()).getSlotPathOrd().toString() + "|bql:select * from " + getType().getTypeSpec();
				// Points are read one level below this sub-folder only, so deeper folders are not
				// included in its schema.
				String pointsQuery = component.getSlotPath().toString() + "|bql:select lower(name) as 'displayName', facets.units as 'units' from control:ControlPoint DEPTH = 1 where mqttGateway_GcpPointExportMarker.enabled = 'true'";
				JsonSchemaBuilder builder = JsonSchemaBuilder.relativeSchema()
						.withBaseQuery(baseQuery, true)
						.withQuery("PointsQuery", pointsQuery)
						.withRootObject()
						.withFixedStringProperty("version", gateway.getUdmiVersion())
						.withCurrentTimeProperty("timestamp")
						.withFixedObject("system")
						.stepDown()
						.withFixedObject("hardware")
						.stepDown()
						.withBoundProperty("make",BOrd.make("slot:make"))
						.withBoundProperty("model",BOrd.make("slot:model"))
						.stepUp()
						.withBoundProperty("serial_no",BOrd.make("slot:serialNumber"))
						.withFixedObject("software")
						.stepDown()
						.withBoundProperty("firmware",BOrd.make("slot:firmwareVersion"))
						.stepUp()
						.withBoundProperty("last_config",BOrd.make("slot:lastConfig"))
						.withFixedBooleanProperty("operational",false)
						.withFixedObject("status")
						.stepDown()
						.withFixedStringProperty("message","")
						.withBoundProperty("category",BOrd.make("slot:category"))
						.withCurrentTimeProperty("timestamp")
						.withBoundProperty("level",BOrd.make("slot:level"))
						.stepUp()
						.stepUp()
						.withFixedObject("pointset")
						.stepDown()
						.withBoundQueryResult("points", "PointsQuery", BUDMIPointQuery.TYPE.getTypeSpec())
						.stepUp();
				// Same date format and casing as the main device-state schema, so both payloads
				// share one key and time format.
				builder.build().getConfig().setDateFormatPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				builder.build().getConfig().setNameCasingRule(BJsonSchemaNameCasing.preserve);
				schema = builder.build();
			}
			else
			{
				jsonSchema.doGenerateJson(null);
				schema = jsonSchema;
			}

			if(((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME + '_' + component.getName().substring(0,1).toUpperCase() + component.getName().substring(1))== null)
				((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).add(DEVICE_STATE_SCHEMA_NAME + '_' + component.getName().substring(0,1).toUpperCase() + component.getName().substring(1),schema, Flags.NON_CRITICAL);
			else
				((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).set(DEVICE_STATE_SCHEMA_NAME + '_' + component.getName().substring(0,1).toUpperCase() + component.getName().substring(1),schema);

			// The stored schema is read back so the locks apply to whichever instance now occupies
			// the slot.
			BJsonSchema sch = (BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME + '_' + component.getName().substring(0,1).toUpperCase() + component.getName().substring(1));


			sch.getConfig().setFlags(sch.getConfig().getSlot("nameSpacingRule"), Flags.READONLY);
			sch.getConfig().setFlags(sch.getConfig().getSlot("nameCasingRule"), Flags.READONLY);
			sch.getConfig().setFlags(sch.getConfig().getSlot("useEscapeCharacters"), Flags.READONLY);


			BJsonSchemaQuery[] jsonSchemaQuery = sch.getQueries().getChildren(BJsonSchemaQuery.class);
			jsonSchemaQuery[0].setFlags(jsonSchemaQuery[0].getSlot("queryOrd"),Flags.READONLY);


			BBaseQuery[] base = sch.getChildren(BBaseQuery.class);
			base[0].setFlags(base[0].getSlot("baseQuery"),Flags.READONLY);
		}
	}


	// Builds the main telemetry schema as a plain, not relative, schema with onDemandOnly updates,
	// so it is generated only when a payload getter asks for it. Its JSON is version, timestamp
	// and points, where each enabled point one level below points contributes its lower-cased
	// display name and out.value.
	@Override
	public void addPointTelemetrySchema()
	{
		BPointSchemasFolder pointSchemas = new BPointSchemasFolder();
		if(get(POINT_TELEMETRY_SCHEMAS_FOLDER) == null)
		{
			add(POINT_TELEMETRY_SCHEMAS_FOLDER, pointSchemas, Flags.NON_CRITICAL);
		}
		BJsonSchema jsonSchema = (BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME);

		BJsonSchema schema = null;
		if(jsonSchema == null)
		{
			BComponent parent = (BComponent)getParent();
			String pointDirectory = ((BComponent)parent.get("points")).getSlotPath().toString();
			// Points are filtered by their GCP point marker's enabled flag, so disabling a point's
			// marker drops it from telemetry on the next generation.
			String baseQuery = pointDirectory + "|bql:select lower(displayName) as 'display name',out.value as 'present_value' from control:ControlPoint DEPTH = 1 where mqttGateway_GcpPointExportMarker.enabled = 'true'";
			JsonSchemaBuilder builder = new JsonSchemaBuilder()
					.withUpdateStrategy(BJsonSchemaUpdateStrategy.onDemandOnly)
					.withQuery("PointsQuery", baseQuery)
					.withRootObject()
					.withFixedStringProperty("version", gateway.getUdmiVersion())
					.withCurrentTimeProperty("timestamp")
					.withBoundQueryResult("points", "PointsQuery", BUDMIPointQuery.TYPE.getTypeSpec());

			builder.build().getConfig().setDateFormatPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			builder.build().getConfig().setNameCasingRule(BJsonSchemaNameCasing.preserve);

			schema = builder.build();
		}
		else
		{
			jsonSchema.doGenerateJson(null);
			schema = jsonSchema;
		}

		if(((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME)== null)
			((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).add(POINT_TELEMETRY_SCHEMA_NAME,schema, Flags.NON_CRITICAL);
		else
			((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).set(POINT_TELEMETRY_SCHEMA_NAME,schema);


		BJsonSchema sch = (BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME);

		// The telemetry schema has no base query, so only the naming rules and the first query ord
		// are locked here.
		sch.getConfig().setFlags(sch.getConfig().getSlot("nameSpacingRule"), Flags.READONLY);
		sch.getConfig().setFlags(sch.getConfig().getSlot("nameCasingRule"), Flags.READONLY);
		sch.getConfig().setFlags(sch.getConfig().getSlot("useEscapeCharacters"), Flags.READONLY);


		BJsonSchemaQuery[] jsonSchemaQuery = sch.getQueries().getChildren(BJsonSchemaQuery.class);
		jsonSchemaQuery[0].setFlags(jsonSchemaQuery[0].getSlot("queryOrd"),Flags.READONLY);


	}

	// Creates one telemetry schema per non-point child of the points folder, each named with the
	// capitalized-suffix rule and querying points one level below that child. Everything runs
	// inside one try, so an exception on one child stops the remaining children and is only
	// printed.
	@Override
	public void addPointTelemetrySchemasFromSubFolders()
	{
		try
		{


			BComponent[] components = ((BComponent) getParent().get("points")).getChildComponents();        
			for(BComponent component : components )
			{
				if (component instanceof BControlPoint)
					continue;

				BPointSchemasFolder pointSchemas = new BPointSchemasFolder();
				if(get(POINT_TELEMETRY_SCHEMAS_FOLDER) == null)
				{
					add(POINT_TELEMETRY_SCHEMAS_FOLDER, pointSchemas, Flags.NON_CRITICAL);
				}
				BJsonSchema jsonSchema = (BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME + '_'+ component.getName().substring(0,1).toUpperCase() + component.getName().substring(1));

				BJsonSchema schema = null;
				if(jsonSchema == null)
				{
					// The query is rooted at this sub-folder's slot path, so its points are
					// separate from those of the main telemetry schema.
					String baseQuery = component.getSlotPath().toString() + "|bql:select lower(displayName) as 'display name',out.value as 'present_value' from control:ControlPoint DEPTH = 1 where mqttGateway_GcpPointExportMarker.enabled = 'true'";

					JsonSchemaBuilder builder = new JsonSchemaBuilder()
							.withUpdateStrategy(BJsonSchemaUpdateStrategy.onDemandOnly)
							.withQuery("PointsQuery", baseQuery)
							.withRootObject()
							.withFixedStringProperty("version", gateway.getUdmiVersion())
							.withCurrentTimeProperty("timestamp")
							.withBoundQueryResult("points", "PointsQuery", BUDMIPointQuery.TYPE.getTypeSpec());

					builder.build().getConfig().setDateFormatPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					builder.build().getConfig().setNameCasingRule(BJsonSchemaNameCasing.preserve);

					schema = builder.build();
				}
				else
				{
					jsonSchema.doGenerateJson(null);
					schema = jsonSchema;
				}

				if(((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME  + '_'+ component.getName().substring(0,1).toUpperCase() + component.getName().substring(1))== null)
					((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).add(POINT_TELEMETRY_SCHEMA_NAME + '_'+ component.getName().substring(0,1).toUpperCase() + component.getName().substring(1),schema, Flags.NON_CRITICAL);
				else
					((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).set(POINT_TELEMETRY_SCHEMA_NAME  + '_'+ component.getName().substring(0,1).toUpperCase() + component.getName().substring(1),schema);


				// The stored schema is read back so the read-only flags land on the instance that
				// is now in the folder.
				BJsonSchema sch = (BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME  + '_'+ component.getName().substring(0,1).toUpperCase() + component.getName().substring(1));

				sch.getConfig().setFlags(sch.getConfig().getSlot("nameSpacingRule"), Flags.READONLY);
				sch.getConfig().setFlags(sch.getConfig().getSlot("nameCasingRule"), Flags.READONLY);
				sch.getConfig().setFlags(sch.getConfig().getSlot("useEscapeCharacters"), Flags.READONLY);

				BJsonSchemaQuery[] jsonSchemaQuery = sch.getQueries().getChildren(BJsonSchemaQuery.class);
				jsonSchemaQuery[0].setFlags(jsonSchemaQuery[0].getSlot("queryOrd"),Flags.READONLY);
			}

		}
		catch (Exception ex)
		{ex.printStackTrace();}
	}

	// Runs the superclass check first, then spaces state publishes by at least
	// UDMIConstants.STATE_INTERVAL seconds by sleeping the calling thread, and finally rejects an
	// empty topic or payload.
	@Override
	public boolean isOkToPublishDeviceState(String topic, String payload)
	{
		boolean isValid = super.isOkToPublishDeviceState(topic,payload);
		if(!isValid)
			return false;
		if(lastDeviceStatePublishTime != null)
		{
			// Integer division truncates to whole seconds; with a limit of 10 and a last publish
			// 4.9 s ago, interval is 4 and the thread sleeps 6000 ms.
			long interval = (BAbsTime.now().getMillis() - lastDeviceStatePublishTime.getMillis())/1000;
			if( interval < UDMIConstants.STATE_INTERVAL)
			{
				try{
					Thread.sleep((UDMIConstants.STATE_INTERVAL - interval)*1000);
				}
				catch(Exception ex)
				{
					// On interruption the interrupt flag is restored and the check continues
					// without the full wait.
					Thread.currentThread().interrupt();
					ex.printStackTrace();
				}
			}

		}


		// An empty payload, such as the "" returned by getDeviceStatePayload on timeout or when
		// the schema is missing, stops the publish here.
		if (topic.equalsIgnoreCase(""))
		{
			logger.info("Device State can not be sent because the topic is empty. ");
			return false;
		}
		if (payload.equalsIgnoreCase(""))
		{
			logger.info("Device State can not be sent because the payload is empty. ");
			return false;
		}

		return true;
	}

	// Regenerates the main device-state schema and polls every 500 ms until its lastUpdated moves
	// past the earlier value, giving up after GatewayConstants.SCHEMA_TIMEOUT_MINS. It then parses
	// the output and overwrites system.operational and the system.status message and timestamp
	// from the device's live status, and adds a status object to each matching point. Any failure
	// before the JSON patch returns "".
	@Override
	public String getDeviceStatePayload()
	{

		BJsonSchema schema = (BJsonSchema)((BComponent)get(DEVICE_STATE_SCHEMAS_FOLDER)).get(DEVICE_STATE_SCHEMA_NAME);
		if(schema == null)
		{

			return  "";
		}
		// The previous lastUpdated is captured before generating, so only a generation that
		// finishes after this call ends the wait.
		BAbsTime lastUpdated = schema.getLastUpdated();
		BAbsTime beforeGenerateTime = BAbsTime.now();
		schema.doGenerateJson(null);
		boolean isUpdated = false;
		try
		{
			while(!isUpdated)
			{
				// The sleep comes first, so every call waits at least 500 ms even if generation
				// finished immediately.
				Thread.sleep(500);
				if(schema.getLastUpdated().isAfter(lastUpdated))
				{
					isUpdated = true;
				}

				// The timeout is measured from just before generation, not from the last poll.
				if(BAbsTime.now().isAfter(beforeGenerateTime.add(BRelTime.makeMinutes(GatewayConstants.SCHEMA_TIMEOUT_MINS))))
				{
					logger.severe("Device State Schema is not updated even after 3 minutes. Returning empty String for Device State");
					return "";
				}
			}
		}
		catch(Exception e)
		{
			logger.severe("Error reading updated Device State. Returning empty string for Device State.");
			return "";
		}
		String strPayload  = schema.getOutput();

		if(strPayload.equalsIgnoreCase(""))
		{
			logger.severe("Device State Payload is empty.");
			return "";
		}




		JSONObject stateObj = new JSONObject(strPayload);
		JSONObject systemObj = stateObj.getJSONObject("system");

		BStatus devStatus = getDevice().getStatus();
		// Operational is true only when the device is none of down, fault, disabled or stale; an
		// ok device gives true.
		systemObj.put("operational", !(devStatus.isDown() || devStatus.isFault() || devStatus.isDisabled() || devStatus.isStale()));

		JSONObject statusObj = systemObj.getJSONObject("status");
		statusObj.put("message", devStatus.toString());
		// A faulty or down device reports its last failure time; otherwise its last ok time is
		// reported.
		if(devStatus.isFault() || devStatus.isDown())
			statusObj.put("timestamp",getDevice().getHealth().getLastFailTime().encodeToString());
		else
			statusObj.put("timestamp",getDevice().getHealth().getLastOkTime().encodeToString());

		JSONObject pointsObj = stateObj.getJSONObject("pointset").getJSONObject("points");


		// Finds every enabled GCP point marker beneath the parent device; a marker whose point is
		// not in the generated JSON is skipped.
		String baseQuery = ((BComponent)getParent()).getSlotPath().toString() + "|bql:select * from " + BGcpPointExportMarker.TYPE.getTypeSpec() + " where " + "enabled = 'true'";
		try (TableCursor<BIObject> cursor = ((BITable)BOrd.make(baseQuery).get(this)).cursor())
		{
		BUDMIPointQuery udmiPointQuery = new BUDMIPointQuery();
		while (cursor.next())
		{
			BGcpPointExportMarker pointMarker = (BGcpPointExportMarker)cursor.get();
			// The marker id is normalized by the same BUDMIPointQuery helper, so it can match the
			// keys that helper produced when the schema filled pointset.points.
			String pointName = udmiPointQuery.fixPointName(pointMarker.getId());
			if(pointsObj.has(pointName))
			{
				JSONObject point = pointsObj.getJSONObject(pointName);
				if(point != null)
				{
					// A fresh status object replaces any status on the point, carrying the point's
					// out status text, the marker's category and level, and the current time.
					JSONObject status = new JSONObject();
					status.put("message",pointMarker.getPoint().getOutStatusValue().getStatus().toString());
					status.put("category",pointMarker.getCategory());
					status.put("timestamp",BAbsTime.now().encodeToString());
					status.put("level",pointMarker.getLevel());
					point.put("status",status);
				}

			}
		}
		}



		return stateObj.toString();

	}
	// Same generate, wait and patch sequence as getDeviceStatePayload, but for a caller-supplied
	// schema such as a sub-folder schema. A missing schema, a timeout or empty output returns "",
	// while any other exception returns null.
	@Override
	public String getDeviceStatePayloadwithSchema(BRelativeJsonSchema schema)
	{
		try
		{
			if(schema == null)
			{

				return  "";
			}
			// Timing is captured before generation so the poll loop detects only the update this
			// call triggered.
			BAbsTime lastUpdated = schema.getLastUpdated();
			BAbsTime beforeGenerateTime = BAbsTime.now();
			schema.doGenerateJson(null);
			boolean isUpdated = false;
			try
			{
				while(!isUpdated)
				{
					Thread.sleep(500);
					if(schema.getLastUpdated().isAfter(lastUpdated))
					{
						isUpdated = true;
					}

					if(BAbsTime.now().isAfter(beforeGenerateTime.add(BRelTime.makeMinutes(GatewayConstants.SCHEMA_TIMEOUT_MINS))))
					{
						logger.severe("Device State Schema is not updated even after 3 minutes. Returning empty String for Device State");
						return "";
					}
				}
			}
			catch(Exception e)
			{
				logger.severe("Error reading updated Device State. Returning empty string for Device State.");
				return "";
			}
			String strPayload  = schema.getOutput();

			if(strPayload.equalsIgnoreCase(""))
			{
				logger.severe("Device State Payload is empty.");
				return "";
			}




			JSONObject stateObj = new JSONObject(strPayload);
			JSONObject systemObj = stateObj.getJSONObject("system");

			BStatus devStatus = getDevice().getStatus();
			systemObj.put("operational", !(devStatus.isDown() || devStatus.isFault() || devStatus.isDisabled() || devStatus.isStale()));

			JSONObject statusObj = systemObj.getJSONObject("status");
			statusObj.put("message", devStatus.toString());
			if(devStatus.isFault() || devStatus.isDown())
				statusObj.put("timestamp",getDevice().getHealth().getLastFailTime().encodeToString());
			else
				statusObj.put("timestamp",getDevice().getHealth().getLastOkTime().encodeToString());

			JSONObject pointsObj = stateObj.getJSONObject("pointset").getJSONObject("points");


			// The marker query still spans the whole device; only points present in this schema's
			// JSON receive a status.
			String baseQuery = ((BComponent)getParent()).getSlotPath().toString() + "|bql:select * from " + BGcpPointExportMarker.TYPE.getTypeSpec() + " where " + "enabled = 'true'";
			try (TableCursor<BIObject> cursor = ((BITable)BOrd.make(baseQuery).get(this)).cursor())
			{
			BUDMIPointQuery udmiPointQuery = new BUDMIPointQuery();
			while (cursor.next())
			{
				BGcpPointExportMarker pointMarker = (BGcpPointExportMarker)cursor.get();
				String pointName = udmiPointQuery.fixPointName(pointMarker.getId());
				if(pointsObj.has(pointName))
				{
					JSONObject point = pointsObj.getJSONObject(pointName);
					if(point != null)
					{
						JSONObject status = new JSONObject();
						status.put("message",pointMarker.getPoint().getOutStatusValue().getStatus().toString());
						status.put("category",pointMarker.getCategory());
						status.put("timestamp",BAbsTime.now().encodeToString());
						status.put("level",pointMarker.getLevel());
						point.put("status",status);
					}

				}
			}
			}



			return stateObj.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Unlike the other failure paths, an unexpected exception here yields null rather than
			// an empty string.
			return null;
		}

	}

	// Spaces telemetry publishes by at least UDMIConstants.TELEMETRY_INTERVAL seconds by sleeping
	// the calling thread, then rejects an empty topic or payload. Unlike the state check, it does
	// not consult the superclass check first.
	@Override
	public boolean isOkToPublishDeviceEvents(String topic, String payload)
	{

		if (lastDeviceEventsPublishTime != null)
		{
			// Whole seconds since the last telemetry publish; with a limit of 60 and a last
			// publish 45 s ago, the thread sleeps 15000 ms.
			long interval = (BAbsTime.now().getMillis() - lastDeviceEventsPublishTime.getMillis())/1000;
			if( interval < UDMIConstants.TELEMETRY_INTERVAL)
			{
				try{
					Thread.sleep((UDMIConstants.TELEMETRY_INTERVAL - interval)*1000);
				}
				catch(Exception ex)
				{
					// An interrupt is only printed here; the flag is not restored and the check
					// continues.
					ex.printStackTrace();
				}
			}

		}


		if (topic.equalsIgnoreCase(""))
		{
			logger.info("Point Telemetry  can not be sent because the topic is empty. ");
			return false;
		}
		if (payload.equalsIgnoreCase(""))
		{
			logger.info("Point Telemetry  can not be sent because the payload is empty. ");
			return false;
		}

		return true;
	}

	// Generates the main telemetry schema on demand and returns its output read immediately after
	// the call, without the polling used for device state. A missing schema or empty output
	// returns "".
	@Override
	public String getPointTelemetryPayload()
	{

		BJsonSchema schema = (BJsonSchema)((BComponent)get(POINT_TELEMETRY_SCHEMAS_FOLDER)).get(POINT_TELEMETRY_SCHEMA_NAME);
		if(schema == null)
		{

			return  "";
		}

		schema.doGenerateJson(null);
		String strPayload  = schema.getOutput();

		if(strPayload.equalsIgnoreCase(""))
		{
			logger.severe("Point Telemetry Payload is empty.");
			return "";
		}

		return strPayload;

	}

	// Same as getPointTelemetryPayload but for a caller-supplied schema, such as one of the
	// per-sub-folder telemetry schemas.
	@Override
	public String getPointTelemetryPayloadWithSchema(BJsonSchema schema)
	{

		if(schema == null)
		{

			return  "";
		}

		schema.doGenerateJson(null);
		String strPayload  = schema.getOutput();

		if(strPayload.equalsIgnoreCase(""))
		{
			logger.severe("Point Telemetry Payload is empty.");
			return "";
		}

		return strPayload;

	}

	// One instance is created per class load and shared by every marker; here only its UDMI
	// version is read, for the version field of each built schema.
	static final BDefaultMqttGateway gateway = new BGoogleMqttGateway();
	// Per-marker pool, null until initTelemetryTrigger runs and reset to null by stopped;
	// doPublishDeviceEvent checks for null before using it.
	ExecutorService poolOfThreadsForTelemetry = null;
	// Fixed thread count of each marker's pool, so up to 10 event publishes per device can run at
	// once.
	final int MAX_POOL_SIZE = 10;
}
