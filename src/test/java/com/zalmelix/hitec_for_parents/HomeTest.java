/*
 * Exercises the Home activity: drawer navigation and the fragment back stack, the options menu's
 * web and share intents, opening on a tab chosen by an extra, receiver registration across resume
 * and recreate, and which dashboard tabs appear. open and shown are the common steps. open starts
 * Home and waits for the Dashboard. shown picks a drawer item the way a tap would and returns the
 * fragment that lands in flScreen. Most tests sign in as the father first, so Home has an account
 * to work with.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.time.Duration;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends TestBase {

    Home open() {
        // Waiting for "Dashboard" gives every caller the same starting screen and back stack.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> home.getCurrentFragment().equals("Dashboard"));
        return home;
    }

    Fragment shown(Home home, int itemId) {
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(itemId));
        // The condition is already true, so this call only gives waitFor its own turn before the
        // container is read.
        waitFor(() -> true);
        return home.getSupportFragmentManager().findFragmentById(R.id.flScreen);
    }

    @Test
    public void drawerMenuAndBack() {
        signInFather();
        Home home = open();
        Menu menu = home.navigationView.getMenu();
        assertTrue(shown(home, R.id.iSettings) instanceof HomeSettings);
        assertTrue(menu.findItem(R.id.iSettings).isChecked());
        assertTrue(shown(home, R.id.iContact) instanceof HomeContact);
        assertTrue(shown(home, R.id.iAbout) instanceof HomeAbout);
        // About's screen text includes a version label.
        assertTrue(shows(home.findViewById(R.id.flScreen), "Version "));
        assertTrue(shown(home, R.id.iDashboard) instanceof HomeDashboard);

        DrawerLayout drawer = home.findViewById(R.id.dlDrawer);
        drawer.openDrawer(GravityCompat.START, false);
        // While the drawer is open, back closes the drawer instead of popping a fragment.
        home.onBackPressed();
        waitFor(() -> {
            // Idling the main looper and calling computeScroll drives the drawer's close animation
            // one step per check, until it reports closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertEquals("Dashboard", home.getCurrentFragment());
        // The four selections above (Settings, Contact, About, Dashboard) each added an entry, and
        // closing the drawer popped none of them.
        assertEquals(4, home.getSupportFragmentManager().getBackStackEntryCount());
        home.onBackPressed();
        waitFor(() -> home.getCurrentFragment().equals("About"));
        // From three entries, these pops pass through Contact and Settings and end on the first
        // Dashboard, leaving the stack empty.
        for (int i = 0; i < 3; i++) home.onBackPressed();
        waitFor(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // With the stack empty, back sends the task to the background instead of finishing, and
        // Dashboard stays current.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertTrue(home.getCurrentFragment().equals("Dashboard"));

        // Logout finishes Home, clears the account id both in memory and in preferences, and
        // starts the App screen.
        shown(home, R.id.iLogout);
        assertTrue(home.isFinishing());
        assertEquals("", App.sAccountId);
        // The "?" default tells a stored empty string apart from a key that is missing.
        assertEquals("", application.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("AccountId", "?"));
        assertEquals(App.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenu() {
        signInFather();
        Home home = open();
        shadowOf(home).clickMenuItem(R.id.iAbout);
        waitFor(() -> home.getCurrentFragment().equals("About"));
        assertTrue(home.navigationView.getMenu().findItem(R.id.iAbout).isChecked());

        shadowOf(home).clickMenuItem(R.id.iWebsite);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.school.example/", web.getDataString());

        shadowOf(home).clickMenuItem(R.id.iShare);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zalmelix.hitec_for_parents"));
    }

    @Test
    public void opensOnTheTabItIsGiven() {
        signInFather();
        // The cached students file is seeded so the children tab has a known name to show.
        Common.writeFile(application, "students.json", HomeChildsTest.MARKER);
        String[] shown = {"Annual Sports Day", "Winter Vacation Schedule", "Marker Kid"};
        // Given the tab order POSTS EVENTS NOTICES CHILDREN, values 1 to 3 land on events, notices
        // and children, each showing the text at the same position in shown.
        for (int tab = 1; tab <= 3; tab++) {
            Home home = Robolectric.buildActivity(Home.class, new Intent(application, Home.class).putExtra("Tab", tab)).setup().get();
            String text = shown[tab - 1];
            waitFor(() -> shows(home.findViewById(R.id.flScreen), text));
        }
    }

    @Test
    public void resumeAndRecreateKeepOneOfEach() {
        signInFather();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).create();
        int[] tokens = {0};
        // The counter is swapped in after create but before start, so it only counts if Home
        // registers this field in a later lifecycle step.
        controller.get().updateTokenId = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens[0]++;
            }
        };
        // Resume runs twice; if each resume registered again without unregistering, one broadcast
        // would be counted twice.
        controller.start().resume().pause().resume().visible();
        LocalBroadcastManager.getInstance(application).sendBroadcastSync(new Intent("TokenReceiver"));
        // Recreate destroys this instance. Its counting receiver has to be gone, and the new
        // instance registers a receiver of its own.
        controller.recreate();
        LocalBroadcastManager.getInstance(application).sendBroadcastSync(new Intent("TokenReceiver"));
        // One: the first broadcast reached the counter once, and the one sent after recreate did
        // not reach it.
        assertEquals(1, tokens[0]);
        waitFor(() -> true);
        // One fragment after recreate means Home did not add a second Dashboard on top of the
        // restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    String tabs(Home home) {
        TabLayout tabLayout = home.findViewById(R.id.tabLayout);
        StringBuilder sb = new StringBuilder();
        // Labels are joined with a space after each one; trim removes the final space.
        for (int i = 0; i < tabLayout.getTabCount(); i++) sb.append(tabLayout.getTabAt(i).getText()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void dashboardTabsFollowBlogAndEvents() {
        signInFather();
        assertEquals("POSTS EVENTS NOTICES CHILDREN", tabs(open()));
        // Static flags that Home reads when it builds its tabs, so the change shows on the next
        // open.
        App.sBlog = "N";
        App.sEvents = "N";
        assertEquals("NOTICES CHILDREN", tabs(open()));
    }
}
