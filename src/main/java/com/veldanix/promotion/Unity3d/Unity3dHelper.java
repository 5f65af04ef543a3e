/*
 * Static bridge called from Unity that forwards each request to the CrossPromoManager singleton.
 * Initialization and the square display both use UnityPlayer.currentActivity. ShowSquare turns a
 * centre-based rectangle into a top-left one before forwarding it. Exceptions from showing an
 * interstitial go to a shared static error callback and are then rethrown.
 */
package com.veldanix.promotion.Unity3d;

import android.util.DisplayMetrics;
import android.util.Log;

import com.veldanix.promotion.CrossPromoManager;
import com.unity3d.player.UnityPlayer;

public class Unity3dHelper {
    public interface OnErrorCallback {
        void OnError(String errorMessage);
    }

    /**
     * Shared by every caller of this class; while it is null, errors are only written to the log.
     */
    public static OnErrorCallback errorCallback;

    public static void FetchSquare(final SimpleCallback onLoadCallback) {
        CrossPromoManager.getInstance().RequestSquare(onLoadCallback);
    }

    public static boolean HasAppOpenAdvertisement() {
        return CrossPromoManager.getInstance().HasAppOpenAdvertisement();
    }

    public static void LoadInitialData(final SimpleCallback initialCallback) {
        // Relies on UnityPlayer.currentActivity being set when this runs.
        CrossPromoManager.getInstance().Initialize(UnityPlayer.currentActivity, initialCallback);
    }

    /**
     * Logs first and only then forwards, so the message is recorded even with no callback
     * registered.
     */
    private static void RaiseError(String errorMessage) {
        Log.e("VeldanixNativeSDK", "Raising Error : " + errorMessage);
        if (errorCallback != null)
            errorCallback.OnError(errorMessage);
    }

    public static void RemoveSquare() {
        CrossPromoManager.getInstance().HideSquare();
    }

    /**
     * Any exception from ShowInterstitial is reported with its message and stack trace, then
     * rethrown so the caller still sees the failure.
     */
    public static void ShowPromotion(final IntResultCallback onClickCallback, final SimpleCallback onCloseCallback, final EventResultCallback eventResultCallback) {
        try {
            CrossPromoManager.getInstance().ShowInterstitial(onClickCallback,
                    onCloseCallback,
                    eventResultCallback);
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void ShowSquare(float x,
                                  float y,
                                  float width,
                                  float height,
                                  boolean normalizedRect,
                                  float rotation,
                                  final EventResultCallback eventResultCallback) {
        DisplayMetrics metrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Convert the centre position into the top-left corner
        x = x - width / 2f;
        // Example: a centre x of 540 with width 300 gives a left edge of 390, and a centre y of
        // 960 with height 200 gives a top edge of 860; width and height are passed on unchanged.
        y = y - height / 2f;
        Log.d("CP ANDROID ROTATION ; ", Float.toString(rotation));
        Log.d("CP ANDROID x; ", Float.toString(x));
        Log.d("CP ANDROID y ; ", Float.toString(y));
        Log.d("CP ANDROID width ; ", Float.toString(width));
        Log.d("CP ANDROID height ; ", Float.toString(height));
        CrossPromoManager.getInstance().ShowSquare(x, y, width, height, rotation, eventResultCallback);
    }
}
