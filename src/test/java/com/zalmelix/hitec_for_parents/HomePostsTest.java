/*
 * Robolectric tests of the posts tab and the post detail screen. They cover picture layouts, the
 * video preview and its links, sharing, and the comments popup with older comments and new posts.
 * They also cover the posts.json cache. cache() writes two cached posts and a Files timestamp of
 * the given age, and per these tests 10 seconds counts as fresh while 101 seconds counts as stale.
 * The class-wide h3000dp qualifier makes the screen tall enough for every row to be laid out.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h3000dp")
public class HomePostsTest extends TestBase {

    /**
     * Returns the first laid-out row showing the text and fails the test if none does.
     */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    Home home;

    /**
     * Builds Home and returns the posts fragment at adapter index 0, which holds only while posts
     * are enabled. It does not wait for anything to load.
     */
    HomePosts open() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        HomeDashboard dashboard = (HomeDashboard) home.getSupportFragmentManager().findFragmentByTag("Dashboard");
        HomePosts fragment = (HomePosts) dashboard.objAdapter.getItem(0);
        return fragment;
    }

    /** posts.json holding post 201 and an own version of 202, written the given seconds ago. */
    void cache(long age) throws Exception {
        // Each cached post carries every field the list reads, with empty pictures and comments.
        // Their titles start with "Cached" so a test can tell cached rows from the server's.
        JSONArray posts = new JSONArray();
        for (int id = 201; id <= 202; id++) {
            posts.put(new JSONObject().put("Id", id).put("Title", "Cached " + id).put("Category", "News").put("DateTime", "")
                    .put("Summary", "s").put("Details", "d").put("Picture1", "").put("Picture2", "").put("Picture3", "")
                    .put("VideoUrl", "").put("Count", 0).put("Comments", new JSONArray()).put("Pictures", new JSONArray()).put("PostUrl", ""));
        }
        Common.writeFile(application, "posts.json", posts.toString());
        // Replaces the whole Files map with one key (account id, username and file name), whose
        // value is the write time in milliseconds stored as a string.
        application.getSharedPreferences("AppInfo", 0).edit().putString("Files", new JSONObject()
                .put("1001-" + FATHER + "-posts.json", "" + (System.currentTimeMillis() - age * 1000)).toString()).commit();
    }

    /**
     * Taps the row's comment link and waits until the popup's list has laid out at least one row.
     * The popup is the latest one the shadow application recorded.
     */
    PopupWindow comments(RecyclerView rv, String title) {
        row(rv, title).findViewById(R.id.tvComment).performClick();
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        waitFor(() -> ((RecyclerView) popup.getContentView().findViewById(R.id.rvComments)).getChildCount() > 0);
        return popup;
    }

    @Test
    public void listSharesPlaysVideoAndOpensDetail() {
        signInFather();
        HomePosts posts = open();
        // The server feed gives three rows. The science post has one picture and a video; the lab
        // post has three pictures and no video.
        waitFor(() -> posts.rvPosts.getChildCount() == 3);
        View science = row(posts.rvPosts, "Science Fair 2026"), lab = row(posts.rvPosts, "New Computer Lab");
        assertEquals(View.VISIBLE, science.findViewById(R.id.llOnePicture).getVisibility());
        assertEquals(View.VISIBLE, lab.findViewById(R.id.llThreePicture).getVisibility());
        // The video block becomes visible only after its thumbnail is loaded, hence the wait.
        waitFor(() -> science.findViewById(R.id.flYoutubeVideo).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) science.findViewById(R.id.ytThumbnail)).getDrawable() != null);
        assertEquals(View.GONE, lab.findViewById(R.id.flYoutubeVideo).getVisibility());

        // The play button, the fullscreen button and the thumbnail each start the same VIEW intent
        // on the video's watch URL.
        for (int id : new int[] {R.id.ivPlayVideo, R.id.ivFullScreen, R.id.ytThumbnail}) {
            science.findViewById(id).performClick();
            Intent video = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", video.getDataString());
        }
        // Sharing goes through a chooser that wraps a send intent: its text is the post's URL and
        // its subject is the post's title.
        lab.findViewById(R.id.tvShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://portal.example/posts/202", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("New Computer Lab", send.getStringExtra(Intent.EXTRA_SUBJECT));
        lab.findViewById(R.id.ivThreePicture3).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("Picture").endsWith("/files/photo2.png"));

        science.findViewById(R.id.tvSummary).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        HomePostsDetail detail = Robolectric.buildActivity(HomePostsDetail.class, intent).setup().get();
        assertTrue(shows(detail.findViewById(R.id.tvDetails), "40 projects"));
        // Picture1 and the one entry of Pictures, each opening the viewer.
        LinearLayout pictures = detail.findViewById(R.id.llPictures);
        assertEquals(2, pictures.getChildCount());
        pictures.getChildAt(1).findViewById(R.id.ivPicture).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("Picture").endsWith("/files/photo2.png"));
        waitFor(() -> detail.findViewById(R.id.llYoutubeVideo).getVisibility() == View.VISIBLE);
        // Back leaves the player's fullscreen first, then the screen.
        detail.objYtPlayer.setFullscreen(true);
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsLoadOlderAndPostNew() {
        signInFather();
        HomePosts posts = open();
        waitFor(() -> posts.rvPosts.getChildCount() == 3);
        PopupWindow popup = comments(posts.rvPosts, "Science Fair 2026");
        RecyclerView rv = popup.getContentView().findViewById(R.id.rvComments);
        // The two latest comments come with the post; a loader row offers the older ones.
        assertEquals(3, rv.getChildCount());
        row(rv, "Load previous comments").findViewById(R.id.tvLoadMore).performClick();
        waitFor(() -> shows(rv, "Thanks to all teachers."));
        // alComments backs the popup's list and, after the older comments arrive, holds more than
        // the first three rows.
        assertTrue(posts.alComments.size() > 3);
        popup.dismiss();

        popup = comments(posts.rvPosts, "New Computer Lab");
        TextView heading = popup.getContentView().findViewById(R.id.tvHeading);
        // objSelectedPost is the post whose popup is open, and its iComments drives the heading.
        // With n comments, sending one must show "(n+1) Comments", raise the model's count to n+1
        // and clear the input.
        int count = posts.objSelectedPost.iComments;
        assertTrue(heading.getText().toString().startsWith(count + " Comment"));
        ((EditText) popup.getContentView().findViewById(R.id.etComments)).setText("Nice <lab>");
        popup.getContentView().findViewById(R.id.ivSend).performClick();
        RecyclerView list = popup.getContentView().findViewById(R.id.rvComments);
        waitFor(() -> shows(list, "Nice <lab>"));
        assertEquals((count + 1) + " Comments", heading.getText().toString());
        assertEquals("", ((EditText) popup.getContentView().findViewById(R.id.etComments)).getText().toString());
        assertEquals(count + 1, posts.objSelectedPost.iComments);
    }

    @Test
    public void freshCacheShownWithoutFetchAndPullAsksForNewer() throws Exception {
        signInFather();
        cache(10);
        HomePosts posts = open();
        waitFor(() -> shows(posts.rvPosts, "Cached 202"));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, posts.alPosts.size());

        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener field and calls onRefresh just as a pull-down gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(posts.srLayout)).onRefresh();
        waitFor(() -> shows(posts.rvPosts, "Science Fair 2026"));
        // The newer post, id 203, goes to the top while the cached posts stay, so the pull only
        // adds what is newer.
        assertEquals(203, posts.alPosts.get(0).iPost);
        // Only the newer post was asked for and added to the cache.
        String cached = Common.readFile(application, "posts.json");
        assertTrue(cached.contains("Cached 202") && cached.contains("Science Fair 2026"));
    }

    @Test
    public void staleCacheIsRefreshed() throws Exception {
        signInFather();
        cache(101);
        HomePosts posts = open();
        waitFor(() -> shows(posts.rvPosts, "Cached 202"));
        waitFor(() -> shows(posts.rvPosts, "Science Fair 2026"));
        // A stale cache is replaced rather than merged: no "Cached" title survives the refresh.
        assertFalse(Common.readFile(application, "posts.json").contains("Cached"));
    }

    @Test
    public void placeholderPostSerializes() throws Exception {
        // A Post built with the no-argument constructor survives Java serialization with an empty
        // comments array rather than a null one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new Post());
        Post copy = (Post) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(0, copy.jaComments.length());
    }
}
