// Replacement for the JSON Toolkit's bound query result: runs a schema query and lets its writer write the rows.
package com.tridiumx.jsonToolkit.outbound.schema.query;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchemaMember;
import com.tridiumx.jsonToolkit.outbound.schema.query.style.BQueryResultWriter;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;

public class BJsonSchemaBoundQueryResult extends BJsonSchemaMember
{
    public static final Property query = newProperty(0, "", null);

    public BJsonSchemaBoundQueryResult()
    {
    }

    public BJsonSchemaBoundQueryResult(String queryName, BQueryResultWriter writer)
    {
        setString(query, queryName, null);
        add("writer", writer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void appendJson(JSONWriter json, BObject base, boolean keyed)
    {
        if (keyed)
        {
            JsonSchemaNameUtil.writeKey(this, json, getName());
        }
        BJsonSchemaQuery schemaQuery = (BJsonSchemaQuery) getSchema().getQueries().get(getString(query));
        List<Map<String, BObject>> rows = new ArrayList<>();
        TableCursor<?> cursor = ((BITable<?>) BOrd.make(schemaQuery.getQueryOrd()).get(base)).cursor();
        while (cursor.next())
        {
            rows.add((Map<String, BObject>) cursor.get());
        }
        getChildren(BQueryResultWriter.class)[0].appendJson(json, new QueryResultHolder(rows));
    }
}
