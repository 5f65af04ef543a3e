package com.ironsource.adqualitysdk.sdk.i;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-quality SDK's WebView tracker (an ad service). It keeps what it is handed.
 */
public class z {
    public t<?, ?> source;
    public int resets;
    public Object[] settings;
    /** The url and view ids handed to ﾇ(String), in order. */
    public final List<String> values = new ArrayList<>();
    public List<WebView> views = new ArrayList<>();

    void ｋ(t<?, ?> source) {
        this.source = source;
    }

    void ﾇ() {
        resets++;
    }

    void ﻐ(String name, List<String> keys, boolean enabled, boolean visibleOnly, boolean includeHidden) {
        settings = new Object[]{name, keys, enabled, visibleOnly, includeHidden};
    }

    void ﾇ(String value) {
        values.add(value);
    }

    void ﻐ(List<WebView> views) {
        this.views = views;
    }

    /** The first view handed in, or null. */
    Object ﻐ() {
        return views.isEmpty() ? null : views.get(0);
    }

    /** The last value handed in, or null. */
    String ﾒ(Object view) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }
}
