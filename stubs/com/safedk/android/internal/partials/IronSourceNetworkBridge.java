package com.safedk.android.internal.partials;

import org.json.JSONObject;

/**
 * Stand-in for SafeDK's network bridge (an ad service): hands out a new, empty JSON object.
 */
public class IronSourceNetworkBridge {
    public static JSONObject jsonObjectInit() {
        return new JSONObject();
    }
}
