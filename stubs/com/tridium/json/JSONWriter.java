// Replacement for Tridium's com.tridium.json.JSONWriter, handing the work on to org.json's writer.
package com.tridium.json;

public class JSONWriter
{
    private final StringBuilder out = new StringBuilder();
    private final org.json.JSONWriter writer = new org.json.JSONWriter(out);

    public JSONWriter object()
    {
        JSONObject.call(writer::object);
        return this;
    }

    public JSONWriter endObject()
    {
        JSONObject.call(writer::endObject);
        return this;
    }

    public JSONWriter key(String key)
    {
        JSONObject.call(() -> writer.key(key));
        return this;
    }

    public JSONWriter value(Object value)
    {
        JSONObject.call(() -> writer.value(JSONObject.unwrap(value)));
        return this;
    }

    /** The JSON written so far. */
    @Override
    public String toString()
    {
        return out.toString();
    }
}
