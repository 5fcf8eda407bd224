// Replacement for Tridium's com.tridium.json.JSONObject, handing the work on to org.json.
package com.tridium.json;

import java.util.function.Supplier;

public class JSONObject
{
    final org.json.JSONObject json;

    public JSONObject()
    {
        this(new org.json.JSONObject());
    }

    public JSONObject(String text)
    {
        this(call(() -> new org.json.JSONObject(text)));
    }

    private JSONObject(org.json.JSONObject json)
    {
        this.json = json;
    }

    public JSONObject put(String key, Object value)
    {
        call(() -> json.put(key, unwrap(value)));
        return this;
    }

    /** Any value, as text. */
    public String getString(String key)
    {
        return call(() -> json.get(key).toString());
    }

    public int getInt(String key)
    {
        return call(() -> json.getInt(key));
    }

    /** The nested object itself: changes to it show in this one. */
    public JSONObject getJSONObject(String key)
    {
        return new JSONObject(call(() -> json.getJSONObject(key)));
    }

    public boolean has(String key)
    {
        return json.has(key);
    }

    @Override
    public String toString()
    {
        return json.toString();
    }

    static Object unwrap(Object value)
    {
        if (value instanceof JSONObject)
        {
            return ((JSONObject) value).json;
        }
        return value instanceof JSONArray ? ((JSONArray) value).array : value;
    }

    static <T> T call(Supplier<T> work)
    {
        try
        {
            return work.get();
        }
        catch (org.json.JSONException ex)
        {
            throw new JSONException(ex.getMessage());
        }
    }
}
