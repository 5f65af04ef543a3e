package com.veldanix.promotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;
import com.veldanix.promotion.server.PromotionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Unity's part: an activity as UnityPlayer.currentActivity, and the promotion server stand-in on
 * a folder of waterfalls and media.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PromoTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected PromotionServer server;
    protected Activity activity;
    protected String bundle;
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() throws Exception {
        server = new PromotionServer(folder.getRoot(), 0);
        URLHelper.serverURL = server.getURL();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        bundle = activity.getPackageName();
        // The device's decoder: every file decodes as a one-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
        Locale.setDefault(locale);
    }

    /** The event's date, in the fixed machine form with ASCII digits whatever the device's locale. */
    protected static void assertMachineDate(String date) {
        assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
    }

    /** Writes this app's waterfall of the type, one ad per game, each with its media at /media/. */
    protected void writeWaterfall(String type, String name, String... games) throws Exception {
        StringBuilder apps = new StringBuilder();
        for (String game : games) {
            String media = server.getURL() + "/media/" + game;
            apps.append(apps.length() == 0 ? "" : ",").append(String.format(
                    "{\"id\":\"%1$s\",\"adName\":\"Ad %1$s\",\"appBundle\":\"%1$s\",\"videoUrl\":\"%2$s.mp4\","
                            + "\"headerImageUrl\":\"%2$s-header.png\",\"logoImageUrl\":\"%2$s-logo.png\",\"playImageUrl\":\"%2$s-play.png\"}",
                    game, media));
        }
        write(bundle + "/" + type + ".json", String.format("{\"id\":\"%s\",\"name\":\"%s\",\"apps\":[%s]}", type, name, apps).getBytes());
    }

    /** Writes the video and the three images of each game. */
    protected void writeMedia(String... games) throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/square_base.png").toPath());
        for (String game : games) {
            write("media/" + game + ".mp4", ("video of " + game).getBytes());
            for (String image : new String[]{"-header.png", "-logo.png", "-play.png"}) {
                write("media/" + game + image, png);
            }
        }
    }

    protected File write(String path, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Runs the main looper until the condition holds, while the downloads run on their threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** LoadInitialData as Unity calls it, until its callback fires and the square fetch is done. */
    protected void loadInitialData() {
        boolean[] done = {false};
        Unity3dHelper.LoadInitialData(() -> done[0] = true);
        waitFor(() -> done[0] && !CrossPromoManager.sm.squareWaterfallIsLoading);
    }
}
