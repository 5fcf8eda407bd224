package com.garmetec.mqttGateway.gcp;

import com.garmetec.mqttGateway.BDefaultPointExportMarker;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This BDefaultPointExportMarker extension is specific to GCP.
 */
@NiagaraProperties
({
    // Defaults are source "fix", category "device.config.validate" and level 800. The enabled flag
    // and the rule that the parent must be a control point come from BDefaultPointExportMarker.
    // The AgentOn annotation below registers this type as an agent on control:ControlPoint, so it
    // is offered for control points. Each point carries its own editable copy of these three
    // values.
    @NiagaraProperty(name = "source", type = "String", defaultValue = "fix"),
    @NiagaraProperty
    (
        name = "category",
        type = "String", 
        defaultValue = "\"device.config.validate\""
    ),
    @NiagaraProperty(name = "level", type = "int", defaultValue = "800")
})
@NiagaraType(agent=@AgentOn(types = "control:ControlPoint"))
public class BGcpPointExportMarker extends BDefaultPointExportMarker
{
    //<editor-fold defaultstate="collapsed" desc="Generated Code">

    //region Property "source"

    /**
     * Slot for the {@code source} property.
     * @see #getSource
     * @see #setSource
     */
    public static final Property source = newProperty(0, "fix", null);

    /**
     * Get the {@code source} property.
     * @see #source
     */
    public String getSource() { return getString(source); }

    /**
     * Set the {@code source} property.
     * @see #source
     */
    public void setSource(String v) { setString(source, v, null); }

    //endregion Property "source"

    //region Property "category"

    /**
     * Slot for the {@code category} property.
     * @see #getCategory
     * @see #setCategory
     */
    public static final Property category = newProperty(0, "device.config.validate", null);

    /**
     * Get the {@code category} property.
     * @see #category
     */
    public String getCategory() { return getString(category); }

    /**
     * Set the {@code category} property.
     * @see #category
     */
    public void setCategory(String v) { setString(category, v, null); }

    //endregion Property "category"

    //region Property "level"

    /**
     * Slot for the {@code level} property.
     * @see #getLevel
     * @see #setLevel
     */
    public static final Property level = newProperty(0, 800, null);

    /**
     * Get the {@code level} property.
     * @see #level
     */
    public int getLevel() { return getInt(level); }

    /**
     * Set the {@code level} property.
     * @see #level
     */
    public void setLevel(int v) { setInt(level, v, null); }

    //endregion Property "level"

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BGcpPointExportMarker.class);

    //endregion Type

    //endregion Generated Code


}
