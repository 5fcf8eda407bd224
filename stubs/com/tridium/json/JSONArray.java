// Replacement for Tridium's com.tridium.json.JSONArray, handing the work on to org.json.
package com.tridium.json;

public class JSONArray
{
    final org.json.JSONArray array = new org.json.JSONArray();

    public JSONArray put(Object value)
    {
        JSONObject.call(() -> array.put(JSONObject.unwrap(value)));
        return this;
    }

    @Override
    public String toString()
    {
        return array.toString();
    }
}
