/*
 * Serializes an event's native data to a JSON string with a default Gson instance.
 */
package com.veldanix.promotion;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;

public class JSONLoader {
    public String getJsonFromEvent(EventResultCallback.NativeData data) {
        return new GsonBuilder().create().toJson(data);
    }
}
