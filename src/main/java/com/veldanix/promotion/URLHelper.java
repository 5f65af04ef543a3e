package com.veldanix.promotion;

public class URLHelper {
    /**
     * The promotion server's address, from the system property "veldanix.promotion.server".
     */
    public static String serverURL = System.getProperty("veldanix.promotion.server", "https://localhost:8443");

    /**
     * type is "interstitial" or "square"; bundle is the app's package name.
     */
    public static String getWaterfallURL(String type, String bundle) {
        return serverURL + "/" + bundle + "/" + type + ".json";
    }
}
