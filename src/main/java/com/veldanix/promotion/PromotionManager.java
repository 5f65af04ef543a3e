/*
 * Loads one cross-promotion interstitial at a time and opens PromotionActivity to show it.
 * FetchInterstitialAds must succeed first: it fetches the interstitial waterfall on its own
 * single-thread executor and keeps it in interWaterfall. DownloadIfNecessaryAndDisplayVideo then
 * picks the entry at a rotation index persisted in shared preferences and starts downloads for
 * that entry's video and three images. A load counts as done when all four per-asset flags clear,
 * and ends at the first failure instead. Both outcomes advance the stored index, except after a
 * header failure, so successive loads rotate through the waterfall; results reach callers as posts
 * to resultHandler.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromotionManager {

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, and
     * every result handed to a caller's DownloadCallback is posted through it, so callers receive
     * results on that thread; building the manager on a thread without a Looper throws.
     */
    Handler resultHandler = new Handler();
    /**
     * Two single-thread executors let a waterfall fetch and an asset load each run off the calling
     * thread without queuing behind one another; tasks submitted to the same executor run in
     * order.
     */
    ExecutorService executorServiceDownloadVideo;
    ExecutorService executorServiceDownloadWaterfallForInter;
    /**
     * Set for the whole of one asset load and cleared on completion or first failure; it blocks a
     * second DownloadIfNecessaryAndDisplayVideo call and, through isCurrentLoad, makes late
     * download results be ignored.
     */
    boolean isInterstitialLoading = false;
    /**
     * Each of these four is set when a load starts and cleared only by its own asset's success
     * callback; isEverythingLoaded needs all four cleared.
     */
    boolean isVideoLoading = false;
    boolean isIVHeaderLoading = false;
    boolean isLogoLoading = false;
    boolean isPlayLoading = false;
    Activity activity;
    /**
     * The interstitial being assembled by the current load; it is replaced by a new object at each
     * load, so callbacks compare against it to recognise results from older loads.
     */
    private CustomInterstitial customInterstitial;
    private Waterfall interWaterfall;

    /**
     * waterfallPreferences holds the rotation index under WaterfallIndexSharedPreferences;
     * userPreferences, named after the host package plus ".promotion", is read by
     * HasAppOpenAdvertisement.
     */
    private SharedPreferences waterfallPreferences;
    private SharedPreferences userPreferences;

    public PromotionManager(Activity _activity) {

        executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
        executorServiceDownloadWaterfallForInter = Executors.newSingleThreadScheduledExecutor();
        this.activity = _activity;
        if (gson == null) {
            this.gson = new GsonBuilder();
        }
        waterfallPreferences = this.activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        userPreferences = this.activity.getSharedPreferences(this.activity.getPackageName()+".promotion", Context.MODE_PRIVATE);
        // startTime is set only here, so the elapsed times logged on success or failure count from
        // construction of the manager, not from the start of each load.
        startTime = System.currentTimeMillis();
    }

    private String WaterfallIndexSharedPreferences = "waterfall_index_inter_shared_preferences";
    private GsonBuilder gson;
    private long startTime;

    /**
     * Reads the callbacks from the CallbackHandler singleton; the result may be null, which
     * WhenEverythingIsLoaded checks before use.
     */
    private PromotionActivity.PromotionActivityCallbacks GetCallbacks() {
        return CallbackHandler.getInstance().callbacks;
    }

    /**
     * Serialises the impression event with Gson, passing event type ImpressionInter, the given
     * device id, the host package, the ad's bundle, its video URL, the given UTC timestamp, the
     * bundle again, "Inter" and the ad name, in that order. Needs customInterstitial.adData, which
     * is set once the video step has succeeded.
     */
    private String GetData(String _deviceId, String _currentDateandTime) {
        return gson.create().toJson(new EventResultCallback.NativeData(EventType.ImpressionInter.toString(), _deviceId, activity.getPackageName(), GetPackageName(), GetVideoUrl(), _currentDateandTime, GetPackageName(), "Inter", GetAdName()));
    }

    private String GetAdName() {
        return customInterstitial.adData.getAdName();
    }

    /**
     * Returns the device's Settings.Secure ANDROID_ID, used as the device id in the impression
     * event.
     */
    private String GetDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private String GetPackageName() {
        return customInterstitial.adData.getAppBundle();
    }

    /**
     * Formats the current time in UTC as year-month-day, a literal T, then hours, minutes and
     * seconds, with no zone suffix or milliseconds; Locale.US keeps the digits ASCII whatever the
     * device locale. A new formatter per call means no SimpleDateFormat instance, which is not
     * thread-safe, is shared.
     */
    private String GetCurrentDateAndTime() {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    private String GetVideoUrl() {
        return customInterstitial.adData.getVideoUrl();
    }

    /**
     * In-memory copy of the rotation index; it is reloaded from waterfallPreferences at the start
     * of each load and written back after each increment.
     */
    int waterfallIndex = 0;

    private int GetWaterfallIndex() {
        return waterfallIndex;
    }

    /**
     * commit() writes synchronously and blocks until the value is stored, so the advanced index is
     * persisted before the load goes on.
     */
    private void CommitSharedPreferences() {
        SharedPreferences.Editor editor = waterfallPreferences.edit();
        editor.putInt(WaterfallIndexSharedPreferences, waterfallIndex);
        editor.commit();
    }

    private String GetWaterfallName() {
        return customInterstitial.adData.getWaterfallName();
    }

    /**
     * Finishes a successful load: advances and stores the index so the next load shows the
     * following entry, logs the time, reports the impression JSON to the registered event
     * callback, opens the activity, and only then clears isInterstitialLoading. Callers post the
     * Success result after this returns, so the activity starts before the caller's callback runs.
     */
    private void WhenEverythingIsLoaded() {
        // Example: with a waterfall of 3 apps, index 2 becomes 3 and is stored; the next load
        // reads 3, finds it not below the size and wraps to 0.
        waterfallIndex++;
        CommitSharedPreferences();
        long timeTaken = System.currentTimeMillis() - startTime;
        Log("[CPTimer]CP Load Success, timer: " + timeTaken + "ms");
        PromotionActivity.PromotionActivityCallbacks callbacks = GetCallbacks();
        Log("CP android INTER");
        if (callbacks != null) {
            if (callbacks.onEventResultCallbackCallback != null) {
                String dateAndTime = GetCurrentDateAndTime();
                String deviceId = GetDeviceId();
                String result = GetData(deviceId, dateAndTime);
                callbacks.onEventResultCallbackCallback.OnResult(result);
                Log("CP android INTER");
            }
        }

        SwitchToInterstitialActivity(customInterstitial);
        isInterstitialLoading = false;
    }

    /**
     * Ends a failed load. The index still advances, so the entry that failed is skipped next time,
     * and clearing isInterstitialLoading makes isCurrentLoad reject any downloads of this load
     * still in flight and lets a new load begin. isTimeOut only changes the log text.
     */
    private void IfAnythingGoesWrong(boolean isTimeOut) {
        long timeTaken = System.currentTimeMillis() - startTime;
        if (isTimeOut == true)
            Log("[CPTimer] CP Fail load TimeOut, timer: " + timeTaken + "ms");
        else
            Log("[CPTimer] CP Fail load Other Reason, timer: " + timeTaken + "ms");
        waterfallIndex++;
        CommitSharedPreferences();
        isInterstitialLoading = false;
    }

    private void Log(String _string) {
        Log.d("[Veldanix][NativeSDK]", "[PromotionManager] " + _string);
    }

    /**
     * Hands the four local file paths and the ad's bundle, video URL, waterfall name and name to
     * PromotionActivity as string extras. All four files must be set, which isEverythingLoaded
     * guarantees before this is reached.
     */
    private void SwitchToInterstitialActivity(CustomInterstitial customInterstitial) {
        Intent in = new Intent(activity, PromotionActivity.class);
        in.putExtra("videoFilePath", customInterstitial.videoFile.getPath());
        in.putExtra("headerFilePath", customInterstitial.ivHeaderFile.getPath());
        in.putExtra("logoFilePath", customInterstitial.ivLogoFile.getPath());
        in.putExtra("playFilePath", customInterstitial.ivPlayFile.getPath());
        in.putExtra("bundleId", customInterstitial.adData.getAppBundle());
        in.putExtra("videoURL", customInterstitial.adData.getVideoUrl());
        in.putExtra("waterfallName", customInterstitial.adData.getWaterfallName());
        in.putExtra("AdName", customInterstitial.adData.getName());
        safedk_Activity_startActivity(activity,in);
        // Fades the new activity in; 0 as the exit animation means the current activity leaves
        // without one.
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Fetches the interstitial waterfall on its executor. A call made while a fetch is running
     * returns at once, and its callback is never invoked. Each of Success, Error and TimeOut
     * clears the flag and posts the result unchanged to the caller through resultHandler.
     */
    public void FetchInterstitialAds(DownloadCallback<Waterfall> callback) {
        if (isWaterfallForInterLoading) {
            return;
        }
        isWaterfallForInterLoading = true;
        Log("FetchInterstitialAds: app bundle: " + activity.getPackageName());
        executorServiceDownloadWaterfallForInter.execute(() -> {
            // Builds the "interstitial" waterfall URL for the host package; the downloader is also
            // given the waterfall already held and the "/interstitial/waterfall/" storage folder.
            String waterfallUrl = URLHelper.getWaterfallURL("interstitial", activity.getPackageName());

            WaterfallDownloader waterfallDownloader = new WaterfallDownloader(activity, resultHandler, waterfallUrl, "interstitialWaterfall", interWaterfall, "/interstitial/waterfall/",true);
            waterfallDownloader.makeWaterfallRequest(new DownloadCallback<Waterfall>() {
                @Override
                public void onComplete(Result<Waterfall> result) {

                    if (result instanceof Result.Success) {
                        Log("FetchInterstitialAds: downloaded : waterfall inter downloaded or already in cache");
                        // Only a Success replaces interWaterfall; Error and TimeOut keep whatever
                        // waterfall was held before, so a later load can still use it.
                        interWaterfall = ((Result.Success<Waterfall>) result).data;
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }

                    if (result instanceof Result.Error) {
                        Log("FetchInterstitialAds: fail  waterfall inter Download Failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }

                    if (result instanceof Result.TimeOut) {
                        Log("FetchInterstitialAds: TimeOut waterfall inter download failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                }
            });
            Log("FetchInterstitialAds executorServiceDownloadWaterfallForInter finished");
        });
    }

    boolean isWaterfallForInterLoading = false;

    /**
     * Loads one interstitial and shows it. It does nothing while a load runs. It posts an Error
     * without touching the index when no waterfall has been fetched or the waterfall has no apps.
     * Otherwise it registers eventCallback for the impression report, picks the entry at the
     * stored index, and starts four downloads; each callback either completes its piece or ends
     * the whole load.
     */
    public void DownloadIfNecessaryAndDisplayVideo(EventResultCallback eventCallback, DownloadCallback<CustomInterstitial> callback) {
        if (isInterstitialLoading == true) return;

        if (interWaterfall == null) {
            Log("CP PromotionManager waterfall does not exist");
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
            return;
        }
        if (interWaterfall.getApps().size() == 0) {
            Log("CP PromotionManager waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
            return;
        }

        // Stores the event callback in the shared CallbackHandler callbacks, where
        // WhenEverythingIsLoaded looks it up; this overwrites any earlier one.
        CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback = eventCallback;

        // Example: with 3 apps, a stored index of 3 or 5 wraps to 0, while a stored 1 is used as
        // is.
        waterfallIndex = waterfallPreferences.getInt(WaterfallIndexSharedPreferences, 0);
        if (waterfallIndex >= interWaterfall.getApps().size())
        {
            waterfallIndex = 0;
            Log("CP PromotionManager reset to first ad");
        }

        // All five flags are raised before any download starts, so no callback can find
        // isEverythingLoaded true too early.
        isInterstitialLoading = true;
        isVideoLoading = true;
        isIVHeaderLoading = true;
        isLogoLoading = true;
        isPlayLoading = true;

        // A fresh object per load; load keeps this load's instance so each callback can check
        // through isCurrentLoad that it still belongs to the running load.
        customInterstitial = new CustomInterstitial();
        final CustomInterstitial load = customInterstitial;
        executorServiceDownloadVideo.execute(() -> {

            // Runs on the download executor; the index was already brought into range above.
            Waterfall.AdData adData = interWaterfall.getApps().get(waterfallIndex);
            // Each image's file name is the last path segment of its URL (see GetFileName); the
            // video is keyed by the app bundle under "/interstitial/video/", and the images are
            // saved as ".png" under the "/common/" folders.
            String headerFileName = GetFileName(adData.getHeaderImageUrl());
            String logoFileName = GetFileName(adData.getLogoImageUrl());
            String playFileName = GetFileName(adData.getPlayImageUrl());

            VideoDownloader videoDownloader = new VideoDownloader(activity, resultHandler, adData.getVideoUrl(), adData.getAppBundle(), "/interstitial/video/");
            PhotoDownloader ivHeaderDownloader = new PhotoDownloader(activity, resultHandler, adData.getHeaderImageUrl(), headerFileName, ".png", "/common/header/");
            Log("logo url :" + adData.getLogoImageUrl());
            PhotoDownloader ivLogoDownloader = new PhotoDownloader(activity, resultHandler, adData.getLogoImageUrl(), logoFileName, ".png", "/common/logo/");
            PhotoDownloader ivPlayDownloader = new PhotoDownloader(activity, resultHandler, adData.getPlayImageUrl(), playFileName, ".png", "/common/play/");

            Log("URL CONNECTION starting video");
            // On success the video step sets both videoFile and adData, so adData exists for later
            // steps only once this step is done; Error and TimeOut both fall back to a cached
            // video.
            videoDownloader.makeDownloadRequest(result -> {
                if (!isCurrentLoad(load)) return;

                if (result instanceof Result.Success) {
                    Log("inter waterfall downloaded or already in cache");
                    File file = ((Result.Success<File>) result).data;
                    customInterstitial.videoFile = file;
                    customInterstitial.adData = adData;
                    isVideoLoading = false;
                    Log("path " + file.getPath());


                    if (isEverythingLoaded() == true) {
                        WhenEverythingIsLoaded();
                        resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                    }


                }

                if (result instanceof Result.Error) {
                    Log("inter waterfall Download Failed");

                    // Falls back to a video already on disk. The cached file is accepted only if
                    // its name equals some waterfall entry's bundle plus ".mp4", and that entry's
                    // data then replaces adData, so it can be a different entry from the one at
                    // waterfallIndex whose images are loading. Example: file
                    // "com.example.game.mp4" matches the entry with bundle "com.example.game".
                    videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                        @Override
                        public void onComplete(Result<File> result) {
                            if (!isCurrentLoad(load)) return;
                            if (result instanceof Result.Success) {

                                File file = ((Result.Success<File>) result).data;
                                // Scans the entries in order and takes the first match.
                                for (int i = 0; i < interWaterfall.getApps().size(); i++) {
                                    Log("CP bundle id " + interWaterfall.getApps().get(i).getAppBundle());
                                    Log("CP bundle id " + file.getName());
                                    if (file.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4")) {
                                        Log("CP bundle id " + interWaterfall.getApps().get(i).getAppBundle());
                                        customInterstitial.adData = interWaterfall.getApps().get(i);
                                        customInterstitial.videoFile = file;
                                        isVideoLoading = false;
                                        Log("path " + file.getPath());


                                        if (isEverythingLoaded() == true) {
                                            WhenEverythingIsLoaded();
                                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                                        }


                                        return;
                                    }
                                }

                                // No waterfall entry matches the cached video
                                IfAnythingGoesWrong(false);
                                resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));

                            }
                            if (result instanceof Result.Error) {
                                // Neither the network nor the cache gave a video, so the load
                                // fails and the index advances.
                                IfAnythingGoesWrong(false);
                                resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                            }
                        }
                    });


                }

                if (result instanceof Result.TimeOut) {
                    Log("inter waterfall Download timed out");

                    Log("inter waterfall Trying to retreive video in cache folder ...");

                    // Same cache fallback as the Error branch above, entered after a timeout;
                    // failures here also go through IfAnythingGoesWrong(false).
                    videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                        @Override
                        public void onComplete(Result<File> result) {
                            if (!isCurrentLoad(load)) return;
                            if (result instanceof Result.Success) {

                                File file = ((Result.Success<File>) result).data;
                                for (int i = 0; i < interWaterfall.getApps().size(); i++) {
                                    Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());
                                    Log.d("CP bundle id", file.getName());
                                    if (file.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4")) {
                                        Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());
                                        customInterstitial.adData = interWaterfall.getApps().get(i);
                                        customInterstitial.videoFile = file;
                                        isVideoLoading = false;
                                        Log.d("path", file.getPath());


                                        if (isEverythingLoaded() == true) {
                                            WhenEverythingIsLoaded();
                                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                                        }


                                        return;
                                    }
                                }

                                // No waterfall entry matches the cached video
                                IfAnythingGoesWrong(false);
                                resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));

                            }
                            if (result instanceof Result.Error) {
                                IfAnythingGoesWrong(false);
                                resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                            }
                        }
                    });

                }

            });

            Log("URL CONNECTION starting header");
            ivHeaderDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(load)) return;

                    // The header success path clears isIVHeaderLoading and completes the load if
                    // it was the last asset outstanding.
                    if (result instanceof Result.Success) {
                        Log("inter waterfall downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log("path" + file.getPath());
                        customInterstitial.ivHeaderFile = file;
                        isIVHeaderLoading = false;


                        if (isEverythingLoaded() == true) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                        }

                    }

                    // A header failure clears only isInterstitialLoading and does not call
                    // IfAnythingGoesWrong, so the index is not advanced and the same entry is
                    // tried on the next load.
                    if (result instanceof Result.Error) {
                        Log("inter waterfall Download Failed");
                        isInterstitialLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                    }

                    if (result instanceof Result.TimeOut) {
                        Log("inter waterfall Download timed out");
                        isInterstitialLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                    }
                }
            });


            Log("URL CONNECTION: starting logo");
            ivLogoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(load)) return;

                    if (result instanceof Result.Success) {
                        Log("inter waterfall ivlogo downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log("path " + file.getPath());
                        customInterstitial.ivLogoFile = file;
                        isLogoLoading = false;
                        if (isEverythingLoaded() == true) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                        }
                    }

                    // A logo failure advances the index and ends the load through
                    // IfAnythingGoesWrong before the caller gets an Error; the TimeOut branch
                    // differs only in passing true for the log.
                    if (result instanceof Result.Error) {
                        Log("inter waterfall ivlogo Download Failed: " + ((Result.Error) result).exception.getMessage());

                        IfAnythingGoesWrong(false);
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                    }

                    if (result instanceof Result.TimeOut) {
                        Log("inter waterfall ivlogo Download timed out");
                        IfAnythingGoesWrong(true);
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                    }
                }
            });

            Log("URL CONNECTION starting play");
            // The play image follows the same steps as the logo: success clears isPlayLoading and
            // may complete the load, while Error and TimeOut advance the index and end it.
            ivPlayDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (!isCurrentLoad(load)) return;

                    if (result instanceof Result.Success) {
                        Log("inter waterfall ivplay downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log("path " + file.getPath());
                        customInterstitial.ivPlayFile = file;
                        isPlayLoading = false;
                        if (isEverythingLoaded() == true) {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                        }

                    }

                    if (result instanceof Result.Error) {
                        Log("inter waterfall ivplay Download Failed");

                        IfAnythingGoesWrong(false);
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));

                    }

                    if (result instanceof Result.TimeOut) {
                        Log("inter waterfall ivplay Download timed out");
                        IfAnythingGoesWrong(true);
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomInterstitial>(new Exception())));
                    }
                }
            });

            // Reached as soon as the four requests have been started, not when their results
            // arrive.
            Log("finished");

        });

    }

    /**
     * A download's result counts only for the load that started it, while that load runs: after
     * its first failure, or once a newer load has begun, the result is dropped.
     */
    private boolean isCurrentLoad(CustomInterstitial load) {
        return load == customInterstitial && isInterstitialLoading;
    }

    /**
     * True only when all four asset flags are cleared. Each success callback clears its own flag
     * and then checks, so whichever of the four finishes last triggers WhenEverythingIsLoaded;
     * that call clears isInterstitialLoading, and isCurrentLoad then drops any result that comes
     * after.
     */
    private boolean isEverythingLoaded() {
        if (isVideoLoading == false && isIVHeaderLoading == false && isLogoLoading == false && isPlayLoading == false) {
            return true;
        }
        return false;
    }

    /**
     * True whenever any string is stored under "X-AppOpen-Enabled" in userPreferences, whatever
     * its content; a missing key gives false.
     */
    public boolean HasAppOpenAdvertisement() {

        String isEnabled = userPreferences.getString("X-AppOpen-Enabled", null);

        return isEnabled != null;
    }

    private String GetFileName(String _path) {

        int lastIndexOf = _path.lastIndexOf('/');
        if (lastIndexOf > 0) {
            return _path.substring(lastIndexOf + 1);
        }

        return "";
    }

    /**
     * Only later uses of activity change: the two preference files were opened in the constructor
     * and stay as they are.
     */
    public void setActivity(Activity mActivity) {
        this.activity = mActivity;
    }

    /**
     * Logs the call through the imported Logger, then starts the activity; a null intent is
     * dropped without starting anything.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
