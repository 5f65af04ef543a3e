package com.ironsource.adqualitysdk.sdk.i;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-quality SDK's view filter (an ad service): the views that are not known yet.
 */
public class ke {
    static List<WebView> ﾒ(List<WebView> views, List<?> known) {
        List<WebView> result = new ArrayList<>(views);
        result.removeAll(known);
        return result;
    }
}
