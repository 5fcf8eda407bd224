// Replacement for Tridium's com.tridium.json.JSONException: a missing key or a bad value.
package com.tridium.json;

public class JSONException extends RuntimeException
{
    public JSONException(String message)
    {
        super(message);
    }
}
