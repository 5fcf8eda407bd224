// Replacement for the JSON Toolkit's schema: generates JSON from its member tree into output.
package com.tridiumx.jsonToolkit.outbound.schema;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaConfig;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaUpdateStrategy;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public class BJsonSchema extends BComponent
{
    public static final Property enabled = newProperty(0, true, null);
    public static final Property output = newProperty(Flags.READONLY, "", null);
    public static final Property lastUpdated = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
    public static final Property updateStrategy = newProperty(0, BJsonSchemaUpdateStrategy.onDemandOnly, null);
    public static final Property config = newProperty(0, new BJsonSchemaConfig(), null);
    public static final Property queries = newProperty(0, new BComponent(), null);

    public boolean getEnabled()
    {
        return getBoolean(enabled);
    }

    public void setEnabled(boolean v)
    {
        setBoolean(enabled, v, null);
    }

    public String getOutput()
    {
        return getString(output);
    }

    public void setOutput(String v)
    {
        setString(output, v, null);
    }

    public BAbsTime getLastUpdated()
    {
        return (BAbsTime) get(lastUpdated);
    }

    public void setUpdateStrategy(BJsonSchemaUpdateStrategy v)
    {
        set(updateStrategy, v, null);
    }

    public BJsonSchemaConfig getConfig()
    {
        return (BJsonSchemaConfig) get(config);
    }

    public BComponent getQueries()
    {
        return (BComponent) get(queries);
    }

    /** Writes the member tree to output; lastUpdated moves strictly forward. */
    public synchronized void doGenerateJson(Context cx)
    {
        JSONWriter json = new JSONWriter();
        BObject base = getBase();
        for (BJsonSchemaMember member : getChildren(BJsonSchemaMember.class))
        {
            member.appendJson(json, base, false);
        }
        setOutput(json.toString());
        set(lastUpdated, BAbsTime.make(Math.max(Clock.millis(), getLastUpdated().getMillis() + 1)), null);
    }

    /** What bound properties resolve against: nothing, for a schema that is not relative. */
    protected BObject getBase()
    {
        return null;
    }
}
