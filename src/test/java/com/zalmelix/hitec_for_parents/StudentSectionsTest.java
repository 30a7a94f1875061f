/*
 * Each test signs in as the father, opens a student's screen and switches to one section by its
 * drawer position, then checks the rows that section builds from the portal's replies. The
 * sections covered are homework pictures and files, timetable day tabs, the attendance month grid,
 * expandable billing and exam rows, documents and teacher comments. Downloads are read back from
 * the last DownloadManager request, and picture taps from the next intent the activity started.
 * Two tests rewrite a section's cached JSON through Common and reload it, proving that a record
 * with a known Id is replaced or added. The last test shows the error path for a student the
 * signed-in account does not own.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class StudentSectionsTest extends StudentBase {

    @Test
    public void homeworkPicturesFilesAndDetail() throws Exception {
        signInFather();
        Student student = open("101");
        // Drawer position 2 is Homework, in the same order as the TAGS array in StudentTest, so
        // the fragment can be cast to StudentHomework.
        StudentHomework homework = (StudentHomework) select(student, 2);
        // Later checks go through these row views rather than the whole list, so text in another
        // subject's row cannot satisfy them.
        View english = row(homework.rvHomework, "English"), maths = row(homework.rvHomework, "Mathematics");
        // shows() matches substrings of visible TextViews, so "worksheet" passes whether or not
        // the label keeps the file's extension.
        assertTrue(shows(english, "10 Dec 2026") && shows(english, "Write a paragraph on My School") && shows(english, "worksheet"));
        // The English homework has two pictures and one file, so the two-picture block is shown
        // while the single-picture block and the second file row are gone.
        assertEquals(View.VISIBLE, english.findViewById(R.id.llTwoPicture).getVisibility());
        assertEquals(View.GONE, english.findViewById(R.id.llOnePicture).getVisibility());
        assertEquals(View.GONE, english.findViewById(R.id.llFile2).getVisibility());
        // The Mathematics row has no pictures and no files, so both blocks are gone from its row.
        assertEquals(View.GONE, maths.findViewById(R.id.llTwoPicture).getVisibility());
        assertEquals(View.GONE, maths.findViewById(R.id.llFiles).getVisibility());

        // getNextStartedActivity consumes the intent, so each tap is checked against its own
        // intent and not an earlier one.
        english.findViewById(R.id.ivTwoPicture2).performClick();
        Intent picture = shadowOf(student).getNextStartedActivity();
        assertStarted(picture, Picture.class);
        // Only the end of the URL is compared, so the check does not depend on the host and port
        // the files are served from.
        assertTrue(picture.getStringExtra("Picture").endsWith("/files/photo2.png"));
        english.findViewById(R.id.tvFile1).performClick();
        // A file tap queues a DownloadManager request instead of starting an activity; its title
        // is the last path segment of the link.
        DownloadManager.Request request = lastDownload(student);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/worksheet.pdf"));
        assertEquals("worksheet.pdf", shadowOf(request).getTitle().toString());

        english.findViewById(R.id.tvDetails).performClick();
        Intent detail = shadowOf(student).getNextStartedActivity();
        assertStarted(detail, StudentHomeworkDetail.class);
        // Robolectric records started activities but does not launch them, so the test builds the
        // detail screen itself from the captured intent.
        StudentHomeworkDetail screen = Robolectric.buildActivity(StudentHomeworkDetail.class, detail).setup().get();
        // The content root lets shows() search the whole screen, whatever the toolbar and body
        // layouts are.
        View root = screen.findViewById(android.R.id.content);
        assertTrue(shows(root, "English") && shows(root, "10 Dec 2026") && shows(root, "Write a paragraph on My School"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTwoPicture).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llThreePicture).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llFile2).getVisibility());
        // In the detail screen the first picture is reached through ivOnePicture even though the
        // two-picture block is the visible one, and it opens photo1.
        screen.findViewById(R.id.ivOnePicture).performClick();
        picture = shadowOf(screen).getNextStartedActivity();
        assertStarted(picture, Picture.class);
        assertTrue(picture.getStringExtra("Picture").endsWith("/files/photo1.png"));
        // The detail screen downloads through the file icon, while the list row was tapped on the
        // file text.
        screen.findViewById(R.id.ivFile1).performClick();
        request = lastDownload(screen);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/worksheet.pdf"));
        // Clicking the home menu item stands for the toolbar's Up arrow, which must finish the
        // detail screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // A file link whose last segment has no extension, on a host with dots
        Homework notes = new Homework(9, "Art", "", "", "", "", "", Host.portal.getBaseUrl() + "notes", "", "");
        // putExtra replaces the "Homework" extra of the same intent, so the screen is built for
        // the hand-made record. The label and the title must both be exactly "notes": no extension
        // is invented, and nothing before the last slash, such as the dotted host, is taken in.
        screen = Robolectric.buildActivity(StudentHomeworkDetail.class, detail.putExtra("Homework", notes)).setup().get();
        assertEquals("notes", text(screen.findViewById(R.id.llFile1), R.id.tvFile1));
        screen.findViewById(R.id.ivFile1).performClick();
        assertEquals("notes", shadowOf(lastDownload(screen)).getTitle().toString());
    }

    @Test
    public void timetableDayTabsWithPeriods() throws Exception {
        signInFather();
        // Position 3 is Timetable.
        StudentTimetable timetable = (StudentTimetable) select(open("101"), 3);
        // The tabs exist only once the timetable's background fetch has returned, so waitFor idles
        // the main looper until all six are present.
        waitFor(() -> timetable.tabLayout != null && timetable.tabLayout.getTabCount() == 6);
        String[] days = {"MON", "TUE", "WED", "THU", "FRI", "SAT"};
        // Six tabs run Monday to Saturday, and none is made for Sunday.
        for (int i = 0; i < 6; i++) assertEquals(days[i], timetable.tabLayout.getTabAt(i).getText().toString());
        // objAdapter.getItem(i) is the day fragment behind tab i, so index 0 is Monday and index 5
        // is Saturday.
        RecyclerView monday = ((StudentTimetableDay) timetable.objAdapter.getItem(0)).rvPeriods;
        View english = row(monday, "English"), maths = row(monday, "Mathematics");
        assertTrue(shows(english, "08:00 - 08:40") && shows(english, "Ms. Sara Khan") && shows(maths, "Mr. Bilal Shah"));
        assertTrue(shows(row(monday, "Science"), "09:20 - 10:00"));
        // The picture view is set per period: it is shown in the English row and gone in the
        // Mathematics row of the same day.
        assertEquals(View.VISIBLE, english.findViewById(R.id.civPicture).getVisibility());
        assertEquals(View.GONE, maths.findViewById(R.id.civPicture).getVisibility());
        // Selecting a tab must move the ViewPager to the same index.
        timetable.tabLayout.getTabAt(5).select();
        assertEquals(5, timetable.viewPager.getCurrentItem());
        RecyclerView saturday = ((StudentTimetableDay) timetable.objAdapter.getItem(5)).rvPeriods;
        assertTrue(shows(row(saturday, "Art"), "Ms. Sara Khan"));
        // Saturday has a single period, and it is the row checked above.
        assertEquals(1, saturday.getChildCount());
    }

    @Test
    public void timetableLeftDuringFirstLoad() throws Exception {
        signInFather();
        // PausedExecutorService holds the AsyncTask's background work until runAll, which lets the
        // test leave the section while the first fetch is still pending.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Student student = open("101");
        StudentTimetable timetable = (StudentTimetable) select(student, 3);
        // Position 1 is Parents.
        select(student, 1); // Parents, before the timetable's fetch has run
        executor.runAll();
        // Idling the main looper delivers the task's result after the section was replaced; the
        // adapter must stay empty and the progress dialog must not be left showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, timetable.objAdapter.getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the timetable's progress box
    }

    @Test
    public void attendanceMonthGridCountsAndMonths() throws Exception {
        signInFather();
        // Position 4 is Attendance.
        StudentAttendance attendance = (StudentAttendance) select(open("101"), 4);
        // Months are taken from the current date, as the portal keys its stored months as offsets
        // from the current month.
        YearMonth now = YearMonth.now(), before = now.minusMonths(1);
        checkMonth(attendance, now);
        View prev = attendance.vRoot.findViewById(R.id.ivPrevMonth), next = attendance.vRoot.findViewById(R.id.ivNextMonth);
        assertEquals(View.VISIBLE, prev.getVisibility());
        // The arrows carry their target month as the content description, in YearMonth's yyyy-MM
        // form.
        assertEquals(before.toString(), prev.getContentDescription().toString());
        // On the latest stored month the portal sends an empty NextMonth, so the forward arrow is
        // hidden.
        assertEquals(View.GONE, next.getVisibility());

        // After going back a month, the forward arrow must reappear and point at the current
        // month.
        prev.performClick();
        checkMonth(attendance, before);
        assertEquals(now.toString(), next.getContentDescription().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        checkMonth(attendance, now);
    }

    /** The month's title, counts and 42 cells as the portal replies for that month. */
    void checkMonth(StudentAttendance attendance, YearMonth month) throws Exception {
        String title = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
        // The title changes only after the month's reply arrives, so waiting on it makes sure the
        // counts and cells below belong to that month.
        waitFor(() -> ((TextView) attendance.vRoot.findViewById(R.id.tvMonthYear)).getText().toString().equals(title));
        ContentValues cv = new ContentValues();
        cv.put("AccountId", "1001");
        cv.put("Student", 101);
        cv.put("YearMonth", month.toString());
        // The expected values are fetched from the portal for the same account, student and month,
        // because the grid depends on today's date and cannot be fixed in the test.
        JSONObject reply = new JSONObject(API.POST("attendance.php", cv));
        int[] counts = {R.id.tvPresents, R.id.tvAbsents, R.id.tvLeaves, R.id.tvHolidays};
        String[] keys = {"Presents", "Absents", "Leaves", "Holidays"};
        for (int i = 0; i < 4; i++) assertEquals(reply.getString(keys[i]), text(attendance.vRoot, counts[i]));
        // At least one present day is required, so the comparison cannot pass on an all-zero
        // month.
        assertTrue(Integer.parseInt(reply.getString("Presents")) > 0);
        JSONArray cells = reply.getJSONArray("Attendance");
        // The grid is 6 weeks of 7 days, Monday first, and blank cells carry a " " day.
        for (int i = 0; i < 42; i++) {
            // The cell ids tvDay1 to tvDay42 are looked up by reflection on the static fields of
            // R.id, hence getInt(null).
            TextView cell = attendance.vRoot.findViewById(R.id.class.getField("tvDay" + (i + 1)).getInt(null));
            assertEquals(cells.getJSONObject(i).getString("Day"), cell.getText().toString());
            String status = cells.getJSONObject(i).getString("Status");
            // An empty status maps to 0. This covers Sundays, days after today, "-" days and
            // padding cells, and the background of those cells is not checked.
            int drawable = status.equals("P") ? R.drawable.attendance_present : status.equals("A") ? R.drawable.attendance_absent
                    : status.equals("L") ? R.drawable.attendance_leave : status.equals("H") ? R.drawable.attendance_holiday : 0;
            // Robolectric's drawable shadow reports the resource id the background was created
            // from.
            if (drawable != 0) assertEquals(drawable, shadowOf(cell.getBackground()).getCreatedFromResId());
        }
    }

    /**
     * The view must exist and be a TextView, or this throws instead of failing an assertion.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void billingVoucherDetailsAndDownload() throws Exception {
        signInFather();
        Student student = open("101");
        // Position 5 is Billing.
        StudentBilling billing = (StudentBilling) select(student, 5);
        // Billing rows are found by their voucher number.
        View paid = row(billing.rvBilling, "FV-26-1101"), unpaid = row(billing.rvBilling, "FV-26-1201");
        assertTrue(shows(paid, "Fee for November 2026") && shows(paid, "Rs 5400") && shows(unpaid, "20 Dec 2026"));
        View arrow = paid.findViewById(R.id.ivArrow), details = paid.findViewById(R.id.llDetails);
        // The arrow's content description records the row's state, "Right" when collapsed and
        // "Down" when expanded, so the test needs no image comparison.
        assertEquals("Right", arrow.getContentDescription().toString());
        assertEquals(View.GONE, details.getVisibility());
        arrow.performClick();
        assertEquals("Down", arrow.getContentDescription().toString());
        assertEquals(View.VISIBLE, details.getVisibility());
        // The paid voucher's breakdown holds two fee lines.
        assertEquals(2, ((LinearLayout) paid.findViewById(R.id.llVoucherDetails)).getChildCount());
        for (String text : new String[] {"Tuition Fee", "Sibling concession 10%", "Rs 5000", "Computer Fee", "Rs 400", "10%", "08 Nov 2026", "01 Nov 2026"}) {
            assertTrue(text, shows(details, text));
        }
        // The paid voucher has no fine line, and the unpaid one has neither a paid date nor a
        // concession line.
        assertEquals(View.GONE, paid.findViewById(R.id.llFine).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.llPaidDate).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.llConcession).getVisibility());
        arrow.performClick();
        assertEquals("Right", arrow.getContentDescription().toString());
        assertEquals(View.GONE, details.getVisibility());

        paid.findViewById(R.id.tvFile).performClick();
        DownloadManager.Request request = lastDownload(student);
        // The link is compared in full, unlike the file links above, which are matched only by
        // their end. The fee Id goes into the query string and, with ".pdf", into the title.
        assertEquals("https://portal.example/api/parents/download-fee.php?FeeId=FV-26-1101", shadowOf(request).getUri().toString());
        assertEquals("FV-26-1101.pdf", shadowOf(request).getTitle().toString());
    }

    @Test
    public void examResultsWithSubjectRows() throws Exception {
        signInFather();
        // Position 6 is Exams.
        StudentExams exams = (StudentExams) select(open("101"), 6);
        View pass = row(exams.rvExams, "First Term"), fail = row(exams.rvExams, "Monthly Test (October)");
        assertTrue(shows(pass, "251") && shows(pass, "300") && shows(fail, "22"));
        // The status strip of a passed exam and of a failed one have different fixed colours.
        assertEquals(0xff00aa00, ((ColorDrawable) pass.findViewById(R.id.llStatus).getBackground()).getColor());
        assertEquals(0xffcc0000, ((ColorDrawable) fail.findViewById(R.id.llStatus).getBackground()).getColor());
        View arrow = pass.findViewById(R.id.ivArrow), details = pass.findViewById(R.id.llDetails);
        assertEquals("Right", arrow.getContentDescription().toString());
        assertEquals(View.GONE, details.getVisibility());
        arrow.performClick();
        assertEquals("Down", arrow.getContentDescription().toString());
        assertEquals(View.VISIBLE, details.getVisibility());
        // The expanded first-term result lists three subject rows.
        assertEquals(3, ((LinearLayout) pass.findViewById(R.id.llExamResult)).getChildCount());
        for (String text : new String[] {"Mathematics", "Mr. Bilal Shah", "90", "A+", "Science", "77", "Good effort, keep it up."}) assertTrue(text, shows(details, text));
        arrow.performClick();
        assertEquals("Right", arrow.getContentDescription().toString());
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void reloadReplacesChangedRecords() throws Exception {
        signInFather();
        Student student = open("101");
        StudentBilling billing = (StudentBilling) select(student, 5);
        // The row is looked up before the cache is changed, so the section has loaded its first
        // reply.
        row(billing.rvBilling, "FV-26-1201");
        recache(student, "billing-101.json", 702, "Amount", "5900");
        // The section is reloaded from its cache file; the row must now show the new amount of
        // record 702.
        billing.new CacheLoadTask(false).execute();
        row(billing.rvBilling, "Rs 5900");

        StudentExams exams = (StudentExams) select(student, 6);
        row(exams.rvExams, "Monthly Test (October)");
        recache(student, "exams-101.json", 802, "Marks", "37");
        exams.new CachedExamsLoadTask(false).execute();
        // waitFor polls until the reload of record 802 reaches the row that still has the same
        // title.
        waitFor(() -> shows(row(exams.rvExams, "Monthly Test (October)"), "37"));
    }

    /** Rewrites a cached reply as a refresh does, with one field of the record of that Id changed. */
    static void recache(Student student, String file, int id, String key, String value) throws Exception {
        // Every record with the Id is changed; if none matches, the file is written back
        // unchanged.
        JSONArray cached = new JSONArray(Common.readFile(student, file));
        for (int i = 0; i < cached.length(); i++) if (cached.getJSONObject(i).getInt("Id") == id) cached.getJSONObject(i).put(key, value);
        // writeFile's result is asserted, so a failed write stops the test here and not at a
        // later, less clear check.
        assertTrue(Common.writeFile(student, file, cached.toString()));
    }

    @Test
    public void documentFilesAndPictures() throws Exception {
        signInFather();
        Student student = open("101");
        // Position 7 is Documents.
        StudentDocuments documents = (StudentDocuments) select(student, 7);
        View form = row(documents.rvDocuments, "Admission Form"), certificate = row(documents.rvDocuments, "Character Certificate");
        assertTrue(shows(form, "Copy of the admission form filed in 2019.") && shows(form, "worksheet"));
        // The certificate has neither a file nor details, so both blocks are gone.
        assertEquals(View.GONE, certificate.findViewById(R.id.llFile).getVisibility());
        assertEquals(View.GONE, certificate.findViewById(R.id.llDetails).getVisibility());
        form.findViewById(R.id.ivFile).performClick();
        DownloadManager.Request request = lastDownload(student);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/worksheet.pdf"));
        assertEquals("worksheet.pdf", shadowOf(request).getTitle().toString());

        // The portal's data has no picture document: add one to the app's fresh cache, then reopen the section.
        JSONArray cached = new JSONArray(Common.readFile(student, "documents-101.json"));
        // Replacing "api/parents/" in the base URL gives the /files/ path on the same host.
        String url = Host.portal.getBaseUrl().replace("api/parents/", "files/photo1.png");
        cached.put(new JSONObject().put("Id", 903).put("Title", "Class Photo").put("Details", "").put("File", url));
        assertTrue(Common.writeFile(student, "documents-101.json", cached.toString()));
        // Switching to Comments (8) and back rebuilds Documents, so it reads the rewritten cache.
        select(student, 8);
        documents = (StudentDocuments) select(student, 7);
        View photo = row(documents.rvDocuments, "Class Photo");
        // A picture link shows the picture block instead of the file block.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.llPicture).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.llFile).getVisibility());
        photo.findViewById(R.id.ivPicture).performClick();
        Intent picture = shadowOf(student).getNextStartedActivity();
        assertStarted(picture, Picture.class);
        // The URL reaches Picture exactly as stored.
        assertEquals(url, picture.getStringExtra("Picture"));
    }

    @Test
    public void teacherCommentsByNature() throws Exception {
        signInFather();
        // Position 8 is Comments.
        StudentComments comments = (StudentComments) select(open("101"), 8);
        String[] titles = {"Excellent participation", "Homework", "Late arrival", "Discipline"};
        // The colours pair with the titles by index, one background for each comment's nature.
        int[] colours = {0xffd9efd9, 0xfff1fcf1, 0xfffff2f2, 0xfff5dede};
        for (int i = 0; i < 4; i++) {
            View comment = row(comments.rvComments, titles[i]);
            // The title is used as the assertion message, so a failure names the comment.
            assertEquals(titles[i], colours[i], ((ColorDrawable) comment.findViewById(R.id.llBackground).getBackground()).getColor());
        }
        assertTrue(shows(row(comments.rvComments, "Excellent participation"), "Ali led his group in the science fair."));
        assertTrue(shows(row(comments.rvComments, "Late arrival"), "20 Nov 2026"));
    }

    @Test
    public void sectionOfStudentNotLinkedToAccountShowsError() throws Exception {
        // The student record is taken before signing in to the mother's account.
        Child ali = child("101");
        signIn("1002", MOTHER, "Mother"); // the mother's account has only student 102
        // The Student activity is built directly with a child the signed-in account does not own;
        // the portal refuses the section for that student.
        Student student = Robolectric.buildActivity(Student.class, new Intent(application, Student.class).putExtra("Child", ali)).setup().get();
        StudentHomework homework = (StudentHomework) select(student, 2);
        // The snackbar shows the app's generic error text, not the portal's refusal message.
        waitFor(() -> text(homework.objSnackbar.getView(), R.id.snackbar_text).equals("An ERROR occurred, please re-try"));
        assertEquals(0, homework.objAdapter.getItemCount());
        // A modified time of 0 shows that the refused reply left no homework cache for this
        // student.
        assertEquals(0, Common.getModifiedTime(student, "homework-101.json"));
    }
}
