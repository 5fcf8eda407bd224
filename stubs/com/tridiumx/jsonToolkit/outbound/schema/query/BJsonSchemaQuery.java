// Replacement for the JSON Toolkit's schema query: a named query ord of a schema.
package com.tridiumx.jsonToolkit.outbound.schema.query;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BJsonSchemaQuery extends BComponent
{
    public static final Property queryOrd = newProperty(0, "", null);

    public String getQueryOrd()
    {
        return getString(queryOrd);
    }

    public void setQueryOrd(String v)
    {
        setString(queryOrd, v, null);
    }
}
