package com.garmetec.mqttGateway;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Single enabled flag, default true.
 */
@NiagaraProperty(name="enabled", type="boolean", defaultValue="true")
public class BDefaultPointExportMarker extends BComponent implements BIMixIn
{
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

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDefaultPointExportMarker.class);

    //endregion Type

    //endregion Generated Code
    
    public String getId()
    {
        // Returns the parent's raw slot name, not unescaped, unlike the device marker's id. It
        // fails when the marker has no parent.
        return this.getParent().getName();
    }

    public boolean isParentLegal(BComponent parent)
    {
        // Markers may only sit under a BControlPoint. getPoint() relies on this for its cast.
        return parent instanceof BControlPoint;
    }
        
    public BControlPoint getPoint()
    {
        return (BControlPoint)this.getParent();
    }

    public String getDisplayNameInParent(Context cx)
    {
        return TYPE.getDisplayName(cx);
    }
    
    
}
