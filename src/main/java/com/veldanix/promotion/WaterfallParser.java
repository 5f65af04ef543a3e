/*
 * Turns waterfall JSON text into a Waterfall, with one AdData per element of the apps array.
 * Parsing is lenient: a missing id becomes "default", missing string fields become null, and
 * missing numbers become zero. Invalid JSON is only logged, and the ads read before the failure
 * are kept.
 */
package com.veldanix.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a waterfall JSON: {"id", "name", "apps": [{"id", "adName", "appBundle", "imageUrl",
 * "videoUrl", "headerImageUrl", "logoImageUrl", "playImageUrl", "videoWidth", "videoHeight",
 * "displayLimit"}]}. Every ad carries the waterfall's name.
 */
public class WaterfallParser {
    private final String json;

    public WaterfallParser(String json) {
        this.json = json;
    }

    public Waterfall parseJson() {
        Waterfall waterfall = new Waterfall();
        try {
            JSONObject root = new JSONObject(json);
            waterfall.setId(root.optString("id", "default"));
            JSONArray apps = root.optJSONArray("apps");
            // A missing or non-array "apps" leaves the waterfall empty rather than failing.
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // AdData is an inner class, so each ad is created through the waterfall it belongs
                // to.
                Waterfall.AdData ad = waterfall.new AdData(app.optString("id", null), app.optString("adName", null),
                        app.optString("appBundle", null), app.optString("imageUrl", null), app.optString("videoUrl", null),
                        app.optString("headerImageUrl", null), app.optString("logoImageUrl", null),
                        app.optString("playImageUrl", null), app.optInt("videoWidth"), app.optInt("videoHeight"));
                ad.setDisplayLimit(app.optInt("displayLimit"));
                ad.setWaterfallName(root.optString("name", null));
                waterfall.addAd(ad);
            }
        } catch (JSONException e) {
            android.util.Log.e("[Veldanix][NativeSDK]", "[WaterfallParser] invalid waterfall: " + e.getMessage());
        }
        // Never null; after a JSONException it holds only the ads added before the bad element.
        return waterfall;
    }
}
