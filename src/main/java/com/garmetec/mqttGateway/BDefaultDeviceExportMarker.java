package com.garmetec.mqttGateway;

import com.garmetec.mqttGateway.subscribe.BSubscribedDeviceTopics;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BRelativeJsonSchema;

import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * attached and attachedStatus are read-only runtime state. They are transient, so they are not
 * saved, and they reset on clone, so a copied marker starts detached. deviceName and both schema
 * folders also reset on clone, so a copy picks up its name from its new device.
 */
@NiagaraProperties
({
    @NiagaraProperty(name="enabled", type="boolean", defaultValue="true"),
    @NiagaraProperty
    (
        name = "attached", 
        type = "boolean",
        defaultValue = "false",
        flags = Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL
    ),
    @NiagaraProperty
    (
        name = "attachedStatus", 
        type = "String", 
        defaultValue = "",
        flags = Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL
    ),
    @NiagaraProperty
    (
        name = "subscribedTopics", 
        type = "BSubscribedDeviceTopics", 
        defaultValue = "new BSubscribedDeviceTopics()"
    ),
    @NiagaraProperty
    (
        name = "deviceName", 
        type = "String", 
        defaultValue = "",
        flags = Flags.DEFAULT_ON_CLONE
    ),
    @NiagaraProperty
    (
        name = "deviceStateSchemasFolder", 
        type = "BDeviceStateSchemasFolder", 
        defaultValue = "new BDeviceStateSchemasFolder()",
        flags = Flags.DEFAULT_ON_CLONE
    ),
    @NiagaraProperty
    (
        name = "pointTelemetrySchemasFolder", 
        type = "BPointSchemasFolder", 
        defaultValue = "new BPointSchemasFolder()",
        flags = Flags.DEFAULT_ON_CLONE
    )
})
@NiagaraAction(name = "attach")
public class BDefaultDeviceExportMarker extends BComponent implements BIMixIn
{
    public void addPointTelemetrySchema()
    {}

    // Any exception during startup is caught and logged as a warning, so started() never throws.
    // This includes a failure to reach the parent device.
    @Override
    public void started()
    {
        try
        {
            super.started();
            // The framework calls atSteadyState() itself when the station reaches steady state. A
            // marker started after that point, such as one added at runtime, would miss that call,
            // so it is made here directly.
            if (Sys.atSteadyState())
            {
                atSteadyState();                    
            }
            // An empty deviceName defaults to the parent device's slot name, unescaped. For
            // example, "AHU$201" becomes "AHU 1".
            if(this.getDeviceName().equalsIgnoreCase(""))
            {
                this.setDeviceName(SlotPath.unescape(getDevice().getName()));
            }
        }
        catch(Exception e)
        {
            logger.warning("DuplicateExportIdException " + this.getId() + "." + e.getMessage());
        }
    }
    
    public void addDeviceStateSchema()
    {}
    
    public void addDeviceStateSchemasFromSubFolders()
    {}
    
    public void addPointTelemetrySchemasFromSubFolders()
    {}

    // Called from started() when the station is already at steady state. It does nothing here.
    public void atSteadyState()
    {}

    // Changes are ignored until the component is running, so values loaded at startup do not
    // attach or detach. super.changed() is always called.
    @Override
    public void changed(Property property, Context cx)
    {
        if(isRunning())
        {
            // Enabling attaches the marker to the gateway service. Disabling detaches it only if
            // it is currently attached. Both do nothing when no gateway service is found.
            if(property.equals(enabled))
            {
                if(getEnabled())
                {
                    BDefaultMqttGateway ms = BDefaultMqttGateway.service();
                    if(ms != null)
                    {
                        ms.attach(this);            
                    }
                }
                else
                {
                    if(getAttached())
                    {
                        BDefaultMqttGateway ms = BDefaultMqttGateway.service();
                        if(ms != null)
                        {
                            ms.detach(this);
                        }                        
                    }
                }
            }
            // A name change re-attaches the marker so the gateway sees the new name. An empty name
            // is first replaced by the device's unescaped slot name.
            if(property.equals(deviceName))
            {
                if(this.getDeviceName().equalsIgnoreCase(""))
                {
                    this.setDeviceName(SlotPath.unescape(getDevice().getName()));
                }
                BDefaultMqttGateway ms = BDefaultMqttGateway.service();
                if(ms != null)
                {
                    ms.attach(this);            
                }                    
            }

        }
        super.changed(property, cx);
    }
    
