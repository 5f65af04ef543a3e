/*
 * Robolectric tests drive the base class x through Reporter, whose overrides collect the WebViews
 * that are direct children of a FrameLayout and record every tracker created. Each test builds
 * parents with a chosen number of WebViews and applies a settings chain from settings(). It then
 * calls ﾇ with a parent and a URL, and asserts on the recorded trackers and on the inherited
 * reports and updates lists.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XTest {

    /** Plays the SDK's part: the WebViews that stand directly under a FrameLayout. */
    static class Reporter extends x<FrameLayout> {
        /**
         * Trackers in creation order, so tests can count them and inspect each one.
         */
        final List<z> trackers = new ArrayList<>();

        Reporter() {
            super(new ja());
        }

        @Override
        t<WebView, FrameLayout> ﾇ() {
            return new t<WebView, FrameLayout>() { };
        }

        /**
         * Returns the parent unchanged; the tests expect it as the third element of each report
         * and update.
         */
        @Override
        View ﻐ(FrameLayout parent) {
            return parent;
        }

        @Override
        z ﾒ() {
            z tracker = new z();
            trackers.add(tracker);
            return tracker;
        }

        /**
         * Scans only direct children, so WebViews nested inside other views are not collected.
         */
        @Override
        void ﾇ(FrameLayout parent, List<WebView> target) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof WebView) {
                    target.add((WebView) parent.getChildAt(i));
                }
            }
        }
    }

    private Activity activity;
    private Reporter reporter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh Reporter per test keeps trackers, reports and updates from carrying over.
        reporter = new Reporter();
    }

    /**
     * Base settings used by every test, onto which each test chains its own flags.
     */
    private x<FrameLayout>.a settings() {
        return reporter.new a().ﻛ(true).ﻛ("quality");
    }

    private FrameLayout parentWith(int webViews) {
        FrameLayout parent = new FrameLayout(activity);
        for (int i = 0; i < webViews; i++) {
            parent.addView(new WebView(activity));
        }
        return parent;
    }

    /**
     * Throws if no report has been made yet, since index size() - 1 is then -1.
     */
    private Object[] lastReport() {
        return reporter.reports.get(reporter.reports.size() - 1);
    }

    /**
     * The test expects ﻐ(true) alone to give one tracker shared by both parents and reset twice.
     * Adding ﻏ(true) should give one tracker per parent.
     */
    @Test
    public void oneSharedTrackerOrOnePerParent() {
        FrameLayout first = parentWith(1);
        FrameLayout second = parentWith(1);
        reporter.ﻛ(settings().ﻐ(true));
        reporter.ﾇ(first, "https://ads/1");
        reporter.ﾇ(second, "https://ads/2");
        assertEquals(1, reporter.trackers.size());
        assertEquals(2, reporter.trackers.get(0).resets);
        assertEquals(true, reporter.trackers.get(0).settings[2]);
        assertNotNull(reporter.trackers.get(0).source);

        // A new Reporter so the tracker count starts again from zero.
        reporter = new Reporter();
        reporter.ﻛ(settings().ﻐ(true).ﻏ(true));
        reporter.ﾇ(first, "https://ads/1");
        reporter.ﾇ(second, "https://ads/2");
        reporter.ﾇ(first, "https://ads/3");
        assertEquals(2, reporter.trackers.size());
        // Both calls for the first parent land on the first tracker, while the second parent gets
        // its own.
        assertEquals(List.of("https://ads/1", "https://ads/3"), reporter.trackers.get(0).values);
        assertNotSame(reporter.trackers.get(0), reporter.trackers.get(1));
    }

    @Test
    public void theReportCarriesTheFirstWebViewOrNone() {
        FrameLayout parent = parentWith(2);
        reporter.ﻛ(settings().ﻐ(true));
        reporter.ﾇ(parent, "https://ads/1");
        // With two WebViews, the report carries the first child while the tracker receives both.
        assertSame(parent.getChildAt(0), lastReport()[1]);
        assertSame(parent, lastReport()[2]);
        assertEquals(2, reporter.trackers.get(0).views.size());

        // Turning the flag off, or a parent with no WebView, is expected to leave the report's
        // view null.
        reporter.ﻛ(settings().ﻐ(false));
        reporter.ﾇ(parent, "https://ads/2");
        assertNull(lastReport()[1]);

        reporter.ﻛ(settings().ﻐ(true));
        reporter.ﾇ(parentWith(0), "https://ads/3");
        assertNull(lastReport()[1]);
    }

    @Test
    public void theFirstViewsHexIdIsGivenWhenAsked() {
        FrameLayout parent = parentWith(1);
        reporter.ﻛ(settings().ﻐ(true).ｋ(true));
        reporter.ﾇ(parent, "https://ads/1");
        // The second value is the first WebView's hashCode in hex; for example a hashCode of 255
        // gives "ff".
        assertEquals(List.of("https://ads/1", Integer.toHexString(parent.getChildAt(0).hashCode())),
                reporter.trackers.get(0).values);
    }

    @Test
    public void aLayoutListenerReportsViewsThatAppearLater() {
        FrameLayout parent = parentWith(0);
        reporter.ﻛ(settings().ﻐ(true));
        // Two calls before any WebView exists produce no view in the report and no update.
        reporter.ﾇ(parent, "https://ads/1");
        reporter.ﾇ(parent, "https://ads/2");
        assertNull(lastReport()[1]);
        assertTrue(reporter.updates.isEmpty());

        WebView late = new WebView(activity);
        parent.addView(late);
        // Laying out the parent is what the test expects to trigger exactly one update naming the
        // late WebView and its parent.
        parent.layout(0, 0, 100, 100);

        assertEquals(1, reporter.updates.size());
        assertSame(late, reporter.updates.get(0)[1]);
        assertSame(parent, reporter.updates.get(0)[2]);
    }

    @Test
    public void withPostingOnTheReportRunsOnTheMainLooper() {
        FrameLayout parent = parentWith(1);
        reporter.ﻛ(settings().ﻐ(true).ﱡ(true));
        reporter.ﾇ(parent, "https://ads/1");
        // With ﱡ(true) nothing is reported synchronously; idling the main looper runs the posted
        // report.
        assertTrue(reporter.reports.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertSame(parent.getChildAt(0), lastReport()[1]);
    }
}
