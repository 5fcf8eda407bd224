// Replacement for the JSON Toolkit's name casing rule: keys keep the case of their names.
package com.tridiumx.jsonToolkit.outbound.schema.config;

import javax.baja.sys.BEnum;

public final class BJsonSchemaNameCasing extends BEnum
{
    public static final BJsonSchemaNameCasing preserve = new BJsonSchemaNameCasing(0, "preserve");

    private BJsonSchemaNameCasing(int ordinal, String tag)
    {
        super(ordinal, tag);
    }
}
