package com.garmetec.mqttGateway;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * folderLevel is hidden and read-only to users and defaults to true. The device marker creates one
 * of these folders as its deviceStateSchemasFolder.
 */
@NiagaraType
@NiagaraProperty
(
    name = "folderLevel", 
    type = "boolean", 
    defaultValue = "true", 
    flags = Flags.READONLY | Flags.HIDDEN

)
public class BDeviceStateSchemasFolder extends BComponent

{

    //<editor-fold defaultstate="collapsed" desc="Generated Code">

    //region Property "folderLevel"

    /**
     * Slot for the {@code folderLevel} property.
     * @see #getFolderLevel
     * @see #setFolderLevel
     */
    public static final Property folderLevel = newProperty(Flags.READONLY | Flags.HIDDEN, true, null);

    /**
     * Get the {@code folderLevel} property.
     * @see #folderLevel
     */
    public boolean getFolderLevel() { return getBoolean(folderLevel); }

    /**
     * Set the {@code folderLevel} property.
     * @see #folderLevel
     */
    public void setFolderLevel(boolean v) { setBoolean(folderLevel, v, null); }

    //endregion Property "folderLevel"

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDeviceStateSchemasFolder.class);

    //endregion Type

    //endregion Generated Code

    
    
}
