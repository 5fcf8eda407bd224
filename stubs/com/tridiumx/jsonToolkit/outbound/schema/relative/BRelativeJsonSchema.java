// Replacement for the JSON Toolkit's relative schema: bound properties resolve against its base query's result.
package com.tridiumx.jsonToolkit.outbound.schema.relative;

import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;

public class BRelativeJsonSchema extends BJsonSchema
{
    public static final Property baseQuery = newProperty(0, new BBaseQuery(), null);

    public BBaseQuery getBaseQuery()
    {
        return (BBaseQuery) get(baseQuery);
    }

    @Override
    protected BObject getBase()
    {
        TableCursor<?> cursor = ((BITable<?>) BOrd.make(getBaseQuery().getBaseQuery()).get(null)).cursor();
        return cursor.next() ? (BObject) cursor.get() : null;
    }
}
