/*
 * Gathers device, OS, app and locale details and packs them into a map of request headers whose
 * keys match the HeaderName constants.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Public API to query device information.
 */
public class DeviceInformation {

    private Context context;

    public DeviceInformation(Context ctx){
        this.context = ctx;

    }

    /**
     * Turns the default locale's toString form into a hyphenated tag, e.g. en_US becomes "en-US";
     * returns null only if no default locale comes back.
     */
    public String getAcceptLangage() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return null;
        }
        return locale.toString()
            .replace("_", "-");
    }

    public String getBundleId(){

        return this.context.getPackageName();
    }

    public String getCountry()
    {

        // Reads the country from the resources' configuration, which can differ from the default
        // Locale used for the language header.
        return this.context.getResources().getConfiguration().locale.getCountry();
    }

    public String getDeviceVersion(){
        return Build.MODEL;
    }

    public Map<String, String> getHeaders() {
        final String language = this.getAcceptLangage();

        // The double-brace initializer builds an anonymous HashMap subclass; the language entry is
        // added only when non-null, while the other values go in as returned.
        return new HashMap<String, String>() {
            {
                put("X-Device-Version", getDeviceVersion());
                put("X-OS-Version", getOSVersion());
                put("X-SDK-Version", getSDKVersion());
                put("X-Bundle-Id", getBundleId());
                put("X-Country", getCountry());

                if (language != null) {
                    put("Accept-Langage", language);

                }
            }
        };
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion()
    {
    // Reads the framework_version string resource of this package's R.
    return this.context.getResources().getString(R.string.framework_version);
    }

    public final class HeaderName {
        public final static String acceptLanguage = "Accept-Langage";
        public final static String bundleId = "X-Bundle-Id";
        public final static String country = "X-Country";
        public final static String deviceVersion = "X-Device-Version";
        public final static String osVersion = "X-OS-Version";
        public final static String sdkVersion = "X-SDK-Version";
        /**
         * Not used by getHeaders.
         */
        public final static String appOpenAdvertisement = "X-AppOpen-Enabled";
    }

}
