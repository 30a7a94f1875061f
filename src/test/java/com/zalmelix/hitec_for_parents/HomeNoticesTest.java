/*
 * Robolectric test of the notices tab. It checks that the picture layout matches the picture count
 * and that one link line appears per attached file. It also opens a picture in the viewer and
 * hands a file to the system download manager. The notices page is taken at index 2 of the
 * dashboard adapter and is expected to hold exactly two notices.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

@Config(qualifiers = "h1500dp")
public class HomeNoticesTest extends TestBase {

    /**
     * Returns the first laid-out row showing the text and fails the test if none does.
     */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    @Test
    public void noticesOpenPicturesAndDownloadFiles() throws Exception {
        signInFather();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        HomeDashboard dashboard = (HomeDashboard) home.getSupportFragmentManager().findFragmentByTag("Dashboard");
        dashboard.viewPager.setCurrentItem(2);
        HomeNotices notices = (HomeNotices) dashboard.objAdapter.getItem(2);
        waitFor(() -> notices.rvNotices.getChildCount() == 2);

        View two = row(notices.rvNotices, "Winter Vacation Schedule"), one = row(notices.rvNotices, "Winter Uniform");
        // The schedule notice has two pictures and two files (file 3's line hidden); the uniform
        // notice has one picture and no files, so its whole file block is hidden.
        assertEquals(View.VISIBLE, two.findViewById(R.id.llTwoPicture).getVisibility());
        assertEquals(View.VISIBLE, one.findViewById(R.id.llOnePicture).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.llFiles).getVisibility());
        assertEquals(View.VISIBLE, two.findViewById(R.id.llFile2).getVisibility());
        assertEquals(View.GONE, two.findViewById(R.id.llFile3).getVisibility());
        assertTrue(shows(two, "circular"));

        two.findViewById(R.id.ivTwoPicture2).performClick();
        Intent picture = shadowOf(home).getNextStartedActivity();
        assertEquals(Picture.class.getName(), picture.getComponent().getClassName());
        // Tapping the second picture passes its URL, ending in photo2.png, to Picture as the
        // "Picture" extra.
        assertTrue(picture.getStringExtra("Picture").endsWith("/files/photo2.png"));

        two.findViewById(R.id.tvFile1).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        // The enqueued download's id is saved in the AppInfo prefs under "Downloads" as a JSON
        // array. Its first entry leads back to the request in the shadow download manager, whose
        // URL and title both name the file.
        long id = new JSONArray(home.getSharedPreferences("AppInfo", 0).getString("Downloads", "[]")).getLong(0);
        DownloadManager.Request request = dm.getRequest(id);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/circular.pdf"));
        assertEquals("circular.pdf", shadowOf(request).getTitle().toString());
    }
}
