package com.ironsource.adqualitysdk.sdk.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-quality SDK's host (an ad service): the views that it already knows, which
 * are left out of reports.
 */
public class ja {
    public final List<Object> known = new ArrayList<>();

    List<Object> ﻛ(Object parent) {
        return known;
    }
}