    // The id comes from the device's slot name, not from deviceName, so editing deviceName does
    // not change the id. It fails if the marker has no parent or the parent is not a BDevice.
    public String getId()
    {
        return SlotPath.unescape(getDevice().getName());
    }
    
    // Handler for the attach action. It does nothing when the marker is disabled or no gateway
    // service is found.
    public void doAttach()
    {
        if(getEnabled())
        {
            BDefaultMqttGateway ms = BDefaultMqttGateway.service();
            if(ms != null)
            {
                ms.attach(this);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Generated Code">

    //region Property "enabled"

    /**
     * Slot for the {@code enabled} property.
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(0, true, null);

    /**
     * Get the {@code enabled} property.
     * @see #enabled
     */
    public boolean getEnabled() { return getBoolean(enabled); }

    /**
     * Set the {@code enabled} property.
     * @see #enabled
     */
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    //endregion Property "enabled"

    //region Property "attached"

    /**
     * Slot for the {@code attached} property.
     * @see #getAttached
     * @see #setAttached
     */
    public static final Property attached = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL, false, null);

    /**
     * Get the {@code attached} property.
     * @see #attached
     */
    public boolean getAttached() { return getBoolean(attached); }

    /**
     * Set the {@code attached} property.
     * @see #attached
     */
    public void setAttached(boolean v) { setBoolean(attached, v, null); }

    //endregion Property "attached"

    //region Property "attachedStatus"

    /**
     * Slot for the {@code attachedStatus} property.
     * @see #getAttachedStatus
     * @see #setAttachedStatus
     */
    public static final Property attachedStatus = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.DEFAULT_ON_CLONE | Flags.NON_CRITICAL, "", null);

    /**
     * Get the {@code attachedStatus} property.
     * @see #attachedStatus
     */
    public String getAttachedStatus() { return getString(attachedStatus); }

    /**
     * Set the {@code attachedStatus} property.
     * @see #attachedStatus
     */
    public void setAttachedStatus(String v) { setString(attachedStatus, v, null); }

    //endregion Property "attachedStatus"

    //region Property "subscribedTopics"

    /**
     * Slot for the {@code subscribedTopics} property.
     * @see #getSubscribedTopics
     * @see #setSubscribedTopics
     */
    public static final Property subscribedTopics = newProperty(0, new BSubscribedDeviceTopics(), null);

    /**
     * Get the {@code subscribedTopics} property.
     * @see #subscribedTopics
     */
    public BSubscribedDeviceTopics getSubscribedTopics() { return (BSubscribedDeviceTopics)get(subscribedTopics); }

    /**
     * Set the {@code subscribedTopics} property.
     * @see #subscribedTopics
     */
    public void setSubscribedTopics(BSubscribedDeviceTopics v) { set(subscribedTopics, v, null); }

    //endregion Property "subscribedTopics"

    //region Property "deviceName"

    /**
     * Slot for the {@code deviceName} property.
     * @see #getDeviceName
     * @see #setDeviceName
     */
    public static final Property deviceName = newProperty(Flags.DEFAULT_ON_CLONE, "", null);

    /**
     * Get the {@code deviceName} property.
     * @see #deviceName
     */
    public String getDeviceName() { return getString(deviceName); }

    /**
     * Set the {@code deviceName} property.
     * @see #deviceName
     */
    public void setDeviceName(String v) { setString(deviceName, v, null); }

    //endregion Property "deviceName"

    //region Property "deviceStateSchemasFolder"

    /**
     * Slot for the {@code deviceStateSchemasFolder} property.
     * @see #getDeviceStateSchemasFolder
     * @see #setDeviceStateSchemasFolder
     */
    public static final Property deviceStateSchemasFolder = newProperty(Flags.DEFAULT_ON_CLONE, new BDeviceStateSchemasFolder(), null);

    /**
     * Get the {@code deviceStateSchemasFolder} property.
     * @see #deviceStateSchemasFolder
     */
    public BDeviceStateSchemasFolder getDeviceStateSchemasFolder() { return (BDeviceStateSchemasFolder)get(deviceStateSchemasFolder); }

    /**
     * Set the {@code deviceStateSchemasFolder} property.
     * @see #deviceStateSchemasFolder
     */
    public void setDeviceStateSchemasFolder(BDeviceStateSchemasFolder v) { set(deviceStateSchemasFolder, v, null); }

    //endregion Property "deviceStateSchemasFolder"

    //region Property "pointTelemetrySchemasFolder"

    /**
     * Slot for the {@code pointTelemetrySchemasFolder} property.
     * @see #getPointTelemetrySchemasFolder
     * @see #setPointTelemetrySchemasFolder
     */
    public static final Property pointTelemetrySchemasFolder = newProperty(Flags.DEFAULT_ON_CLONE, new BPointSchemasFolder(), null);

    /**
     * Get the {@code pointTelemetrySchemasFolder} property.
     * @see #pointTelemetrySchemasFolder
     */
    public BPointSchemasFolder getPointTelemetrySchemasFolder() { return (BPointSchemasFolder)get(pointTelemetrySchemasFolder); }

    /**
     * Set the {@code pointTelemetrySchemasFolder} property.
     * @see #pointTelemetrySchemasFolder
     */
    public void setPointTelemetrySchemasFolder(BPointSchemasFolder v) { set(pointTelemetrySchemasFolder, v, null); }

    //endregion Property "pointTelemetrySchemasFolder"

    //region Action "attach"

    /**
     * Slot for the {@code attach} action.
     * @see #attach()
     */
    public static final Action attach = newAction(0, null);

    /**
     * Invoke the {@code attach} action.
     * @see #attach
     */
    public void attach() { invoke(attach, null, null); }

    //endregion Action "attach"

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDefaultDeviceExportMarker.class);

