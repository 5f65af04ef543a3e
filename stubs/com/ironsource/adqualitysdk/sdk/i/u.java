package com.ironsource.adqualitysdk.sdk.i;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the ad-quality SDK's reporting base class (an ad service). It records each call
 * that a subclass hands it, as {event, view, parent}, and decides nothing.
 */
public abstract class u {
    /** Reports made through ｋ. */
    public final List<Object[]> reports = new ArrayList<>();
    /** View events handed to ﻐ. */
    public final List<Object[]> viewEvents = new ArrayList<>();
    /** Tracker updates handed to ﻛ. */
    public final List<Object[]> updates = new ArrayList<>();

    protected abstract String ﾒ(Object view);

    public void ｋ(JSONObject event, Object view, Object parent) {
        reports.add(new Object[]{event, view, parent});
    }

    void ﻐ(JSONObject event, Object view, Object parent) {
        viewEvents.add(new Object[]{event, view, parent});
    }

    void ﻛ(JSONObject event, Object view, Object parent) {
        updates.add(new Object[]{event, view, parent});
    }
}
