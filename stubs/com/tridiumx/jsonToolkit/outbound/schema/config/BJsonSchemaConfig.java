// Replacement for the JSON Toolkit's schema config: date format and naming rules.
package com.tridiumx.jsonToolkit.outbound.schema.config;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public class BJsonSchemaConfig extends BStruct
{
    public static final Property dateFormatPattern = newProperty(0, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", null);
    public static final Property nameCasingRule = newProperty(0, BJsonSchemaNameCasing.preserve, null);
    public static final Property nameSpacingRule = newProperty(0, "preserve", null);
    public static final Property useEscapeCharacters = newProperty(0, false, null);

    public String getDateFormatPattern()
    {
        return getString(dateFormatPattern);
    }

    public void setDateFormatPattern(String v)
    {
        setString(dateFormatPattern, v, null);
    }

    public void setNameCasingRule(BJsonSchemaNameCasing v)
    {
        set(nameCasingRule, v, null);
    }
}
