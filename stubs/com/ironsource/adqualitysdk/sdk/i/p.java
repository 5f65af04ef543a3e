package com.ironsource.adqualitysdk.sdk.i;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad-quality SDK's thread helper (an ad service): the main thread's handler.
 */
public class p {
    static Handler ﾒ() {
        return new Handler(Looper.getMainLooper());
    }
}
