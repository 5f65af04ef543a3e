/*
 * Checks that display counts raised through one Waterfall are saved in the app's promotion
 * preferences. Another Waterfall, parsed from the same JSON, reads them back after
 * synchronizeWithPreferences.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /**
     * Two apps in the waterfall inter; the second has no appBundle.
     */
    private static final String JSON = "{\"id\":\"inter\",\"apps\":[{\"id\":\"1\",\"appBundle\":\"game.one\"},{\"id\":\"2\"}]}";

    @Test
    public void displayCountsAreKeptInPreferencesAndReadBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Waterfall waterfall = new WaterfallParser(JSON).parseJson();
        waterfall.synchronizeWithPreferences(activity);
        waterfall.increaseDisplayCount(activity, waterfall.getApps().get(1));
        waterfall.increaseDisplayCount(activity, waterfall.getApps().get(1));

        // A fresh parse starts without counts, so the values asserted below can only come from
        // preferences.
        Waterfall again = new WaterfallParser(JSON).parseJson();
        again.synchronizeWithPreferences(activity);
        assertEquals(0, again.getApps().get(0).getDisplayCount());
        assertEquals(2, again.getApps().get(1).getDisplayCount());
        // The key joins the waterfall id and the app id, here inter and 2, in preferences named
        // after the package plus .promotion.
        assertEquals(2, activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getInt("inter-2-displayCount", 0));
    }
}
