/*
 * Checks that loading initial data fetches both waterfalls, caches them and sends the device
 * headers. It also covers tracking the app-open flag, the ETag round trip, falling back to the
 * cache with the server stopped, and resetting the rotation index when the waterfall changes. Each
 * test stages server content through PromoTestBase and calls loadInitialData to run the load.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.sun.net.httpserver.Headers;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class InitializeTest extends PromoTestBase {

    /**
     * For example, "square" maps to <cacheDir>/square/waterfall/squareWaterfall.json.
     */
    private File cached(String type) {
        return new File(activity.getCacheDir(), type + "/waterfall/" + type + "Waterfall.json");
    }

    @Test
    public void fetchesParsesAndCachesBothWaterfallsWithTheDeviceHeaders() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        writeWaterfall("square", "Corner", "game.three");
        server.setAppOpen(bundle, true);

        loadInitialData();

        assertTrue(cached("interstitial").isFile());
        assertTrue(cached("square").isFile());
        // Parsing the cached text back proves the file holds the full waterfall, with both
        // entries.
        Waterfall inter = new WaterfallParser(new String(Files.readAllBytes(cached("interstitial").toPath()))).parseJson();
        assertEquals(2, inter.getApps().size());
        // The headers the server recorded for the interstitial waterfall request.
        Headers headers = server.lastRequests.get("/" + bundle + "/interstitial.json");
        assertEquals("1.0.0", headers.getFirst("X-SDK-Version"));
        assertEquals(bundle, headers.getFirst("X-Bundle-Id"));
        assertEquals(Build.MODEL, headers.getFirst("X-Device-Version"));
        assertEquals(Build.VERSION.RELEASE, headers.getFirst("X-OS-Version"));
        assertNotNull(headers.getFirst("X-Country"));
        assertNotNull(headers.getFirst("Accept-Langage"));
        assertNotNull(server.lastRequests.get("/" + bundle + "/square.json"));
        assertTrue(Unity3dHelper.HasAppOpenAdvertisement());
    }

    @Test
    public void appOpenFlagFollowsTheLastResponse() throws Exception {
        // Clearing the manager makes the first assertion cover the case of no manager at all.
        CrossPromoManager.pm = null;
        assertFalse(Unity3dHelper.HasAppOpenAdvertisement());

        writeWaterfall("interstitial", "Spring", "game.one");
        server.setAppOpen(bundle, true);
        loadInitialData();
        assertTrue(Unity3dHelper.HasAppOpenAdvertisement());

        // The flag follows the latest response, so turning it off on the server clears it after
        // the next load.
        server.setAppOpen(bundle, false);
        loadInitialData();
        assertFalse(Unity3dHelper.HasAppOpenAdvertisement());
    }

    @Test
    public void aSecondFetchSendsTheETagAndReusesTheCacheOn304() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one");
        loadInitialData();
        // Timestamp before the second load, so the test can show that a 304 leaves the cached file
        // untouched.
        long written = cached("interstitial").lastModified();

        loadInitialData();

        String sent = server.lastRequests.get("/" + bundle + "/interstitial.json").getFirst("ETag");
        assertNotNull(sent);
        // The ETag sent must be the one stored in the bundle's promotion preferences under
        // LastServerEtag-interstitialWaterfall.
        assertEquals(activity.getSharedPreferences(bundle + ".promotion", Context.MODE_PRIVATE)
                .getString("LastServerEtag-interstitialWaterfall", null), sent);
        assertEquals(written, cached("interstitial").lastModified());
    }

    @Test
    public void withTheServerStoppedTheCachedWaterfallIsUsed() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        loadInitialData();
        // With the server down, the next load must still finish, from the cache.
        server.stop();

        loadInitialData();
        // A downloader built by hand so the cache can be read directly; the cached file's parent
        // is the folder it reads from.
        WaterfallDownloader downloader = new WaterfallDownloader(activity, new Handler(), URLHelper.getWaterfallURL("interstitial", bundle),
                "interstitialWaterfall", null, "/interstitial/waterfall/", true);
        Result<Waterfall> result = downloader.makeSynchronousDownloadWaterfallRequest(cached("interstitial").getParent(), "interstitialWaterfall");
        assertEquals(2, ((Result.Success<Waterfall>) result).data.getApps().size());

        // Without the cached file the read returns Error, and a further load must still complete.
        cached("interstitial").delete();
        assertTrue(downloader.makeSynchronousDownloadWaterfallRequest(cached("interstitial").getParent(), "interstitialWaterfall") instanceof Result.Error);
        loadInitialData();
    }

    @Test
    public void aChangedWaterfallRestartsTheInterstitialRotation() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        loadInitialData();
        // Pretends the rotation has already moved to the second entry.
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putInt("waterfall_index_inter_shared_preferences", 1).commit();

        // An unchanged waterfall keeps the index at 1, while a changed one resets it to 0.
        loadInitialData();
        assertEquals(1, activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", -1));

        writeWaterfall("interstitial", "Summer", "game.two", "game.three");
        loadInitialData();
        assertEquals(0, activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", -1));
    }
}
