/*
 * Fetches a list of ads for the "square" slot, downloads one entry's video in rotation, and shows
 * it in a small floating, rotated window that plays it. waterfallForSquare is set only when
 * FetchSquareAds succeeds, so it must succeed before DownloadIfNecessary can pick anything; until
 * then each download attempt reports an Error. RequestSquare wraps the download and calls back
 * once nextVideoForSquare holds a file. ShowSquare then builds a SquareView, plays that file once
 * the view's texture surface exists, and reports click and impression events through the caller's
 * callback. HideSquare, onStop and onStart take the window down and rebuild it around activity
 * restarts, reusing the last stored geometry, while the rotation position persists in
 * SharedPreferences under "WaterfallSquareIndex".
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SquareManager
{
    /**
     * Bound to the looper of the thread that constructs the manager; every result handed back to
     * callers is posted through it, so callers get results on that thread rather than on the
     * executors.
     */
    Handler mainThreadHandler = new Handler();

    //Waterfall
    ExecutorService squareVideoExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Waterfall fetches and video downloads each get their own single worker thread, so a slow
     * video download does not queue ahead of a waterfall refresh.
     */
    ExecutorService squareWaterfallExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Blocks overlapping fetches in FetchSquareAds; it is set before the task is queued and
     * cleared in each of the three handled result branches.
     */
    boolean squareWaterfallIsLoading = false;
    /**
     * Last waterfall fetched successfully; null until the first fetch succeeds, and handed to
     * WaterfallDownloader on every later fetch.
     */
    private Waterfall waterfallForSquare;
    /**
     * Mutated in place rather than replaced. The object handed to download callbacks is this same
     * instance. currentVideoForSquare gets a copy of it when a square starts playing, so later
     * downloads leave the ad that is showing as it is.
     */
    private final CustomSquare nextVideoForSquare = new CustomSquare();
    /**
     * sendEvent reads its adData, so until the first square starts playing, events carry empty ad
     * fields.
     */
    private CustomSquare currentVideoForSquare = new CustomSquare();
    /**
     * Waterfall position of the entry to download next; reloaded from preferences at each
     * DownloadIfNecessary call and saved back after each attempt, whether it succeeded or not.
     */
    int index = 0;
    /**
     * Waterfall position of the entry whose download last succeeded.
     */
    int squareDisplayedWaterfallIndex = 0;
    //Waterfall


    private SquareView _squareView = null;
    private Activity _activity;
    /**
     * Replaced with a new displayer each time a square's surface becomes available, and set to
     * null by HideSquare; start, pause and onStop act on whatever it holds at the time.
     */
    private VideoDisplayer _squareVideoDisplayer;
    private JSONLoader _JSONLoader;



    //Square position
    private float _x = 100f;
    /**
     * Geometry last passed to the full ShowSquare, in terms of the unrotated square; these
     * defaults apply only if the one-argument ShowSquare runs before any full call.
     */
    private float _y = 100f;
    private float _width = 100f;
    private float _height = 100f;
    private float _rotation = 10f;
    private float _childWidth = 100f;
    private float _childHeight = 100f;
    //Square position

    //States
    private boolean _squareIsShowing = false;
    /**
     * Written by onStop and read by onStart; it is public, so the host can also set or clear it
     * directly.
     */
    public boolean shouldShowSquareWhenActivityRestarted = false;
    //States

    public SquareManager(Activity activity)
    {
        _activity = activity;
        // Fields start null, so this check always passes and each manager builds its own loader.
        if(_JSONLoader == null)
        {
            _JSONLoader = new JSONLoader();
        }

        // A displayer exists from construction, so start, pause and onStop have a target before
        // any square is shown; ShowSquare replaces it once a surface is ready.
        _squareVideoDisplayer = new VideoDisplayer("",activity);
    }

    private void Log(String log)
    {
        android.util.Log.d("[Veldanix][NativeSDK]","[SquareManager] " + log);
    }


    /**
     * Releases the player but keeps the reference, unlike HideSquare, which also nulls it.
     */
    private void ReleaseVideoDisplayer()
    {
        if(_squareVideoDisplayer != null)
        {
            _squareVideoDisplayer.ReleaseMediaPlayer();
        }
    }

    /**
     * Stores the file only if it exists at call time; otherwise nextVideoForSquare keeps its
     * current file. RequestSquare passes the file already held by nextVideoForSquare, so on that
     * path this reassigns the same value.
     */
    private void SetSquareVideo(File videoFile) throws IOException
    {
        if(videoFile.exists())
        {
            nextVideoForSquare.file = videoFile;
        }
        else
        {
            android.util.Log.e("CP Square","Square does not exist");
        }
    }

    /**
     * Builds one event record and hands it, turned into JSON by _JSONLoader, to eventCallback;
     * with a null callback nothing is built or sent. Ad fields come from currentVideoForSquare, so
     * they describe the square that last started playing, not the one most recently downloaded.
     */
    private void sendEvent(final EventResultCallback eventCallback, EventType eventType)
    {
        // A new formatter on each call; the timestamp is UTC, to the second, with no zone
        // designator.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date());
        String name = _activity.getPackageName();
        Log("CP android sendEvent: Square");
        Log("CP android onEventResultCallback is null : " + Boolean.toString(eventCallback == null));
        if (eventCallback != null)
        {
            // Device identifier from the platform's ANDROID_ID secure setting.
            String deviceId = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String url = "", media_id = "",video_url = "",waterfall_name = "";

            if(currentVideoForSquare.adData != null)
            {
                // media_id and url both carry the app bundle.
                media_id = currentVideoForSquare.adData.getAppBundle();
                video_url = currentVideoForSquare.adData.getVideoUrl();
                url =  currentVideoForSquare.adData.getAppBundle();
                waterfall_name =  currentVideoForSquare.adData.getWaterfallName();
            }

            eventCallback.OnResult(_JSONLoader.getJsonFromEvent(new EventResultCallback.NativeData(
                    eventType.toString(),
                    deviceId,
                    name,
                    media_id,
                    video_url,
                    date,
                    url,
                    "Square", waterfall_name)
            ));

            Log("CP android sendEvent: Square");

        }
    }

    /**
     * Fetches the square waterfall on squareWaterfallExecutor and posts the result to the handler.
     * A call made while a fetch is running returns at once and never calls its callback.
     */
    public void FetchSquareAds(DownloadCallback<Waterfall> waterfallDownloadCallback)
    {
        if(squareWaterfallIsLoading)
            return;
        // Set on the caller's thread before queueing, so a second call made right away returns
        // even if the task has not started yet.
        squareWaterfallIsLoading = true;
        squareWaterfallExecutor.execute(() -> {
            String url = URLHelper.getWaterfallURL("square",_activity.getPackageName());
            // The current waterfall, which may be null, is passed along with the cache subfolder
            // for square waterfalls.
            WaterfallDownloader waterfallDownload = new WaterfallDownloader(_activity,mainThreadHandler,url,"squareWaterfall",waterfallForSquare,"/square/waterfall/",false);
            waterfallDownload.makeWaterfallRequest(result -> {
                if (result instanceof Result.Success)
                {
                    Log("downloaded waterfall square downloaded or already in cache");
                    // Stored before the callback is posted, so a DownloadIfNecessary call made
                    // from that callback sees the new list.
                    waterfallForSquare = ((Result.Success<Waterfall>) result).data;
                    squareWaterfallIsLoading = false;
                    mainThreadHandler.post(() -> waterfallDownloadCallback.onComplete(result));
                }
                if (result instanceof Result.Error)
                {
                    Log("Fail waterfall square Download Failed");
                    squareWaterfallIsLoading = false;
                    mainThreadHandler.post(() -> waterfallDownloadCallback.onComplete(result));

                }
                if(result instanceof Result.TimeOut)
                {
                    Log("TimeOut waterfall square Download failed");
                    squareWaterfallIsLoading = false;
                    mainThreadHandler.post(() -> waterfallDownloadCallback.onComplete(result));
                }
            });

            // Logged when makeWaterfallRequest returns, which may be before its result callback
            // has run.
            Log("finished executorServiceDownloadWaterfallForSquare finished");

        });
    }

    boolean isLoading = false;

    /**
     * Downloads the next waterfall entry in rotation into nextVideoForSquare and posts it to
     * videoCallback. After an error or timeout it falls back to a cached file from the same
     * downloader. A call made while a download is running returns without calling its callback.
     */
    public void DownloadIfNecessary(DownloadCallback<CustomSquare> videoCallback) {
        if(isLoading)
            return;
        // A missing or empty waterfall posts an Error right away and leaves isLoading false, so
        // the next call can try again.
        if (waterfallForSquare == null) {
            Log("waterfall does not exist");
            mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Error<>(new Exception())));
        }else {
            if (waterfallForSquare.getApps().size() == 0) {
                Log("waterfall is empty");
                mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Error<>(new Exception())));
            } else {
                final SharedPreferences pref = _activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
                // Example: a stored index of 3 with only 3 entries fails the bounds check below
                // and restarts the rotation at entry 0.
                index = pref.getInt("WaterfallSquareIndex", 0);
                if (index >= waterfallForSquare.getApps().size()) {
                    index = 0;//reset
                    Log("waterfall reset to first ad");
                }
                // Set on the caller's thread before the task is queued, matching the guard at the
                // top.
                isLoading = true;
                squareVideoExecutor.execute(() -> {
                    // Reads the shared index field when the task runs, not a value captured when
                    // the method was called.
                    final Waterfall.AdData appData = waterfallForSquare.getApps().get(index);

                    VideoDownloader videoDownload = new VideoDownloader(_activity, mainThreadHandler, appData.getVideoUrl(), appData.getAppBundle(),"/square/video/");
                    videoDownload.makeDownloadRequest(result -> {
                        if (result instanceof Result.Success) {
                            Log("square waterfall downloaded or already in cache");
                            File file = ((Result.Success<File>) result).data;
                            Log("path" + file.getPath());
                            // Example: with 4 entries and index 2, entry 2 is recorded as
                            // downloaded and 3 is saved; the call after next saves 4, which the
                            // bounds check turns back into 0.
                            squareDisplayedWaterfallIndex = index;
                            index++;
                            SharedPreferences.Editor edit = pref.edit();

                            edit.putInt("WaterfallSquareIndex", index);
                            // commit writes synchronously, so the new position is on disk before
                            // the callback is posted.
                            edit.commit();
                            isLoading = false;
                            nextVideoForSquare.file = file;
                            // Finds the matching entry by the file name "<bundle>.mp4" rather than
                            // by index; if no name matches, adData keeps the entry from an earlier
                            // download.
                            for (int i = 0; i < waterfallForSquare.getApps().size(); i++) {
                                Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                Log("CP bundle name" + file.getName());
                                if (file.getName().equals(waterfallForSquare.getApps().get(i).getAppBundle()+ ".mp4")) {
                                    Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                    nextVideoForSquare.adData = waterfallForSquare.getApps().get(i);
                                    break;
                                }
                            }
                            mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Success<>(nextVideoForSquare)));
                        }
                        if (result instanceof Result.Error) {
                            Log("square waterfall: Download Failed");
                            // The failed entry is passed over next time: the index still advances
                            // although nothing was downloaded.
                            index++;
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("WaterfallSquareIndex", index);
                            edit.commit();
                            // Falls back to whatever file this downloader finds in its cache,
                            // matched to an entry by file name as on success.
                            videoDownload.TryToRetrieveFileInCache(cacheResult -> {
                                if (cacheResult instanceof Result.Success) {
                                    File cacheFile = ((Result.Success<File>) cacheResult).data;
                                    for (int i = 0; i < waterfallForSquare.getApps().size(); i++) {
                                        Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                        Log("CP name" + cacheFile.getName());
                                        if (cacheFile.getName().equals(waterfallForSquare.getApps().get(i).getAppBundle()+ ".mp4")) {
                                            Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                            nextVideoForSquare.adData = waterfallForSquare.getApps().get(i);
                                            break;
                                        }
                                    }
                                    nextVideoForSquare.file = cacheFile;
                                    isLoading = false;
                                    Log("path " + cacheFile.getPath());
                                    mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Success<>(nextVideoForSquare)));
                                }
                                // Both the download and the cache lookup failed; the caller gets
                                // an Error with an empty exception.
                                if (cacheResult instanceof Result.Error) {
                                    isLoading = false;
                                    mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Error<>(new Exception())));
                                }
                            });
                        }
                        // Handled like an Error: move past this entry, then try the cache.
                        if(result instanceof Result.TimeOut)
                        {
                            Log("square waterfall Download timed out");
                            index++;
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("WaterfallSquareIndex", index);
                            edit.commit();
                            videoDownload.TryToRetrieveFileInCache(cacheResult -> {
                                if (cacheResult instanceof Result.Success) {
                                    File cacheFile = ((Result.Success<File>) cacheResult).data;
                                    for (int i = 0; i < waterfallForSquare.getApps().size(); i++) {
                                        Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                        Log("CP name" + cacheFile.getName());
                                        if (cacheFile.getName().equals(waterfallForSquare.getApps().get(i).getAppBundle()+ ".mp4")) {
                                            Log("CP bundle id" + waterfallForSquare.getApps().get(i).getAppBundle());
                                            nextVideoForSquare.adData = waterfallForSquare.getApps().get(i);
                                            break;
                                        }
                                    }
                                    nextVideoForSquare.file = cacheFile;
                                    isLoading = false;
                                    Log("path " + cacheFile.getPath());
                                    mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Success<>(nextVideoForSquare)));
                                }
                                if (cacheResult instanceof Result.Error) {
                                    isLoading = false;
                                    mainThreadHandler.post(() -> videoCallback.onComplete(new Result.Error<>(new Exception())));
                                }
                            });
                        }
                    });
                });
            }

        }
    }



    /**
     * Runs DownloadIfNecessary and calls onLoadCallback once nextVideoForSquare has a file. On
     * Error or TimeOut, and when DownloadIfNecessary returns early because a download is running,
     * onLoadCallback is never called.
     */
    public void RequestSquare(final SimpleCallback onLoadCallback)
    {

        DownloadIfNecessary((result) -> {
            if (result instanceof Result.Success)
            {
                Log("waterfall square downloaded or already in cache");
                try {
                    // onLoadCallback is called even when SetSquareVideo found the file missing; it
                    // is skipped only if SetSquareVideo throws.
                    SetSquareVideo(((Result.Success<CustomSquare>) result).data.file);
                    onLoadCallback.OnCallback();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (result instanceof  Result.Error)
            {
                Log("waterfall square Download Failed");
            }
            if(result instanceof Result.TimeOut)
            {

                Log("waterfall square Download failed");
            }

        });



    }

    /**
     * Ignored while a square is up, playing or not yet, or when no downloaded file exists. rotation
     * is in degrees. Example: 100×100 at 45° gives a bounding box of about 141.4×141.4. x and y
     * then move back by about 20.7, so the box stays centred on the unrotated square.
     */
    public void ShowSquare(float x,float y,float width, float height,float rotation,final EventResultCallback eventCallback)
    {

        if(_squareView != null)
        {
            Log("CP Square already showing square");
            return;
        }
        if (nextVideoForSquare.file == null)
        {
            Log("CP Square square video is null");
            return;
        }
        if(!nextVideoForSquare.file.exists())
        {

            Log("CP Square Video does not exist");
            return;
        }

        double radian = Math.toRadians(rotation);

        //Bounding box of the rotated square
        float rotatedSquareWidth = (float)Math.abs(Math.cos(radian)) * width + Math.abs((float)Math.sin(radian)) * height;
        // abs makes the box the same for θ and 180°−θ. Example: 200×100 at 30° gives width
        // 0.866·200 + 0.5·100 ≈ 223.2 and height 0.866·100 + 0.5·200 ≈ 186.6.
        float rotatedSquareHeight = (float)Math.abs(Math.cos(radian)) * height + Math.abs((float)Math.sin(radian)) * width;




        //set square positon: the square as asked for, which the one-argument ShowSquare shows again
        _x = x;
        _y = y;
        _width = width;
        _height = height;
        _rotation = rotation;
        _childWidth = width;
        _childHeight = height;

        // Moves the window origin back by half the growth. Example: y 50 with height 100 and box
        // height 186.6 becomes 50 − 43.3 = 6.7.
        x = ((x  - (rotatedSquareWidth - width)/2));
        y = ((y  - (rotatedSquareHeight - height)/2));

        // The window is sized to the bounding box, while the child size is the unrotated square,
        // which SquareView uses to centre its content.
        _squareView = new SquareView(_activity,x, y, rotatedSquareWidth, rotatedSquareHeight,rotation,width,height);

        // Creates the texture and frame children; the listeners below need the texture to exist.
        _squareView.VideoSurfaceAndImageViewSetup();
        _squareView.GetVideoView().setOnClickListener(v ->
        {
            // Any tap sends ClickSquare, even before the impression is sent.
            sendEvent(eventCallback,EventType.ClickSquare);

        });
        _squareView.GetVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Captures this square so the delayed work can tell whether HideSquare or a newer
                // ShowSquare has replaced it.
                final SquareView squareView = _squareView;

                // A fresh displayer for this file, replacing the one from the constructor or from
                // an earlier surface.
                _squareVideoDisplayer = new VideoDisplayer(nextVideoForSquare.file.getAbsolutePath(),_activity);//Set datasource

                try {
                    // If setup throws, the code still goes on to attach the surface and prepare
                    // playback.
                    _squareVideoDisplayer.SetupMediaPlayer(true);
                } catch (IOException e) {
                    Log("CP Square Video failed to setup");
                    e.printStackTrace();
                }
                _squareVideoDisplayer.SquareSetup(new Surface(surfaceTexture));
                Log("CP square Preparing video");
                _squareVideoDisplayer.PrepareAndStartMediaPlayer(mediaPlayer -> {



                    // Waits 40 ms, starts playback, then waits another 40 ms before moving the
                    // content into view, so the window does not show before frames arrive.
                    // _squareView is checked twice against this square, because HideSquare, and a
                    // new ShowSquare after it, may clear or replace it in between.
                    squareView.postDelayed(() -> {
                        // The copy is made before the checks, so it also happens when this square
                        // was hidden in the meantime.
                        currentVideoForSquare = new CustomSquare();
                        currentVideoForSquare.file = nextVideoForSquare.file;
                        currentVideoForSquare.adData = nextVideoForSquare.adData;
                        if(_squareView == squareView)
                        {
                            mediaPlayer.start();
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(_squareView == squareView)
                            {
                                // Moves the content from its off-screen start to the window's
                                // origin; an added rotation of 0 keeps the rotation set in
                                // SquareView's constructor.
                                _squareView.SetSquarePosition(0,0,0);
                                // Only now does getIsShowingSquare report the square. ShowSquare
                                // and HideSquare go by _squareView, from the window's creation on.
                                _squareIsShowing = true;
                                Log("CP square Displaying video");
                                sendEvent(eventCallback, EventType.ImpressionSquare);

                            }

                        }
                    },40);
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture. HideSquare
                // releases the player, and with it the Surface that wraps the texture, first.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });



    }

    public void ShowSquare(final EventResultCallback eventCallback)
    {
        // Re-shows with the last stored position, size and rotation.
        ShowSquare(_x,_y,_width,_height,_rotation,eventCallback);
    }

    public boolean getIsShowingSquare()
    {
        return _squareIsShowing;
    }
    /**
     * Does nothing unless a square is up, playing or not yet. Afterwards _squareVideoDisplayer is
     * null, so start and pause are no-ops until the next surface arrives.
     */
    public void HideSquare()
    {
        if(_squareView != null)
        {
            Log("CP square : mediaPlayer is released");
            if(_squareVideoDisplayer != null)
            {
                _squareVideoDisplayer.ReleaseMediaPlayer();
                _squareVideoDisplayer = null;
            }

            // Removes both child views and then the window itself.
            _squareView.HideSquare();//Destroy square

            _squareView = null;
            _squareIsShowing = false;
        }
    }



    /**
     * Later downloads, events and new SquareViews use this activity; a SquareView that is already
     * up keeps the one it was built with.
     */
    public void setActivity(Activity activity)
    {
        _activity = activity;
    }

    /**
     * Releases the player even when no square is up, such as the displayer made in the
     * constructor.
     */
    public void onStop()
    {
        ReleaseVideoDisplayer();
        // Must be read before HideSquare, which removes the square, playing or not yet.
        shouldShowSquareWhenActivityRestarted = _squareView != null;
        HideSquare();
    }


    /**
     * Re-shows with the stored geometry and a callback that only logs, so click and impression
     * events after a restart do not reach the original event callback. The flag is not cleared
     * here.
     */
    public void onStart()
    {
        if(shouldShowSquareWhenActivityRestarted)
        {
            ShowSquare(s -> Log("CP Square : square is shown"));

        }
    }

    /**
     * Resumes the current displayer; a square shown by onStart begins playing through its surface
     * callback, not through this method.
     */
    public void start()
    {
        if(_squareVideoDisplayer != null)
        {
            _squareVideoDisplayer.start();
        }
    }

    public void pause()
    {
        if(_squareVideoDisplayer != null)
        {
            _squareVideoDisplayer.pause();
        }
    }


}
