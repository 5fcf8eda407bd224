// Replacement for the JSON Toolkit's base query: the ord whose first result a relative schema resolves against.
package com.tridiumx.jsonToolkit.outbound.schema.relative;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BBaseQuery extends BComponent
{
    public static final Property baseQuery = newProperty(0, "", null);

    public String getBaseQuery()
    {
        return getString(baseQuery);
    }

    public void setBaseQuery(String v)
    {
        setString(baseQuery, v, null);
    }
}
