/*
 * Drives the Unity-facing calls in a fixed order, and each step waits on how many lines have been
 * printed. The count goes from one after LoadInitialData to eight after the square's event. Every
 * callback adds exactly one line, so reordering the calls or adding a print shifts every waitFor
 * target after it. The interstitial screen and the square never get surfaces by themselves here,
 * so the run fires their surface callbacks by hand.
 */
package com.veldanix.promotion.example;

import static com.veldanix.promotion.PromoTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.R;
import com.veldanix.promotion.SquareView;
import com.veldanix.promotion.URLHelper;
import com.veldanix.promotion.Unity3d.Unity3dHelper;
import com.veldanix.promotion.server.PromotionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Unity's part, under Robolectric: an activity as UnityPlayer.currentActivity, the promotion
 * server stand-in on the folder named by -Dexample.folder (default example/server) at the port of
 * -Dexample.port (default 8443), then Unity3dHelper's calls, printing each callback and event.
 * Where Android draws or decodes nothing here, it plays the renderer's and the decoder's part.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Every printed line in order. The waitFor conditions count its size, so it doubles as the
     * progress marker for the whole run.
     */
    private final List<String> printed = new ArrayList<>();

    private void print(String line) {
        System.out.println("[Unity] " + line);
        printed.add(line);
    }

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("example.folder", "example/server"));
        // The server is given the folder and port before any URL is read, since serverURL comes
        // from it on the next line.
        PromotionServer server = new PromotionServer(folder, Integer.getInteger("example.port", 8443));
        URLHelper.serverURL = server.getURL();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity3dHelper looks up the activity through this static, so it must be set before the
        // first helper call.
        UnityPlayer.currentActivity = activity;
        server.setAppOpen(activity.getPackageName(), true);
        // Gives every media source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare the downloaded videos.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Unity3dHelper.LoadInitialData(() -> print("LoadInitialData: done"));
        // One line: the load callback.
        waitFor(() -> printed.size() == 1);
        print("HasAppOpenAdvertisement: " + Unity3dHelper.HasAppOpenAdvertisement());

        Unity3dHelper.ShowPromotion(result -> print("ShowPromotion: " + result),
                () -> print("ShowPromotion: closed"), json -> print("event: " + json));
        // Two more lines arrive after the first two: the integer result and one event.
        waitFor(() -> printed.size() == 4);
        // ShowPromotion only records a start intent, so the screen is built here from that intent.
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Firing surfaceCreated is what lets the screen hand the holder to its player.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(() -> true); // one turn of the main looper: the player prepares and starts
        // The tap adds an event and the close line, making six before FetchSquare's line brings it
        // to seven.
        screen.findViewById(R.id.surfaceView).performClick();

        Unity3dHelper.FetchSquare(() -> print("FetchSquare: loaded"));
        waitFor(() -> printed.size() == 7);
        Unity3dHelper.ShowSquare(300, 300, 200, 200, false, 10, json -> print("event: " + json));
        // The square sits in the window manager rather than in the activity's layout, so it is
        // found among the shadow's views.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof SquareView) {
                ((SquareView) view).GetVideoView().getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 200);
            }
        }
        // Eight lines: the square's event.
        waitFor(() -> printed.size() == 8);
        Unity3dHelper.RemoveSquare();
        print("RemoveSquare: done");
        // Stops the server so the port is free for the next run.
        server.stop();
    }
}
