/*
 * Shows one child's attendance for a month as a calendar grid under a collapsing header that holds
 * the child's name, registration number, class, picture and a status colour. Each student and
 * month is cached in its own JSON file, and the file's age decides the path. A cached file is
 * drawn by LoadAttendanceTask, which starts a silent FetchAttendanceTask when the file is stale.
 * With no file, a FetchAttendanceTask posts to the server, writes the file and hands over to
 * LoadAttendanceTask. The inner tasks read vRoot, objChild, objSnackbar and cActivity, which are
 * set in onCreateView, so a task must not be built before that runs.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pkmmte.view.CircularImageView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAttendance extends Fragment {

    /**
     * These fields are set in onCreateView and read by the listeners and inner task classes.
     */
    public View vRoot;
    public Child objChild;
    public Snackbar objSnackbar;

    public Context cActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = layoutInflater.inflate(R.layout.student_attendance, container, false);

        // The caller must put a Serializable Child under the key "Child". Without arguments,
        // getArguments returns null and this line throws.
        objChild = (Child)getArguments().getSerializable("Child");

        // One Snackbar is made here and shared by every task. Each task constructor resets its
        // text, duration and colours before showing it.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        // This must be set before any task is built, because FetchAttendanceTask builds its
        // ProgressBox from cActivity in a field initializer.
        cActivity = getContext();

        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        collapsingToolbar.setTitle(" ");

        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Tracks whether the name is in the toolbar title, so that on returning to offset 0
            // the title is cleared only once.
            public boolean titleShown = false;
            public int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // Any upward scroll sets the title. For example, offset 0 (fully expanded) shows a
                // blank title, while offset -1 already shows the student's name.
                if (offset <= -1) {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleShown = true;
                } else {
                    if (titleShown) {
                        collapsingToolbar.setTitle(" ");
                        titleShown = false;
                    }
                }
            }
        });

        ((TextView)collapsingToolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView)collapsingToolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The signature key is the picture string itself, so a different picture string gives a
        // different cache entry. Any gender other than "Male" gets the female placeholder.
        GlideApp
                .with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture));

        // The status picks one colour, which is applied to the separator, the picture border and
        // the collapsed scrim. Any status not matched here falls through to the orange branch.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        final Calendar oCalendar = Calendar.getInstance();

        int iYear = oCalendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to get month numbers 1 to 12.
        int iMonth = oCalendar.get(Calendar.MONTH) + 1;

        // The month is zero-padded to two digits, so month 3 gives "03" and month 11 stays "11".
        // The key has the form year-MM.
        String sMonthYear = iYear + "-" + (iMonth < 10 ? "0" : "") + iMonth;

        // The name has the form "attendance-<student>-<year-MM>.json". The click listener and both
        // tasks rebuild it by hand in the same form, so all of them must change together.
        StringBuilder sb = new StringBuilder();
        sb.append("attendance");
        sb.append("-").append(objChild.iStudent);
        sb.append("-").append(sMonthYear);
        sb.append(".json");

        String sFileName = sb.toString();

        // The current month's cache is refreshed after 5 minutes
        long lCashedTime = Common.getModifiedTime(cActivity, sFileName);
        // A time above zero means a cached file exists. That file is drawn first. If it is older
        // than App.CACHE_TIME, bRefresh is true and a silent fetch follows. With no file, a
        // non-silent fetch shows the progress box.
        if (lCashedTime > 0)
            new LoadAttendanceTask(((System.currentTimeMillis() > (lCashedTime + App.CACHE_TIME)) ? true : false), sMonthYear).execute();
        else
            new FetchAttendanceTask(false, sMonthYear).execute();

        // Both arrows share one listener. The month each arrow opens is read from its content
        // description, which LoadAttendanceTask sets.
        vRoot.findViewById(R.id.ivPrevMonth).setOnClickListener(MonthClickListener);
        vRoot.findViewById(R.id.ivNextMonth).setOnClickListener(MonthClickListener);

        return vRoot;
    }

    public View.OnClickListener MonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sMonthYear = v.getContentDescription().toString();
            // An empty description means no adjacent month was given, so nothing is loaded.
            if ((sMonthYear != null) && (!sMonthYear.equalsIgnoreCase(""))) {
                // Other months' cache is refreshed after 30 minutes
                long lCashedTime = Common.getModifiedTime(cActivity, "attendance-" + objChild.iStudent + "-" + sMonthYear + ".json");
                if (lCashedTime > 0)
                    new LoadAttendanceTask(((System.currentTimeMillis() > (lCashedTime + (1800 * 1000))) ? true : false), sMonthYear).execute();
                else
                    new FetchAttendanceTask(false, sMonthYear).execute();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The snackbar may be showing with an indefinite duration, so it is dismissed here to stop
        // it outliving the screen.
        if (objSnackbar != null) objSnackbar.dismiss();
    }

    /**
     * Posts the account, student and year-month to attendance.php on a worker thread. It caches a
     * good reply and then redraws through LoadAttendanceTask.
     */
    public class FetchAttendanceTask extends AsyncTask<Void, Void, String> {

        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        /**
         * When true, the progress is shown on the snackbar instead of the modal progress box. This
         * is used for a background refresh after cached data is already on screen.
         */
        public boolean silent;
        public String sMonthYear;

        public FetchAttendanceTask(boolean silent, String sMonthYear) {
            this.silent = silent;
            this.sMonthYear = sMonthYear;
            // Runs on the caller's thread at construction time, before execute, which also resets
            // the text, duration and colour after an earlier error.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Student", objChild.iStudent);
            contentValues.put("YearMonth", sMonthYear);
            return API.POST("attendance.php", contentValues);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (silent) objSnackbar.show();
            else progressBox.show();
        }

        @Override
        public void onPostExecute(String sJsonString) {
            try {
                // A null or malformed reply throws here and reaches the catch, which shows the
                // error snackbar.
                JSONObject oJsonObject = new JSONObject(sJsonString);
                if (oJsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    // The response is cached only when Status is "OK", and the screen is redrawn
                    // from the written file rather than from the string in memory. If the write
                    // fails, the error below is shown.
                    if (Common.writeFile(cActivity, "attendance-" + objChild.iStudent + "-" + sMonthYear + ".json", sJsonString)) {
                        new LoadAttendanceTask(false, sMonthYear).execute();
                    } else {
                        throw new Exception("The cache file was not written");
                    }
                } else {
                    // A reply whose Status is not "OK" is not cached. The error stays up for
                    // LENGTH_LONG.
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                // This branch sets no duration, so the snackbar keeps the LENGTH_INDEFINITE set in
                // the constructor.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // The progress box was shown only in non-silent mode, so only that mode dismisses it.
            // This runs after the success and the failure paths alike.
            if ((!silent) && (progressBox.isShowing())) progressBox.dismiss();
        }
    }

    /**
     * Reads the cached file for sMonthYear on a worker thread, fills in the totals, month label,
     * arrows and day grid, and can then start a refresh.
     */
    public class LoadAttendanceTask extends AsyncTask<Void, Void, String> {
        /**
         * When true, a silent FetchAttendanceTask for the same month starts after drawing, so
         * stale data is shown at once and replaced once the fetch completes.
         */
        public boolean bRefresh;
        public String sMonthYear;

        public LoadAttendanceTask(boolean bRefresh, String sMonthYear) {
            this.bRefresh = bRefresh;
            this.sMonthYear = sMonthYear;
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids) {
            return Common.readFile(StudentAttendance.this.cActivity, "attendance-" + objChild.iStudent + "-" + sMonthYear + ".json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String s) {
            try {
                // A null or empty read leaves every view as it was but still dismisses the
                // snackbar.
                if (s!= null && !s.equalsIgnoreCase("")) {
                    JSONObject oJsonObject = new JSONObject(s);
                    // This local shadows the field. The label uses the server's "MonthYear", while
                    // the file name and the refresh at the end use the field's key.
                    String sMonthYear = oJsonObject.getString("MonthYear");
                    String sPrevMonth = oJsonObject.getString("PrevMonth");
                    String sNextMonth = oJsonObject.getString("NextMonth");
                    String sPresent = oJsonObject.getString("Presents");
                    String sAbsent = oJsonObject.getString("Absents");
                    String sLeave = oJsonObject.getString("Leaves");
                    String sHoliday = oJsonObject.getString("Holidays");
                    ((TextView)vRoot.findViewById(R.id.tvPresents)).setText(sPresent);
                    ((TextView)vRoot.findViewById(R.id.tvAbsents)).setText(sAbsent);
                    ((TextView)vRoot.findViewById(R.id.tvLeaves)).setText(sLeave);
                    ((TextView)vRoot.findViewById(R.id.tvHolidays)).setText(sHoliday);
                    ((TextView)vRoot.findViewById(R.id.tvMonthYear)).setText(sMonthYear);
                    // The adjacent month key is kept in the arrow's content description for
                    // MonthClickListener. An empty key hides the arrow, so the user cannot move
                    // past the months the server gives.
                    vRoot.findViewById(R.id.ivPrevMonth).setContentDescription(sPrevMonth);
                    vRoot.findViewById(R.id.ivPrevMonth).setVisibility(sPrevMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                    vRoot.findViewById(R.id.ivNextMonth).setContentDescription(sNextMonth);
                    vRoot.findViewById(R.id.ivNextMonth).setVisibility(sNextMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                    // There are 42 cells, six rows of seven columns, enough for any month however
                    // its first day falls.
                    int[] iDateCellsIds = {
                            R.id.tvDay1, R.id.tvDay2, R.id.tvDay3, R.id.tvDay4, R.id.tvDay5, R.id.tvDay6, R.id.tvDay7,
                            R.id.tvDay8, R.id.tvDay9, R.id.tvDay10, R.id.tvDay11, R.id.tvDay12, R.id.tvDay13, R.id.tvDay14,
                            R.id.tvDay15, R.id.tvDay16, R.id.tvDay17, R.id.tvDay18, R.id.tvDay19, R.id.tvDay20, R.id.tvDay21,
                            R.id.tvDay22, R.id.tvDay23, R.id.tvDay24, R.id.tvDay25, R.id.tvDay26, R.id.tvDay27, R.id.tvDay28,
                            R.id.tvDay29, R.id.tvDay30, R.id.tvDay31, R.id.tvDay32, R.id.tvDay33, R.id.tvDay34, R.id.tvDay35,
                            R.id.tvDay36, R.id.tvDay37, R.id.tvDay38, R.id.tvDay39, R.id.tvDay40, R.id.tvDay41, R.id.tvDay42
                    };
                    JSONArray jaAttendance = oJsonObject.getJSONArray("Attendance");
                    // Array entries past 42 are ignored. Cells past the array's end are not
                    // touched and keep whatever they showed before.
                    for (int i = 0; i < 42; i++) {
                        if (i < jaAttendance.length()) {
                            String sDate = jaAttendance.getJSONObject(i).getString("Day");
                            String sStatus = jaAttendance.getJSONObject(i).getString("Status");
                            int iResId = R.drawable.attendance_none;
                            // A Day of a single space marks a padding cell, which keeps the
                            // attendance_none background.
                            if (!sDate.equalsIgnoreCase(" ")) {
                                // The letters P, A, L and H map to their own drawables. Any other
                                // status gets the weekend look in the seventh column and the plain
                                // day look elsewhere. For example, i = 6 gives 7 % 7 = 0
                                // (weekend), while i = 5 gives a normal day.
                                iResId = sStatus.equalsIgnoreCase("P") ? R.drawable.attendance_present
                                        : (sStatus.equalsIgnoreCase("A") ? R.drawable.attendance_absent
                                                : (sStatus.equalsIgnoreCase("L") ? R.drawable.attendance_leave
                                                        : (sStatus.equalsIgnoreCase("H") ? R.drawable.attendance_holiday
                                                                : (((i + 1) % 7 == 0) ? R.drawable.attendance_weekend : R.drawable.attendance_day))));
                            }
                            ((TextView)vRoot.findViewById(iDateCellsIds[i])).setText(sDate);
                            vRoot.findViewById(iDateCellsIds[i]).setBackgroundResource(iResId);
                        }
                    }
                }

                // Reached after a successful draw or an empty file. Parse errors skip it and show
                // the error text instead.
                objSnackbar.dismiss();
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Runs whether or not parsing succeeded, so a stale or unreadable cache still triggers
            // a fetch for the requested month key.
            if (bRefresh) new FetchAttendanceTask(true, sMonthYear).execute();
        }
    }
}
