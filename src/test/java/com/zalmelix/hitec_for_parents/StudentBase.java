/*
 * Shared base for Student screen tests. child asks the test portal's students.php for account
 * 1001's students and builds a Child from the one whose Id matches. open passes that Child to
 * Student as its extra. select, row and lastDownload then let tests switch drawer sections, wait
 * for a list row and read the most recent download request.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Opens a child's Student screen as HomeChilds does, from the portal's students.php reply. A tall screen shows whole lists. */
@Config(qualifiers = "h2000dp")
public abstract class StudentBase extends TestBase {

    /**
     * Throws an AssertionError rather than returning null when no student has this id.
     */
    public Child child(String id) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("AccountId", "1001");
        JSONArray students = new JSONObject(API.POST("students.php", cv)).getJSONArray("Students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            if (s.getString("Id").equals(id)) {
                // Id is compared and parsed as a string. The nested info objects are passed on as
                // JSON text.
                return new Child(Integer.valueOf(s.getString("Id")), s.getString("Name"), s.getString("RegistrationNo"),
                        s.getString("Class"), s.getString("Section"), s.getString("School"), s.getString("Gender"),
                        s.getString("Status"), s.getString("Picture"), s.getJSONObject("PersonalInfo").toString(),
                        s.getJSONObject("EmergencyInfo").toString(), s.getJSONObject("FatherInfo").toString(),
                        s.getJSONObject("MotherInfo").toString());
            }
        }
        throw new AssertionError("no student " + id);
    }

    public Student open(String id) throws Exception {
        // The Child goes in as the "Child" extra, as it does when opened from the children list.
        Intent intent = new Intent(application, Student.class).putExtra("Child", child(id));
        return Robolectric.buildActivity(Student.class, intent).setup().get();
    }

    /** Taps drawer item n and returns the section fragment it shows. */
    public static Fragment select(Student student, int n) {
        student.onNavigationItemSelected(student.nvDrawer.getMenu().getItem(n));
        // Running the pending transactions puts the new section's fragment into flScreen before it
        // is looked up.
        student.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> true);
        return student.getSupportFragmentManager().findFragmentById(R.id.flScreen);
    }

    /** Waits for the list row that shows the text. */
    public static View row(RecyclerView rv, String text) {
        // A one-slot array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitFor(() -> {
            // Only rows currently attached to the RecyclerView are checked, which is why the tall
            // screen matters. If several rows match, the last one wins.
            for (int i = 0; i < rv.getChildCount(); i++) if (shows(rv.getChildAt(i), text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The last request handed to DownloadManager, by the id the app recorded under "Downloads". */
    public static DownloadManager.Request lastDownload(Context c) throws Exception {
        // Takes the last recorded id. If nothing has been recorded yet, the read of index -1
        // throws.
        JSONArray ids = new JSONArray(c.getSharedPreferences(App.APP_INFO, 0).getString("Downloads", "[]"));
        return shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(ids.getLong(ids.length() - 1));
    }

    public static void assertStarted(Intent intent, Class<?> activity) {
        // Compares class names, so only the activity named by the intent's component counts.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }
}
