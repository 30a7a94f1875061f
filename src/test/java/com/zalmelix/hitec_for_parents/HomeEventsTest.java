/*
 * Robolectric test of the events tab. It covers the upcoming and past lists with their heading
 * rows, a detail popup per event, switching between the two lists, and rebuilding the list when
 * events.json changes. The class-wide tall-screen qualifier lets every row be laid out so row()
 * and shows() can find it. The test relies on the events page sitting at index 1 of the dashboard
 * adapter.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h1500dp")
public class HomeEventsTest extends TestBase {

    /**
     * Returns the first laid-out row showing the text and fails the test if none does. Rows off
     * screen are not children of the RecyclerView, hence the tall screen.
     */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /**
     * Clicks the row, drains the main looper so the click's work runs, then returns the latest
     * popup the shadow application recorded, or null if none was ever shown.
     */
    PopupWindow tap(View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getLatestPopupWindow();
    }

    @Test
    public void upcomingAndPastWithHeadingsAndDetailPopup() {
        signInFather();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        HomeDashboard dashboard = (HomeDashboard) home.getSupportFragmentManager().findFragmentByTag("Dashboard");
        dashboard.viewPager.setCurrentItem(1);
        HomeEvents events = (HomeEvents) dashboard.objAdapter.getItem(1);
        RecyclerView rv = events.rvEvents;
        waitFor(() -> shows(rv, "Winter Vacation"));
        assertTrue(shows(rv, "Annual Sports Day") && shows(rv, "Parent Teacher Meeting"));
        // Past events are absent from the upcoming list.
        assertFalse(shows(rv, "Spelling Bee"));

        // Heading rows ("This Week", "Next Week") open nothing.
        assertNull(tap(row(rv, "Next Week")));
        PopupWindow popup = tap(row(rv, "Annual Sports Day"));
        // A single-day event with a venue and a time shows its time line and hides the date-range
        // line.
        assertTrue(popup.isShowing() && shows(popup.getContentView(), "School Ground"));
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.llTime).getVisibility());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.llDates).getVisibility());
        popup.dismiss();
        // A multi-day event shows its date range; one without venue or time hides those lines.
        popup = tap(row(rv, "Winter Vacation"));
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.llDates).getVisibility());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.llLocation).getVisibility());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.llTime).getVisibility());
        popup.dismiss();

        // tvPast switches the list to past events and marks itself "selected" through its content
        // description.
        home.findViewById(R.id.tvPast).performClick();
        waitFor(() -> shows(rv, "Spelling Bee"));
        assertTrue(shows(rv, "Museum Visit") && shows(rv, "First Term Exams") && shows(rv, "Earlier"));
        assertFalse(shows(rv, "Annual Sports Day"));
        assertEquals("selected", home.findViewById(R.id.tvPast).getContentDescription());
        assertTrue(shows(tap(row(rv, "Museum Visit")).getContentView(), "Lok Virsa Museum"));

        // The main looper's clock moves on a second before the switch back to upcoming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.tvUpcoming).performClick();
        waitFor(() -> shows(rv, "Annual Sports Day"));
        assertFalse(shows(rv, "Spelling Bee"));

        // A later read shows only what the server sends now: one event, renamed.
        Common.writeFile(application, "events.json", "{\"Status\":\"OK\",\"PastEvents\":[],\"UpcomingEvents\":[{\"Id\":\"301\","
                + "\"Category\":\"Sports\",\"Title\":\"Sports Day Moved\",\"Venue\":\"\",\"Details\":\"\",\"StartTime\":\"\","
                + "\"EndTime\":\"\",\"StartDate\":\"\",\"EndDate\":\"\",\"Day\":\"\",\"School\":\"\",\"Class\":\"\"}]}");
        // Rereads events.json directly on the fragment. The list is rebuilt from the file's
        // UpcomingEvents alone, so rows from the earlier load disappear.
        events.new LoadEventsTask(false).execute();
        waitFor(() -> shows(rv, "Sports Day Moved"));
        assertFalse(shows(rv, "Winter Vacation") || shows(rv, "Annual Sports Day"));
    }
}
