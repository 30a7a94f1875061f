/*
 * Robolectric tests for the children tab of Home. They cover loading the list from the server, the
 * age rule for the students.json cache, the placeholder row for an empty list, and opening a
 * student. openChildren turns the posts and events pages off so the children page sits at index 1.
 * cacheMarker rewrites the cache and backdates its saved timestamp. A copy 200 seconds old is
 * shown without a fetch, while one 360 seconds old is shown and then refreshed from the server.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class HomeChildsTest extends TestBase {

    /**
     * A one-child list that the server's data does not contain, so seeing "Marker Kid" proves the
     * screen read the cache.
     */
    static final String MARKER = "[{\"Id\":\"909\",\"Name\":\"Marker Kid\",\"RegistrationNo\":\"X-1\",\"Class\":\"C\",\"Section\":\"S\","
            + "\"School\":\"Sc\",\"Gender\":\"Male\",\"Status\":\"Active\",\"Picture\":\"\",\"PersonalInfo\":{},\"EmergencyInfo\":{},"
            + "\"FatherInfo\":{},\"MotherInfo\":{}}]";

    Home home;

    /** Opens Home (notices and children tabs only) and taps the children tab, as a user does. */
    RecyclerView openChildren() {
        // These static flags persist across tests in the same JVM, so each run sets them to fix
        // the page order to notices, then children.
        App.sBlog = "N";
        App.sEvents = "N";
        home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> home.findViewById(R.id.rvChilds) != null);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> true);
        return home.findViewById(R.id.rvChilds);
    }

    static String names(RecyclerView rv) {
        StringBuilder sb = new StringBuilder();
        // Joins the adapter's item names in list order with ", ", for example "Fatima Imran, Ali
        // Imran, Marker Kid", so a test can check both the contents and their order.
        for (Child child : ((HomeChilds.ChildAdapter) rv.getAdapter()).items) sb.append(sb.length() > 0 ? ", " : "").append(child.sName);
        return sb.toString();
    }

    @Test
    public void childrenFromServerAndTapOpensStudent() {
        signInFather();
        RecyclerView rv = openChildren();
        waitFor(() -> shows(rv, "Ali Imran") && shows(rv, "Fatima Imran"));
        // Besides filling the list, the server fetch rewrites students.json with the server's
        // data.
        assertTrue(Common.readFile(application, "students.json").contains("MS-2019-0412"));
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shows(rv.getChildAt(i), "Fatima Imran")) rv.getChildAt(i).performClick();
        }
        // The tapped row's Child is passed to Student as a serializable extra named "Child".
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Student.class.getName(), intent.getComponent().getClassName());
        assertEquals("Fatima Imran", ((Child) intent.getSerializableExtra("Child")).sName);
    }

    /** Caches the marker list, written the given number of seconds ago. */
    void cacheMarker(int secondsAgo) throws Exception {
        Common.writeFile(application, "students.json", MARKER);
        SharedPreferences prefs = application.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        // Files maps a key of account id, username and file name to the write time in
        // milliseconds. Subtracting secondsAgo × 1000 makes the cache look older, so 360 moves it
        // back 360000 ms. getLong throws if no entry exists for this key.
        JSONObject files = new JSONObject(prefs.getString("Files", ""));
        String key = "1001-" + FATHER + "-students.json";
        files.put(key, files.getLong(key) - secondsAgo * 1000L);
        prefs.edit().putString("Files", files.toString()).commit();
    }

    @Test
    public void freshCacheShownWithoutFetch() throws Exception {
        signInFather();
        cacheMarker(200);
        RecyclerView rv = openChildren();
        waitFor(() -> shows(rv, "Marker Kid"));
        // About one second of real time passes with the looper run every 100 ms, long enough for a
        // background fetch to land if one had started.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            waitFor(() -> true);
        }
        assertEquals("Marker Kid", names(rv));
        assertEquals(MARKER, Common.readFile(application, "students.json"));
    }

    @Test
    public void staleCacheShownThenRefreshed() throws Exception {
        signInFather();
        cacheMarker(360);
        RecyclerView rv = openChildren();
        waitFor(() -> shows(rv, "Marker Kid"));
        // The server's two children come ahead of the cached marker, so the stale list is merged
        // with the server's list rather than dropped.
        waitFor(() -> names(rv).equals("Fatima Imran, Ali Imran, Marker Kid"));
        assertTrue(Common.readFile(application, "students.json").contains("Ali Imran"));
    }

    /**
     * The tall-screen qualifier lets every row be laid out so shows() can find it. An empty list
     * yields one placeholder row, and tapping that row starts nothing.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void emptyListShowsPlaceholderRow() {
        signInFather();
        Common.writeFile(application, "students.json", "[]");
        RecyclerView rv = openChildren();
        waitFor(() -> shows(rv, "No children found"));
        assertEquals(1, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // Children that come later never get the placeholder's empty row.
        HomeChilds childs = (HomeChilds) ((HomeDashboard) home.getSupportFragmentManager().findFragmentByTag("Dashboard")).objAdapter.getItem(1);
        // Runs the tasks directly on the fragment found through the dashboard adapter: first a
        // read of the marker from cache, then a server sync.
        Common.writeFile(application, "students.json", MARKER);
        childs.new StudentsLoadTask(false).execute();
        waitFor(() -> shows(rv, "Marker Kid"));
        // Moves the main looper's clock on by a second before the sync is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        childs.new StudentsSyncTask().execute();
        waitFor(() -> shows(rv, "Ali Imran") && shows(rv, "Fatima Imran"));
    }
}