    //endregion Type

    //endregion Generated Code

    public boolean isParentLegal(BComponent parent)
    {
        // Markers may only sit under a BDevice. getDevice() relies on this for its cast.
        return parent instanceof BDevice;
    }
        
    public BDevice getDevice()
    {
        // Returns null when the marker has no parent.
        return (BDevice)getParent();
    }
        
    public String getDisplayNameInParent(Context cx)
    {
        // Shows the type's display name instead of the slot name.
        return TYPE.getDisplayName(cx);
    }
    
    public String getDeviceStatePayload()
    {
        return "";
    }

    public String getDeviceStatePayloadwithSchema(BRelativeJsonSchema sch)
    {
        return "";
    }

    // Returns false when the marker is disabled, when the device is missing or named "null" in any
    // case, when looking up the device throws, or when the marker is not attached. topic and
    // payload are not inspected.
    public boolean isOkToPublishDeviceState(String topic, String payload)
    {
        boolean isValid = true;
        if(getEnabled())
        {
            try
            {
                // getDevice() is called twice. The second call only runs when the first returned a
                // device.
                if(getDevice() == null || getDevice().getName().equalsIgnoreCase("null"))
                {
                    logger.fine("Invalid Device : " + getDeviceName());
                    isValid = false;                    
                }
            }
            catch(Exception e)
            {                        
                logger.fine("Invalid Device : " + getDeviceName());
                isValid = false;
            }
            if(!getAttached())
            {    
                isValid = false;
                logger.fine("Device is not attached : " + getDeviceName());
            }
        }
        else
        {
            logger.fine("Marker is disabled : " + getDeviceName());
            isValid = false;
        }
        return isValid;
    }
    
    public BAbsTime lastDeviceStatePublishTime = null;

    public String getPointTelemetryPayload()
    {
        return "";
    }
    
    public String getPointTelemetryPayloadWithSchema(BJsonSchema schema)
    {
        return "";
    }

    // Always returns true. topic and payload are not inspected.
    public boolean isOkToPublishDeviceEvents(String topic, String payload)
    {
        return true;
    }

    
    public BAbsTime lastDeviceEventsPublishTime = null;

    
    // Logger.getLogger returns the same logger for the same name, so every user of "mqttGateway"
    // shares its level and handlers.
    public Logger logger = Logger.getLogger("mqttGateway");

    public void addPointTelemetrySchema(BJsonSchema sch)
    {}
}
