// Replacement for the JSON Toolkit's update strategy: a schema generates when asked to.
package com.tridiumx.jsonToolkit.outbound.schema.config;

import javax.baja.sys.BEnum;

public final class BJsonSchemaUpdateStrategy extends BEnum
{
    public static final BJsonSchemaUpdateStrategy onDemandOnly = new BJsonSchemaUpdateStrategy(0, "onDemandOnly");

    private BJsonSchemaUpdateStrategy(int ordinal, String tag)
    {
        super(ordinal, tag);
    }
}
