// Replacement for the JSON Toolkit's query result writer: writes a bound query's rows.
package com.tridiumx.jsonToolkit.outbound.schema.query.style;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchemaMember;
import com.tridiumx.jsonToolkit.outbound.schema.query.BJsonSchemaBoundQueryResult;
import com.tridiumx.jsonToolkit.outbound.schema.query.QueryResultHolder;

import javax.baja.sys.BComponent;

public abstract class BQueryResultWriter extends BComponent
{
    public abstract void appendJson(JSONWriter json, QueryResultHolder result);

    public BJsonSchemaBoundQueryResult getBoundQueryResult()
    {
        return (BJsonSchemaBoundQueryResult) getParent();
    }

    public BJsonSchema getSchema()
    {
        return getBoundQueryResult().getSchema();
    }

    /** Writes the members added under this writer. */
    protected void processChildJsonMembers(JSONWriter json, boolean keyed)
    {
        for (BJsonSchemaMember member : getChildren(BJsonSchemaMember.class))
        {
            member.appendJson(json, null, keyed);
        }
    }
}
