// Replacement for the JSON Toolkit's name utility: writes a member's key (names are kept as they are).
package com.tridiumx.jsonToolkit.outbound.schema.support;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.BJsonSchemaMember;

public final class JsonSchemaNameUtil
{
    private JsonSchemaNameUtil()
    {
    }

    public static JSONWriter writeKey(BJsonSchemaMember member, JSONWriter json, String key)
    {
        return json.key(key);
    }
}
