/*
 * Drives the square promotion as Unity would. A waterfall and its media are written into the
 * served folder. LoadInitialData and FetchSquare download them into the cache, and ShowSquare adds
 * a SquareView to the activity's window; its video starts only once the texture is available. Each
 * test checks what reaches the window manager, the states of the media players Robolectric
 * creates, and the event strings handed to the callback, which are parsed back with ParseAFResult.
 * A fetch must come before a show, since only a fetched video is shown.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SquareTest extends PromoTestBase {
    /**
     * Event strings from the ShowSquare callback, in order: an impression once the video plays,
     * then a click on a tap.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Count of FetchSquare callbacks. It stays at 0 when a fetch finds no waterfall or no video,
     * as the last test checks.
     */
    private int loaded;

    @Before
    public void recordPlayers() {
        // Every MediaPlayer created from here on is recorded, so players.get(0) is the first
        // square's player, whose state the tests read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void fetchSquare() {
        // Waits for a callback beyond those counted so far, so a second fetch is not satisfied by
        // the first one's count.
        int before = loaded;
        Unity3dHelper.FetchSquare(() -> loaded++);
        waitFor(() -> loaded > before);
    }

    private List<SquareView> squares() {
        List<SquareView> squares = new ArrayList<>();
        // Squares are found among the views added to the activity's window manager, which
        // Robolectric's shadow lists.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof SquareView) {
                squares.add((SquareView) view);
            }
        }
        return squares;
    }

    /** ShowSquare as Unity calls it; then the renderer's part: the video's texture becomes available. */
    private SquareView showSquare(float x, float y, float width, float height, float rotation) {
        Unity3dHelper.ShowSquare(x, y, width, height, false, rotation, events::add);
        SquareView square = squares().get(0);
        // Before its texture is available, the view's y is this fixed value.
        assertEquals(-99999f, square.getY(), 0f);
        // Plays the renderer's part, then waits until the manager reports the square as showing.
        square.GetVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        waitFor(() -> CrossPromoManager.sm.getIsShowingSquare());
        return square;
    }

    @Test
    public void fetchesShowsReportsTheTapAndRemovesTheSquare() throws Exception {
        writeWaterfall("square", "Corner", "game.one", "game.two");
        writeMedia("game.one", "game.two");
        loadInitialData();

        fetchSquare();
        assertTrue(new File(activity.getCacheDir(), "square/video/game.one.mp4").isFile());
        // An Arabic locale is set before the impression, so its date must still come out in ASCII
        // digits. The base class restores the locale after the test.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        SquareView square = showSquare(200, 300, 100, 100, 0);
        assertEquals(State.STARTED, players.get(0).getState());
        // The view's own x stays 0; its place on screen lives in the window's layout params, which
        // the rotation test checks.
        assertEquals(0f, square.getX(), 0f);
        assertEquals(2, square.getChildCount());
        assertTrue(square.getChildAt(1) instanceof ImageView);
        // The first event is the impression. Its destination is the waterfall's first game and its
        // af id is the waterfall's name, Corner.
        EventResultCallback.EventResultData impression = CrossPromoManager.getInstance().ParseAFResult(events.get(0));
        assertEquals(EventType.ImpressionSquare, impression.GetEventType());
        assertEquals("game.one", impression.GetDestinationValue());
        assertEquals("Corner", impression.GetAfId());
        assertMachineDate(impression.GetDateValue());

        // The next square is fetched while this one shows; the tap still reports the one shown.
        fetchSquare();
        assertTrue(new File(activity.getCacheDir(), "square/video/game.two.mp4").isFile());
        // The tap sends a click naming game.one even though game.two's video is now cached.
        square.GetVideoView().performClick();
        EventResultCallback.EventResultData click = CrossPromoManager.getInstance().ParseAFResult(events.get(1));
        assertEquals(EventType.ClickSquare, click.GetEventType());
        assertEquals("game.one", click.GetDestinationValue());

        // Removing ends the player and the window, yet the fetched square is kept: showing it
        // again through the manager adds one window.
        Unity3dHelper.RemoveSquare();
        assertEquals(State.END, players.get(0).getState());
        assertTrue(squares().isEmpty());
        CrossPromoManager.getInstance().ShowSquare(events::add);
        assertEquals(1, squares().size());
    }

    @Test
    public void theWindowIsTheRotatedBoundingBoxAroundTheCentre() throws Exception {
        writeWaterfall("square", "Corner", "game.one");
        writeMedia("game.one");
        loadInitialData();
        fetchSquare();

        // The centre is (200,300). Turning a 200x100 square by 90 gives a 100x200 box, so its
        // corner is (200-50, 300-100) = (150,200), and the view itself carries a 270 rotation.
        SquareView square = showSquare(200, 300, 200, 100, 90);
        // The activity stops and starts again: the same square is shown anew.
        CrossPromoManager.sm.onStop();
        CrossPromoManager.sm.onStart();
        assertEquals(1, squares().size());

        // Both the first view and the one added on restart must carry the same window params.
        for (SquareView shown : List.of(square, squares().get(0))) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) shown.getLayoutParams();
            assertEquals(150, params.x);
            assertEquals(200, params.y);
            assertEquals(100, params.width);
            assertEquals(200, params.height);
            assertEquals(270f, shown.getRotation(), 0f);
        }
    }

    @Test
    public void aSquareNotYetPlayingIsNotStackedAndIsRemoved() throws Exception {
        writeWaterfall("square", "Corner", "game.one");
        writeMedia("game.one");
        loadInitialData();
        fetchSquare();

        // With no texture callback this square never plays, and a second call must not add a
        // window on top of it.
        Unity3dHelper.ShowSquare(200, 300, 100, 100, false, 0, events::add);
        Unity3dHelper.ShowSquare(10, 10, 50, 50, false, 0, events::add);
        assertEquals(1, squares().size());
        Unity3dHelper.RemoveSquare();
        assertTrue(squares().isEmpty());

        Unity3dHelper.ShowSquare(200, 300, 100, 100, false, 0, events::add);
        // Stopping removes even a square not yet playing, and starting adds it back. No impression
        // is sent because none played.
        CrossPromoManager.sm.onStop();
        assertTrue(squares().isEmpty());
        CrossPromoManager.sm.onStart();
        assertEquals(1, squares().size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void fetchesLeaveNoThreadBehind() throws Exception {
        writeWaterfall("square", "Corner", "game.one", "game.two");
        writeMedia("game.one");
        loadInitialData();
        fetchSquare();
        // Counts threads with the default executor name prefix after a first fetch, as the
        // baseline for the later fetches.
        long before = poolThreads();

        // game.two is not on the server: its download fails and the cached video is taken.
        fetchSquare();
        fetchSquare();
        // Passes once the failing fetch and the repeated fetch have ended their pool threads;
        // otherwise waitFor fails the test after ten seconds.
        waitFor(() -> poolThreads() <= before);
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void theLifecyclePausesAndRestartsThePlayer() throws Exception {
        writeWaterfall("square", "Corner", "game.one");
        writeMedia("game.one");
        loadInitialData();
        fetchSquare();
        showSquare(200, 300, 100, 100, 0);
        // Needed only as the argument of onPause and onResume.
        LifecycleOwner owner = () -> null;

        CrossPromoManager.getInstance().onPause(owner);
        assertEquals(State.PAUSED, players.get(0).getState());
        CrossPromoManager.getInstance().onResume(owner);
        assertEquals(State.STARTED, players.get(0).getState());
        // onStop and onStart pause and restart the same player, the first one created.
        CrossPromoManager.getInstance().onStop();
        assertEquals(State.PAUSED, players.get(0).getState());
        CrossPromoManager.getInstance().onStart();
        assertEquals(State.STARTED, players.get(0).getState());
    }

    @Test
    public void nothingIsShownWithoutAWaterfallOrAVideoNorTwice() throws Exception {
        loadInitialData();
        // Waits on isLoading rather than on the callback, since a fetch with no waterfall never
        // calls back.
        Unity3dHelper.FetchSquare(() -> loaded++);
        waitFor(() -> !CrossPromoManager.sm.isLoading);
        Unity3dHelper.ShowSquare(200, 300, 100, 100, false, 0, events::add);

        // A waterfall whose media is not on the server: the video download fails, so this fetch
        // also gives no callback.
        writeWaterfall("square", "Corner", "game.one");
        loadInitialData();
        Unity3dHelper.FetchSquare(() -> loaded++);
        waitFor(() -> !CrossPromoManager.sm.isLoading);
        Unity3dHelper.ShowSquare(200, 300, 100, 100, false, 0, events::add);
        assertEquals(0, loaded);
        assertTrue(squares().isEmpty());
        assertTrue(events.isEmpty());

        writeMedia("game.one");
        fetchSquare();
        showSquare(200, 300, 100, 100, 0);
        // A second ShowSquare while one is playing adds no window and no event, so the only event
        // is the first impression.
        Unity3dHelper.ShowSquare(10, 10, 50, 50, false, 0, events::add);
        assertEquals(1, squares().size());
        assertEquals(1, events.size());
    }
}
