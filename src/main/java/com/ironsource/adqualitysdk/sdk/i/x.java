/*
 * Collects WebViews for a parent object of type T and passes them, with a JSON event, to the
 * inherited ｋ method of u. Every report goes through ﻐ(JSONObject, T, String), which takes a z
 * tracker (one per parent in a weak map, or one shared, as the settings flag ﱡ chooses), creates
 * it on first use and passes it the current settings. With view search on, a subclass fills the
 * list through ﾇ(T, List), the list goes through ke.ﾒ with the host's list, and a layout listener
 * may repeat the search later. Found views go to the tracker and the first one to the report,
 * either directly or in a posted Runnable.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class x<T> extends u {

    /**
     * The host may be null; searches then pass an empty list to ke.ﾒ in its place, and ﻐ(ja) can
     * replace it later.
     */
    public x(ja host) {
        this.ﻛ = host;
    }

    /**
     * Settings are read on every report; ﻛ(a) swaps in a whole new object, which takes effect on
     * the next call to ﻐ(JSONObject, T, String).
     */
    a ﻐ = new a();
    private ja ﻛ;
    private z ｋ;
    /**
     * Used only when ﻐ.ﱡ is set; otherwise the single tracker in ｋ serves every parent.
     */
    private Map<T, z> ﾇ = new WeakHashMap<T, z>();
    /**
     * The layout listener last registered for each parent, so that a new one replaces it. Held
     * weakly, since the listener holds the parent.
     */
    private Map<T, WeakReference<View.OnLayoutChangeListener>> layoutListeners = new WeakHashMap<>();

    @Override
    protected final String ﾒ(Object view) {
        return (ﻐ.ﱡ ? ﾇ.get(view) : ｋ).ﾒ(view);
    }

    @Override
    public final void ｋ(JSONObject event, Object view, Object parent) {
        super.ﻐ(event, (WebView) view, (T) parent);
    }

    abstract t<WebView, T> ﾇ();
    abstract View ﻐ(T parent);
    abstract z ﾒ();

    abstract void ﾇ(T parent, List<WebView> target);

    void ﾇ(T parent, String url) {
        ﻐ(IronSourceNetworkBridge.jsonObjectInit(), parent, url);
    }

    final void ﻐ(ja host) {
        this.ﻛ = host;
    }

    void ｋ(T parent) {
        // Reports again with the tracker's ﻐ() value; the layout listener calls this after handing
        // newly found views to the tracker.
        ﻛ(IronSourceNetworkBridge.jsonObjectInit(), (ﻐ.ﱡ ? ﾇ.get(parent) : ｋ).ﻐ(),
                parent);
    }

    final void ﻐ(JSONObject event, final T parent, String url) {
        // Example: ﾇ true with an empty name ﾒ gives false, as does ﾇ false with any name.
        boolean enabled = ﻐ.ﾇ && !TextUtils.isEmpty(ﻐ.ﾒ);
        z tracker = ﻐ.ﱡ ? ﾇ.get(parent) : ｋ;
        if (tracker == null) {
            tracker = ﾒ();
            if (ﻐ.ﱡ) {
                ﾇ.put(parent, tracker);
            }else {
                ｋ = tracker;
            }
            tracker.ｋ(ﾇ());
        }
        // The current settings are passed to the tracker on every call, not only at creation, so a
        // changed ﻐ reaches an existing tracker here.
        tracker.ﾇ();
        tracker.ﻐ(ﻐ.ﾒ, ﻐ.ﻛ, enabled, ﻐ.ﱟ, ﻐ.ﮐ);
        tracker.ﾇ(url);
        // With view search off, the event is reported with a null view and no views are handed to
        // the tracker.
        if (!ﻐ.ﻏ) {
            super.ｋ(event, null, parent);
            return;
        }
        final List<WebView> views = new ArrayList<WebView>();
        ﾇ(parent, views);

        final List<WebView> verifiedViews = ke.ﾒ(views, ﻛ != null ? ﻛ.ﻛ(parent) : new ArrayList());
        // A listener is added when nothing was found, so views that appear later can still be
        // picked up, or always when ﺙ is set.
        if (verifiedViews.isEmpty() || ﻐ.ﺙ)
        {
            View theView = ﻐ(parent);
            //we haven't found any, or we want to get notified about layout changes that occurred.
            if (theView != null) {
                View.OnLayoutChangeListener i = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        List<WebView> postlist = new ArrayList<>();
                        ﾇ(parent,postlist);
                        List<WebView> found = ke.ﾒ(postlist, ﻛ != null ? ﻛ.ﻛ(parent) : new ArrayList());
                        if (!found.isEmpty())
                        {
                            ｋ(parent, found);
                            ｋ(parent);
                        }
                    }
                };
                WeakReference<View.OnLayoutChangeListener> previous = layoutListeners.put(parent, new WeakReference<>(i));
                if (previous != null) {
                    // Removing the listener stored for this parent stops repeated reports from
                    // stacking listeners on the same view.
                    theView.removeOnLayoutChangeListener(previous.get());
                }
                theView.addOnLayoutChangeListener(i);
            }

            // When ﺙ is set and views were found, execution falls through to the normal report
            // below.
            if (verifiedViews.isEmpty()) {
                super.ｋ(event, null, parent);
                return;
            }
        }

        // Past this point the list is never empty, so get(0) here and in ｋ(T, List) always has an
        // element.
        if (!ﻐ.ﭖ) {
            ｋ(parent, verifiedViews);
            super.ｋ(event, verifiedViews.get(0), parent);
            return;
        }
        p.ﾒ().post(new Runnable() {
            @Override
            public void run() {
                ｋ(parent, verifiedViews);
                x.super.ｋ(event, verifiedViews.get(0), parent);
            }
        });
    }

    private void ｋ(T parent, List<WebView> views) {
        (ﻐ.ﱡ ? ﾇ.get(parent) : ｋ).ﻐ(views);
        // With ﻐ.ﻐ set, the first view's hashCode is also passed to the tracker's ﾇ as a hex
        // string, e.g. 255 becomes "ff".
        if (ﻐ.ﻐ) {
            (ﻐ.ﱡ ? ﾇ.get(parent) : ｋ)
                    .ﾇ(Integer.toHexString(views.get(0).hashCode()));
        }
    }

    final void ﻛ(a settings) {
        this.ﻐ = settings;
    }

    public class a {
        protected List<String> ｋ = new ArrayList<>();

        private boolean ﾇ;
        private String ﾒ;
        private boolean ﻏ;
        private boolean ﱡ;
        private boolean ﭖ;
        private boolean ﻐ;
        private List<String> ﻛ;
        private boolean ﱟ;
        private boolean ﮐ;

        // whether we want to be notified about changes in the view's layout
        boolean ﺙ;

        /**
         * A null list leaves the current one, which starts empty, in place.
         */
        public final a ﻛ(List<String> keys) {
            if (keys != null) {
                this.ｋ = keys;
            }
            return this;
        }

        public final a ﻛ(boolean enabled) {
            this.ﾇ = enabled;
            return this;
        }

        public final a ﻛ(String name) {
            this.ﾒ = name;
            return this;
        }

        public final a ﻐ(boolean useViewList) {
            this.ﻏ = useViewList;
            return this;
        }

        public final a ﻏ(boolean perObjectTracker) {
            this.ﱡ = perObjectTracker;
            return this;
        }

        public final a ﱡ(boolean runOnUiThread) {
            this.ﭖ = runOnUiThread;
            return this;
        }

        public final a ｋ(boolean addViewId) {
            this.ﻐ = addViewId;
            return this;
        }

        public final a ﾇ(List<String> extraKeys) {
            this.ﻛ = extraKeys;
            return this;
        }

        public final a ﾇ(boolean visibleOnly) {
            this.ﱟ = visibleOnly;
            return this;
        }

        public final a ﮐ(boolean includeHidden) {
            this.ﮐ = includeHidden;
            return this;
        }

        // whether we want to be notified about changes in the view's layout
        public final a ﾒ(boolean alwaysReport) {
            this.ﺙ = alwaysReport;
            return this;
        }
    }
}
