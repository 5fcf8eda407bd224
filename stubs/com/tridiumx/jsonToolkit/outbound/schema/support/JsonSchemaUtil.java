// Replacement for the JSON Toolkit's schema utility: turns a Baja value into a JSON value.
package com.tridiumx.jsonToolkit.outbound.schema.support;

import com.tridiumx.jsonToolkit.outbound.schema.config.BJsonSchemaConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;

public final class JsonSchemaUtil
{
    private JsonSchemaUtil()
    {
    }

    /** Booleans and numbers as such, times in the schema's date format, anything else as its text. */
    public static Object toJsonType(BObject value, BJsonSchemaConfig config)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof BBoolean)
        {
            return ((BBoolean) value).getBoolean();
        }
        if (value instanceof BDouble)
        {
            return ((BDouble) value).getDouble();
        }
        if (value instanceof BInteger)
        {
            return ((BInteger) value).getInt();
        }
        if (value instanceof BAbsTime)
        {
            return new SimpleDateFormat(config.getDateFormatPattern()).format(new Date(((BAbsTime) value).getMillis()));
        }
        return value.toString();
    }
}
