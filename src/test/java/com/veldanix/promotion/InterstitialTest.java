/*
 * Drives the interstitial flow through Unity3dHelper.ShowPromotion, covering the result codes, the
 * impression and click events, the PromotionActivity the call starts, video playback and rotation
 * through the waterfall entries. Results, events and close callbacks are collected in fields.
 * showPromotion waits for a new result, and openScreen builds the started screen from its intent.
 * Failure cases check that a missing waterfall or missing media yields FAILED with a close
 * callback and no screen. A corrupt stored index must reach errorCallback.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InterstitialTest extends PromoTestBase {
    /**
     * Result codes as plain ints, to compare with what the result callback delivers.
     */
    private static final int LOADED = PromotionResultEnum.PROMOTION_LOADED.GetValue();
    private static final int FAILED = PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue();
    private final List<Integer> results = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Incremented by ShowPromotion's close callback.
     */
    private int closed;
    /**
     * Kept so a test can take the screen through pause and stop after closing it.
     */
    private ActivityController<PromotionActivity> screenController;

    private void showPromotion() {
        int before = results.size();
        Unity3dHelper.ShowPromotion(results::add, () -> closed++, events::add);
        // Waits for a result beyond those already collected, so repeated calls in one test each
        // wait for their own.
        waitFor(() -> results.size() > before);
    }

    /** Opens the screen that ShowPromotion started. */
    private PromotionActivity openScreen() {
        // getNextStartedActivity removes the intent it returns, so each call sees only the next
        // screen started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), started.getComponent().getClassName());
        screenController = Robolectric.buildActivity(PromotionActivity.class, started).setup();
        return screenController.get();
    }

    @Test
    public void showsTheEntriesInTurnPlaysTheVideoAndReportsTheTap() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        writeMedia("game.one", "game.two");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is created, so the screen's player can be checked
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loadInitialData();
        // Sets a locale with non-Latin digits before showing, so the date checks below run under
        // it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));

        showPromotion();
        assertEquals(List.of(LOADED), results);
        EventResultCallback.EventResultData impression = CrossPromoManager.getInstance().ParseAFResult(events.get(0));
        assertEquals(EventType.ImpressionInter, impression.GetEventType());
        assertMachineDate(impression.GetDateValue());
        assertEquals("game.one", impression.GetDestinationValue());
        assertEquals(bundle, impression.GetSourceValue());
        // The image value is the video's URL on the server, for example
        // <server>/media/game.one.mp4.
        assertEquals(server.getURL() + "/media/game.one.mp4", impression.GetImageValue());
        Map<String, String> params = CrossPromoManager.getInstance().GetAFUserParams(impression);
        assertEquals("Ad game.one", params.get("af_ad"));
        assertEquals("ImpressionInter", params.get("EventType"));

        PromotionActivity screen = openScreen();
        assertTrue(screen.getIntent().getStringExtra("videoFilePath").endsWith("/interstitial/video/game.one.mp4"));
        // Each of the three images must be decoded from a file that exists.
        for (int id : new int[]{R.id.ivHeader, R.id.ivLogo, R.id.ivPlay}) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable();
            assertTrue(new File(shadowOf(image.getBitmap()).getCreatedFromPath()).isFile());
        }
        SurfaceView video = screen.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Firing surfaceCreated lets the screen set the display and start the player.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The player's source must be the same file named in the intent.
        assertEquals(DataSource.toDataSource(screen, Uri.fromFile(new File(screen.getIntent().getStringExtra("videoFilePath")))),
                players.get(0).getDataSource());

        // The tap reports the click, finishes the screen and fires the close callback once.
        video.performClick();
        EventResultCallback.EventResultData click = CrossPromoManager.getInstance().ParseAFResult(events.get(1));
        assertEquals(EventType.ClickInter, click.GetEventType());
        assertEquals("game.one", click.GetDestinationStoreId());
        assertMachineDate(click.GetDateValue());
        assertTrue(screen.isFinishing());
        assertEquals(1, closed);

        // The next call moves on to the second entry.
        showPromotion();
        assertEquals(List.of(LOADED, LOADED), results);
        assertEquals("game.two", openScreen().getIntent().getStringExtra("bundleId"));
    }

    @Test
    public void theCloseButtonAndBackCloseTheScreen() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one");
        writeMedia("game.one");
        loadInitialData();

        showPromotion();
        PromotionActivity screen = openScreen();
        screen.findViewById(R.id.closeBtn).performClick();
        assertTrue(screen.isFinishing());
        // Pausing and stopping after the close button must not fire the close callback a second
        // time.
        screenController.pause().stop();
        assertEquals(1, closed);

        showPromotion();
        screen = openScreen();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(2, closed);
        // Closing by button or back adds no event, so only one event per show is counted.
        assertEquals(2, events.size());
    }

    @Test
    public void aVideoTheServerLacksIsReplacedByACachedEntrysVideo() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        writeMedia("game.one", "game.two");
        // The second entry's video is missing on the server, so its download fails.
        new File(folder.getRoot(), "media/game.two.mp4").delete();
        loadInitialData();

        showPromotion();
        openScreen();
        // The second show falls back to game.one, whose video is already cached, and still reports
        // LOADED.
        showPromotion();

        assertEquals(List.of(LOADED, LOADED), results);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("game.one", started.getStringExtra("bundleId"));
        assertTrue(started.getStringExtra("videoFilePath").endsWith("/game.one.mp4"));
    }

    @Test
    public void aLoadWhoseTwoImagesFailReportsOnceAndLeavesTheNextLoadAlone() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one", "game.two");
        writeMedia("game.one", "game.two");
        // Two of game.one's images are missing; one failed load must report FAILED and close once,
        // not once per image.
        new File(folder.getRoot(), "media/game.one-logo.png").delete();
        new File(folder.getRoot(), "media/game.one-play.png").delete();
        loadInitialData();

        showPromotion();
        showPromotion();

        // The second show then loads game.two normally.
        assertEquals(List.of(FAILED, LOADED), results);
        assertEquals(1, closed);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("game.two", started.getStringExtra("bundleId"));
        assertTrue(started.getStringExtra("videoFilePath").endsWith("/game.two.mp4"));
        assertTrue(started.getStringExtra("logoFilePath").contains("/game.two-logo.png"));
    }

    @Test
    public void failsAndClosesWithoutAWaterfallOrItsMedia() throws Exception {
        // Four setups are each shown once: no waterfall, an empty waterfall, an entry missing its
        // logo, and an entry missing its video.
        loadInitialData();
        showPromotion();

        writeWaterfall("interstitial", "Empty");
        loadInitialData();
        showPromotion();

        writeWaterfall("interstitial", "Spring", "game.one");
        writeMedia("game.one");
        new File(folder.getRoot(), "media/game.one-logo.png").delete();
        loadInitialData();
        showPromotion();

        writeWaterfall("interstitial", "Summer", "game.two");
        writeMedia("game.two");
        new File(folder.getRoot(), "media/game.two.mp4").delete();
        loadInitialData();
        showPromotion();

        // Each show fails with a close callback, no event and no screen, and the loading flag is
        // cleared afterward.
        assertEquals(List.of(FAILED, FAILED, FAILED, FAILED), results);
        assertEquals(4, closed);
        assertTrue(events.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(CrossPromoManager.pm.isInterstitialLoading);
    }

    @Test
    public void anExceptionInShowPromotionReachesTheErrorCallbackAndIsRethrown() throws Exception {
        writeWaterfall("interstitial", "Spring", "game.one");
        loadInitialData();
        // A string stored where an int index is expected makes SharedPreferences.getInt throw
        // ClassCastException.
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putString("waterfall_index_inter_shared_preferences", "corrupt").commit();
        List<String> errors = new ArrayList<>();
        // The message must reach errorCallback while the exception still reaches the caller. The
        // finally block resets the callback so other tests are unaffected.
        Unity3dHelper.errorCallback = errors::add;
        try {
            Unity3dHelper.ShowPromotion(results::add, () -> closed++, events::add);
            fail();
        } catch (ClassCastException e) {
            assertTrue(errors.get(0).contains(e.getMessage()));
        } finally {
            Unity3dHelper.errorCallback = null;
        }
    }
}
