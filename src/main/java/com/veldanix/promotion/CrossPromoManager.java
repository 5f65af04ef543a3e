/*
 * Lazily created singleton that fronts a PromotionManager for interstitial videos and a
 * SquareManager for square ads, both held in static fields shared by all callers. Initialize must
 * run first: it builds both managers for the given activity, starts their fetches and creates the
 * Gson builder; until then the ad methods log and return (HasAppOpenAdvertisement returns false).
 * Closing of a promotion is signalled through CallbackHandler's onPromoClosed, which both display
 * methods overwrite on each call. The lifecycle callbacks pause and restart the square manager.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.util.HashMap;
import java.util.Map;

public class CrossPromoManager implements DefaultLifecycleObserver {
    private static CrossPromoManager instance;

    /**
     * Created by Initialize and read by ParseAFResult, so parsing a non-null string needs
     * Initialize to have run.
     */
    private static GsonBuilder gson;
    private boolean isInterInitialised = false;
    static PromotionManager pm;
    static SquareManager sm;
    static Activity _activity;

    /**
     * Set for the whole interstitial fetch and cleared by whichever of its three results arrives;
     * the square fetch does not touch it. A second Initialize during that window returns at once
     * and its onInitialized is never called.
     */
    private boolean isInitialising = false;

    private CrossPromoManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static CrossPromoManager getInstance() {
        if (instance == null) {
            instance = new CrossPromoManager();
        }
        return instance;
    }

    public void DownloadIfNecessaryAndDisplayVideo(
        final SimpleCallback onPromoClosed,
        final EventResultCallback tracker,
        final DownloadCallback onDownloadFinished
    ) {
        if (pm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before trying to download video");
            return;
        }

        // Each call replaces the closed handler held by CallbackHandler, so the previous caller's
        // handler is no longer held there.
        CallbackHandler.getInstance().onPromoClosed = onPromoClosed;
        pm.DownloadIfNecessaryAndDisplayVideo(tracker, onDownloadFinished);
    }

    /**
     * Copies the eight fields of the parsed event into a string map under fixed keys, EventType
     * through toString().
     */
    public Map<String, String> GetAFUserParams(EventResultCallback.EventResultData nd) {
        Map<String, String> map = new HashMap<>();
        map.put("af_ad", nd.GetAfId());
        map.put("SourceValue", nd.GetSourceValue());
        map.put("AdidValue", nd.GetAdIdValue());
        map.put("Date", nd.GetDateValue());
        map.put("DestinationValue", nd.GetDestinationValue());
        map.put("ImageValue", nd.GetImageValue());
        map.put("DestinationStoreId", nd.GetDestinationStoreId());
        map.put("EventType", nd.GetEventType().toString());
        return map;
    }

    /**
     * Returns false, not an error, when Initialize has not run.
     */
    public boolean HasAppOpenAdvertisement() {
        if (pm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before trying to download video");
            return false;
        }

        return pm.HasAppOpenAdvertisement();
    }

    public void HideSquare() {
        if (sm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before hiding square");
            return;
        }

        sm.HideSquare();
    }

    public void Initialize(final Activity activity, final SimpleCallback onInitialized) {
        if (isInitialising) {
            return;
        }
        isInitialising = true;

        // Calling Initialize again after it completes replaces both managers and the activity for
        // all callers.
        _activity = activity;
        isInterInitialised = false;
        pm = new PromotionManager(_activity);
        sm = new SquareManager(_activity);
        // onInitialized runs for Success, Error and TimeOut alike, so it marks the end of the
        // fetch, not its success.
        pm.FetchInterstitialAds(result -> {
            if (result instanceof Result.Success) {
                isInitialising = false;
                if (onInitialized != null) {
                    onInitialized.OnCallback();
                }
                Log.d("[Veldanix][NativeSDK]", "waterfall downloaded for interstitials");
            }

            if (result instanceof Result.Error) {
                isInitialising = false;
                if (onInitialized != null) {
                    onInitialized.OnCallback();
                }
                Log.d("[Veldanix][NativeSDK]", "waterfall download failed for interstitials");
            }

            if (result instanceof Result.TimeOut) {
                isInitialising = false;
                if (onInitialized != null) {
                    onInitialized.OnCallback();
                }
                Log.d("[Veldanix][NativeSDK]", "waterfall download timed out for interstitials");
            }
        });

        // The square fetch only logs its outcome and does not hold back onInitialized.
        sm.FetchSquareAds(result -> {
            if (result instanceof Result.Success) {
                Log.d("[Veldanix][NativeSDK]", "waterfall downloaded for squares");
            }

            if (result instanceof Result.Error) {
                Log.d("[Veldanix][NativeSDK]", "waterfall download failed for squares");
            }

            if (result instanceof Result.TimeOut) {
                Log.d("[Veldanix][NativeSDK]", "waterfall download timed out for squares");
            }
        });

        if (gson == null) {
            gson = new GsonBuilder();
        }

    }

    /**
     * Null input yields an empty EventResultData instead of parsing; a new Gson is built from the
     * shared builder on every call.
     */
    public EventResultCallback.EventResultData ParseAFResult(String splitValue) {
        if (splitValue == null) {
            return new EventResultCallback.EventResultData();
        }
        EventResultCallback.NativeData nd = gson.create().fromJson(splitValue, EventResultCallback.NativeData.class);
        return new EventResultCallback.EventResultData(nd);
    }

    public void RequestSquare(SimpleCallback callback) {
        if (sm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }

        sm.RequestSquare(callback);
    }

    public void ShowInterstitial(final IntResultCallback callback, final SimpleCallback promoClosedCallback, EventResultCallback eventCallback) {
        if (pm == null) {
            Log.d("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before requesting showing CP");
            return;
        }

        Log.d("[Veldanix][NativeSDK]", "Trying to show promotion");

        // The handler is wrapped in a lambda and replaces any earlier one; promoClosedCallback is
        // also called directly below when no video is shown.
        CallbackHandler.getInstance().onPromoClosed = () -> promoClosedCallback.OnCallback();
        Log.d("CP Inter", "Promo closed callback");

        // Success maps to PROMOTION_LOADED; Error and TimeOut both map to
        // PROMOTION_FAILED_UNDEFINED_ERROR and call promoClosedCallback at once, since no video
        // was displayed. With a null callback only the logging differs.
        pm.DownloadIfNecessaryAndDisplayVideo(eventCallback, result -> {
            if (callback != null) {
                if (result instanceof Result.Success) {
                    callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                    Log.d("[Veldanix][NativeSDK]", "Video displayed successfully");
                }

                if (result instanceof Result.Error) {
                    callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                    Log.d("[Veldanix][NativeSDK]", "Video not displayed : error");
                    promoClosedCallback.OnCallback();
                }

                if (result instanceof Result.TimeOut) {
                    callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                    Log.d("[Veldanix][NativeSDK]", "Video not displayed : timeout");
                    promoClosedCallback.OnCallback();
                }
            } else {
                if (result instanceof Result.Success) {
                    Log.d("[Veldanix][NativeSDK]", "Video displayed successfully but callback parameter is null");
                }

                if (result instanceof Result.Error) {
                    Log.d("[Veldanix][NativeSDK]", "Video not displayed, callback parameter is null: error");
                    promoClosedCallback.OnCallback();
                }

                if (result instanceof Result.TimeOut) {
                    Log.d("[Veldanix][NativeSDK]", "Video not displayed, callback parameter is null: timeout");

                    promoClosedCallback.OnCallback();
                }
            }
        });
    }

    public void ShowSquare(float x, float y, float width, float height, float rotation, EventResultCallback callback) {
        if (sm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before showing square");
            return;
        }

        sm.ShowSquare(x, y, width, height, rotation, callback);
    }

    public void ShowSquare(EventResultCallback callback) {
        if (sm == null) {
            Log.e("[Veldanix][NativeSDK]", "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }

        sm.ShowSquare(callback);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        if (sm != null) {
            sm.pause();
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        if (sm != null) {
            sm.start();
        }
    }

    /**
     * Takes no LifecycleOwner, so unlike onPause and onResume it does not override
     * DefaultLifecycleObserver and is reached only by direct calls.
     */
    public void onStart() {
        if (sm != null) sm.start();
    }


    /**
     * Like onStart, a plain method rather than a lifecycle override; it pauses the square manager
     * the same way onPause does.
     */
    public void onStop() {
        if (sm != null) sm.pause();
    }
}
