// Replacement for the JSON Toolkit's schema builder: builds a schema's queries and member tree.
package com.tridiumx.jsonToolkit.outbound.schema.support;

import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchema;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchemaMember;
import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaUpdateStrategy;
import com.tridiumx.jsonToolkit.outbound.schema.query.BJsonSchemaBoundQueryResult;
import com.tridiumx.jsonToolkit.outbound.schema.query.BJsonSchemaQuery;
import com.tridiumx.jsonToolkit.outbound.schema.query.style.BQueryResultWriter;
import com.tridiumx.jsonToolkit.outbound.schema.relative.BRelativeJsonSchema;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

public class JsonSchemaBuilder
{
    private final BJsonSchema schema;
    private BComponent current;
    private BComponent last;

    public JsonSchemaBuilder()
    {
        this(new BJsonSchema());
    }

    private JsonSchemaBuilder(BJsonSchema schema)
    {
        this.schema = schema;
        this.current = schema;
    }

    public static JsonSchemaBuilder relativeSchema()
    {
        return new JsonSchemaBuilder(new BRelativeJsonSchema());
    }

    public JsonSchemaBuilder withBaseQuery(String baseQuery, boolean firstResult)
    {
        ((BRelativeJsonSchema) schema).getBaseQuery().setBaseQuery(baseQuery);
        return this;
    }

    public JsonSchemaBuilder withQuery(String name, String queryOrd)
    {
        BJsonSchemaQuery query = new BJsonSchemaQuery();
        query.setQueryOrd(queryOrd);
        schema.getQueries().add(name, query);
        return this;
    }

    public JsonSchemaBuilder withUpdateStrategy(BJsonSchemaUpdateStrategy strategy)
    {
        schema.setUpdateStrategy(strategy);
        return this;
    }

    /** Adds the root object and steps into it. */
    public JsonSchemaBuilder withRootObject()
    {
        return withFixedObject("root").stepDown();
    }

    public JsonSchemaBuilder withFixedObject(String name)
    {
        return with(name, new BJsonSchemaMember(BJsonSchemaMember.OBJECT, null));
    }

    /** Goes into the member added last. */
    public JsonSchemaBuilder stepDown()
    {
        current = last;
        return this;
    }

    public JsonSchemaBuilder stepUp()
    {
        current = (BComponent) current.getParent();
        return this;
    }

    public JsonSchemaBuilder withFixedStringProperty(String name, String value)
    {
        return with(name, new BJsonSchemaMember(BJsonSchemaMember.FIXED, BString.make(value)));
    }

    public JsonSchemaBuilder withFixedBooleanProperty(String name, boolean value)
    {
        return with(name, new BJsonSchemaMember(BJsonSchemaMember.FIXED, BBoolean.make(value)));
    }

    public JsonSchemaBuilder withCurrentTimeProperty(String name)
    {
        return with(name, new BJsonSchemaMember(BJsonSchemaMember.CURRENT_TIME, null));
    }

    public JsonSchemaBuilder withBoundProperty(String name, BOrd ord)
    {
        return with(name, new BJsonSchemaMember(BJsonSchemaMember.BOUND, ord));
    }

    /** The rows of the named query, written by an instance of the writer type. */
    public JsonSchemaBuilder withBoundQueryResult(String name, String queryName, String writerTypeSpec)
    {
        return with(name, new BJsonSchemaBoundQueryResult(queryName, (BQueryResultWriter) Sys.getType(writerTypeSpec).getInstance()));
    }

    /** The schema being built: the same one each call. */
    public BJsonSchema build()
    {
        return schema;
    }

    private JsonSchemaBuilder with(String name, BJsonSchemaMember member)
    {
        current.add(name, member);
        last = member;
        return this;
    }
}
