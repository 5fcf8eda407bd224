// Replacement for the JSON Toolkit's schema members: an object or property of a schema's tree, keyed by its slot name.
package com.tridiumx.jsonToolkit.outbound.schema;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaNameUtil;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaUtil;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public class BJsonSchemaMember extends BComponent
{
    public static final String OBJECT = "object";
    public static final String FIXED = "fixed";
    public static final String CURRENT_TIME = "currentTime";
    public static final String BOUND = "bound";

    public static final Property kind = newProperty(Flags.READONLY, OBJECT, null);
    /** The value of a fixed property, or the ord of a bound one. */
    public static final Property value = newProperty(0, BString.DEFAULT, null);

    public BJsonSchemaMember()
    {
    }

    public BJsonSchemaMember(String memberKind, BValue memberValue)
    {
        setString(kind, memberKind, null);
        if (memberValue != null)
        {
            set(value, memberValue, null);
        }
    }

    public BJsonSchema getSchema()
    {
        BComplex parent = getParent();
        while (!(parent instanceof BJsonSchema))
        {
            parent = parent.getParent();
        }
        return (BJsonSchema) parent;
    }

    /** Writes this member (keyed by its name inside an object); bound values resolve against the base. */
    public void appendJson(JSONWriter json, BObject base, boolean keyed)
    {
        if (keyed)
        {
            JsonSchemaNameUtil.writeKey(this, json, getName());
        }
        switch (getString(kind))
        {
            case OBJECT:
                json.object();
                for (BJsonSchemaMember child : getChildren(BJsonSchemaMember.class))
                {
                    child.appendJson(json, base, true);
                }
                json.endObject();
                break;
            case CURRENT_TIME:
                json.value(JsonSchemaUtil.toJsonType(BAbsTime.now(), getSchema().getConfig()));
                break;
            case BOUND:
                json.value(JsonSchemaUtil.toJsonType(resolve(base), getSchema().getConfig()));
                break;
            default:
                json.value(JsonSchemaUtil.toJsonType(get(value), getSchema().getConfig()));
        }
    }

    private BObject resolve(BObject base)
    {
        try
        {
            return ((BOrd) get(value)).get(base);
        }
        catch (RuntimeException ex)
        {
            Logger.getLogger("jsonToolkit").fine("Unresolved " + get(value) + ": " + ex);
            return null;
        }
    }
}
