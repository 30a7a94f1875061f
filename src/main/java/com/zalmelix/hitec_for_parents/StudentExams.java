/*
 * Shows one student's exam results: a collapsing header with the child's name, registration
 * number, class and picture, tinted by status, over a list of exams that each expand to
 * per-subject rows. Data always reaches the list through a cache file named "exams-<student
 * id>.json": CachedExamsLoadTask parses it into the adapter, while ServerExamsFetchTask posts to
 * exams.php, writes the returned array to that file and then starts a fresh cache load. The
 * fragment, the adapter and both tasks share alExams, objAdapter and one snackbar. onCreateView
 * must set objChild, cActivity, objSnackbar and objAdapter before any task is built, because the
 * task constructors and callbacks use them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pkmmte.view.CircularImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs an argument bundle holding a Serializable Child under the key "Child", which onCreateView
 * reads before building anything.
 */
public class StudentExams extends Fragment
{
    //region Variables
    public View vRoot;
    /**
     * Set in onCreateView; both tasks use it to read and write the cache file, and the server task
     * also uses it to build its progress box.
     */
    public Context cActivity;

    /**
     * Its iStudent names the cache file and is sent to the server, and its sSchool decides whether
     * each exam row shows its school.
     */
    public Child objChild;

    /**
     * A single snackbar reused for the "Refreshing ..." notice and for every error message, so
     * each task constructor restyles it before use.
     */
    public Snackbar objSnackbar;

    /**
     * The same list object is held by objAdapter, so changes made here or through the adapter are
     * seen by both; the load task sorts it in place.
     */
    public ArrayList<Exam> alExams;
    public RecyclerView rvExams;
    public ExamsAdapter objAdapter;

    //endregion Variables

    //region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        vRoot = inflater.inflate(R.layout.student_exams, container, false);

        // If the fragment was created without arguments, getArguments() returns null and this line
        // throws before anything is shown.
        objChild = (Child)getArguments().getSerializable("Child");

        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        // A one-space title keeps the expanded header showing the student details instead of a
        // title; the variable is final so the offset listener below can use it.
        final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // collapsed records whether the name is showing, so the blank title is set back only
            // once on the way down; totalScrollRange is captured on the first callback.
            public boolean collapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(totalScrollRange == -1)
                    totalScrollRange = appBarLayout.getTotalScrollRange();

                // Any upward scroll counts as collapsed: an offset of -1 already shows the name,
                // and only an offset of 0 restores the blank title.
                if(verticalOffset <= -1)
                {
                    ctLayout.setTitle(objChild.sName);
                    collapsed = true;
                }
                else
                {
                    if(collapsed)
                    {
                        ctLayout.setTitle(" ");
                        collapsed = false;
                    }
                }
            }
        });

        ((TextView)ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " +objChild.sRegistrationNo);
        ((TextView)ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass +" (" +objChild.sSection +")");

        // Load the picture with Glide, keyed by its URL so a changed URL is loaded again
        String sUrl = objChild.sPicture;

        // The placeholder is the male image when sGender equals "Male" ignoring case and the
        // female image for any other value; thumbnail(0.5f) shows a half-size load first.
        GlideApp.with(getActivity())
                .load(sUrl)
                .signature(new ObjectKey(sUrl))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)ctLayout.findViewById(R.id.civPicture));

        // The status picks one colour that is applied to the separator, the picture border and the
        // scrim seen when the toolbar collapses; any status other than the three tested strings
        // gets the last colour.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // Setup recycler view for exam results, stacked from the bottom
        rvExams = vRoot.findViewById(R.id.rvExams);

        alExams = new ArrayList<>();
        objAdapter = new ExamsAdapter(alExams);
        rvExams.setHasFixedSize(false);
        rvExams.setAdapter(objAdapter);

        // With reverse layout, index 0 is drawn at the bottom and stackFromEnd anchors the rows to
        // the bottom edge, so after the load task's sort the highest iExam sits lowest on screen.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        layoutManager.scrollToPosition(0);
        rvExams.setLayoutManager(layoutManager);

        // Check if exam results are cached and decide about cache use and/ or server refresh
        long lCacheTime = Common.getModifiedTime(cActivity, "exams-" +objChild.iStudent +".json");
        // A modified time above zero means a cache file exists, so cached exams are shown at once
        // without waiting for the network.
        if(lCacheTime > 0L)
        {
            long now = System.currentTimeMillis();
            // Both sides are in milliseconds; for example, a file written at time t is reloaded
            // from the server once now exceeds t + App.CACHE_TIME, and at exactly that sum it is
            // not.
            boolean mustRefresh = (now > (lCacheTime + App.CACHE_TIME));

            CachedExamsLoadTask objTask = new CachedExamsLoadTask(mustRefresh);
            objTask.execute();
        }
        else
        {
            // With nothing cached, the fetch uses the progress box instead of the snackbar, since
            // the list is still empty.
            ServerExamsFetchTask objTask = new ServerExamsFetchTask(false);
            objTask.execute();
        }

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The snackbar may have been shown with an indefinite duration, so it is dismissed here
        // when the fragment stops being in the foreground.
        if(objSnackbar != null)
            objSnackbar.dismiss();
    }
    //endregion Overrides

    //region Loaders
    public class ServerExamsFetchTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Shown and dismissed only when useSnackbar is false, though it is created in the
         * constructor in both cases.
         */
        public ProgressBox progressBox;
        public boolean useSnackbar;

        public ServerExamsFetchTask(boolean snackBarToReplaceProgress)
        {
            progressBox = ProgressBox.setup(cActivity);

            this.useSnackbar = snackBarToReplaceProgress;

            // The snackbar is shared by both tasks and the error paths. Its text, duration and
            // colours are reset on each new task because a prior error changes them.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids)
        {
            // The request carries the account id held by App and the student id; whatever string
            // API.POST returns is passed on to onPostExecute.
            ContentValues cvData = new ContentValues();
            cvData.put("AccountId", App.sAccountId);
            cvData.put("Student", objChild.iStudent);

            return API.POST("exams.php", cvData);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // The snackbar is used when refreshing over exams already on screen; the progress box
            // covers the first load from an empty list.
            if(useSnackbar)
                objSnackbar.show();
            else
                progressBox.show();
        }

        @Override
        public void onPostExecute(String response)
        {
            try
            {
                // A response that is not a JSON object, or one without a Status key, throws here
                // and ends in the catch branch.
                JSONObject joResponse = new JSONObject(response);
                String sStatus = joResponse.getString("Status");

                // Only a Status of "OK", in any letter case, is treated as success; any other
                // value shows a long-duration error.
                if(sStatus.equalsIgnoreCase("OK"))
                {
                    JSONArray jadata = joResponse.getJSONArray("Exams");

                    // The server result reaches the list only through the cache file. If the write
                    // fails, the error below is shown.
                    if(Common.writeFile(cActivity, "exams-" +objChild.iStudent +".json", jadata.toString()))
                    {
                        // Passing false stops this reload from starting another server fetch, so
                        // the chain ends after one round.
                        CachedExamsLoadTask objTask = new CachedExamsLoadTask(false);
                        objTask.execute();
                    }
                    else
                    {
                        // Thrown so that a failed write reaches the same error display as a parse
                        // failure.
                        throw new Exception("The cache file was not written");
                    }
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception exc)
            {
                // The duration is not changed here, so it stays indefinite as set in the
                // constructor, and the error stays until something dismisses it.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after both success and error, and closes the progress box only when it was the
            // indicator this task showed.
            if(!useSnackbar)
            {
                if(progressBox.isShowing())
                {
                    progressBox.dismiss();
                }
            }
        }
    }

    public class CachedExamsLoadTask extends AsyncTask<Void, Void, String>
    {
        /**
         * True when the cache was older than App.CACHE_TIME; the server fetch then starts only
         * after the cached exams have been shown.
         */
        public boolean refreshAfterLoad = false;

        public CachedExamsLoadTask(boolean afterLoadTriggerRefresh)
        {
            refreshAfterLoad = afterLoadTriggerRefresh;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids)
        {
            // May return null or an empty string when there is no usable file; onPostExecute
            // treats both as having no exams.
            return Common.readFile(cActivity, "exams-" +objChild.iStudent +".json");
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Shown on every cache load, including the one started after a server fetch; it is
            // dismissed once parsing succeeds.
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String exams)
        {
            JSONArray jaExams;
            
            int iExam = 0;
            String sTitle = "";
            String sSession = "";
            String sSchool = "";
            String sClass = "";
            String sSection = "";
            String sTotal = "";
            String sMarks = "";
            String sStatus = "";
            String sComments = "";
            JSONArray jaSubjects;

            try
            {
                // Null or empty content skips parsing entirely, but the snackbar is still
                // dismissed and the placeholder is still added below if the list is empty.
                if (exams != null && !exams.equalsIgnoreCase(""))
                {
                    jaExams = new JSONArray(exams);

                    for (int i = 0; i < jaExams.length(); i++)
                    {
                        // Every key is required: a missing key makes getInt, getString or
                        // getJSONArray throw, which stops the loop while exams already added stay
                        // listed.
                        iExam = jaExams.getJSONObject(i).getInt("Id");
                        sTitle = jaExams.getJSONObject(i).getString("Title");
                        sSession = jaExams.getJSONObject(i).getString("Session");
                        sSchool = jaExams.getJSONObject(i).getString("School");
                        sClass = jaExams.getJSONObject(i).getString("Class");
                        sSection = jaExams.getJSONObject(i).getString("Section");
                        sTotal = jaExams.getJSONObject(i).getString("Total");
                        sMarks = jaExams.getJSONObject(i).getString("Marks");
                        sStatus = jaExams.getJSONObject(i).getString("Status");
                        sComments = jaExams.getJSONObject(i).getString("Comments");
                        jaSubjects = jaExams.getJSONObject(i).getJSONArray("Subjects");

                        Exam exam = new Exam(iExam, sTitle, sSession, sSchool, sClass, sSection, sTotal, sMarks, sStatus, sComments, jaSubjects);
                        // Matching is by iExam alone; an exam whose id is already listed is
                        // replaced, so a refresh updates exams already on screen.
                        if(!objAdapter.exists(exam))
                        {
                            // Drop the empty placeholder before the first real exam is added
                            if(objAdapter.getItemCount() == 1)
                            {
                                // Exam() sets iExam to 0, so a single item with id 0 is the
                                // placeholder and must go before real exams are added.
                                if(alExams.get(0).iExam == 0)
                                {
                                    objAdapter.remove(0);
                                }
                            }

                            // add() puts each exam at index 0, so until the sort below the list
                            // holds the file's exams in reverse order.
                            objAdapter.add(exam);
                        }
                        else
                        {
                            objAdapter.update(exam);
                        }
                    }

                    // Sorting by compareTo puts the highest iExam at index 0, which the reverse
                    // layout shows at the bottom; this undoes the insertion order left by add().
                    // Sorting alExams directly bypasses the adapter's notify calls, so the adapter
                    // is told of the new order here.
                    Collections.sort(alExams);
                    objAdapter.notifyDataSetChanged();

                    // Under the reverse layout the last index is drawn at the top, so this brings
                    // the lowest iExam into view.
                    rvExams.scrollToPosition(objAdapter.getItemCount() -1);
                }

                // Reached on success, including an empty cache, so the "Refreshing ..." notice
                // goes away.
                objSnackbar.dismiss();
            }
            catch (Exception exc)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after both success and error: an empty list gets one placeholder Exam() so the
            // empty layout is shown instead of a blank screen.
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Exam());

            // The refresh starts even when parsing failed, so a stale but unreadable cache still
            // leads to a server fetch.
            if(refreshAfterLoad)
            {
                ServerExamsFetchTask objTask = new ServerExamsFetchTask(true);
                objTask.execute();
            }
        }
    }
    //endregion Loaders

    //region ViewHolders
    public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ViewHolder>
    {
        /**
         * The same list object as alExams in the fragment, not a copy.
         */
        public List<Exam> exams;

        public ExamsAdapter(List<Exam> exams)
        {
            this.exams = exams;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public ExamsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View contentView = inflater.inflate(R.layout.student_exams_result, parent, false);

            // The choice looks at the whole list rather than at the position: the empty layout is
            // inflated only while the single item is the placeholder.
            if(alExams.size() == 1 && alExams.get(0).iExam == 0)
            {
                contentView = inflater.inflate(R.layout.student_exams_empty, parent, false);
            }

            return new ExamsAdapter.ViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(ExamsAdapter.ViewHolder holder, int position)
        {
            Exam exam = exams.get(position);

            // The placeholder has no title or subjects to fill in, so binding stops here.
            if(exam.iExam == 0)
            {
                return;
            }

            holder.tvTitle.setText(exam.sTitle);
            holder.tvSession.setText(exam.sSession);

            // The school is shown only when it differs, ignoring case, from the child's current
            // school, and is hidden otherwise so a recycled row does not keep an old value.
            if(!objChild.sSchool.equalsIgnoreCase(exam.sSchool))
            {
                holder.tvSchool.setVisibility(View.VISIBLE);
                holder.tvSchool.setText(exam.sSchool);
            }
            else
            {
                holder.tvSchool.setVisibility(View.GONE);
            }

            holder.tvClassSection.setText(exam.sClass +" (" +exam.sSection +")");

            holder.tvMarksObtained.setText(exam.sMarks);
            holder.tvTotalMarks.setText(exam.sTotal);
            holder.tvComments.setText(exam.sComments);

            // "Pass" and "Fail", in any case, get their own colours, and every other status gets a
            // third colour.
            if(exam.sStatus.equalsIgnoreCase("Pass"))
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#00aa00"));
            }
            else if(exam.sStatus.equalsIgnoreCase("Fail"))
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#cc0000"));
            }
            else
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#aaaaaa"));
            }

            holder.ivArrow.setOnClickListener(arrowClickListener);
            // The holder is stored as the tag so that the listener shared by all rows can find the
            // details panel of the row that was tapped.
            holder.ivArrow.setTag(holder);

            try
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clears subject rows left from an earlier bind of this holder, so rebinding does
                // not add them twice.
                holder.llExamResult.removeAllViewsInLayout();

                TableLayout tblLayout;
                // Any JSON error inside the loop ends it at that subject; rows already added stay,
                // and the empty catch reports nothing.
                for(int i = 0; i < exam.jaSubjects.length(); i++)
                {
                    // Inflating with a null parent means the row root's layout parameters are not
                    // applied; the row is then added to llExamResult.
                    tblLayout = (TableLayout)inflater.inflate(R.layout.student_exams_result_row, null);
                    holder.llExamResult.addView(tblLayout);

                    // Rows alternate between two shades: even indexes 0, 2, 4 get the first and
                    // odd indexes get the second.
                    tblLayout.setBackgroundColor(Color.parseColor(i%2 == 0 ? "#f9f9f9" : "#f0f0f0"));
                    ((TextView) tblLayout.findViewById(R.id.tvSubject)).setText(exam.jaSubjects.getJSONObject(i).getString("Subject"));
                    ((TextView) tblLayout.findViewById(R.id.tvTeacher)).setText(exam.jaSubjects.getJSONObject(i).getString("Teacher"));
                    ((TextView) tblLayout.findViewById(R.id.tvMarks)).setText(exam.jaSubjects.getJSONObject(i).getString("Marks"));
                    ((TextView) tblLayout.findViewById(R.id.tvTotal)).setText(exam.jaSubjects.getJSONObject(i).getString("Total"));
                    ((TextView) tblLayout.findViewById(R.id.tvGrade)).setText(exam.jaSubjects.getJSONObject(i).getString("Grade"));
                }
            }
            catch (Exception exc)
            {

            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position gets its own view type, so RecyclerView keeps and recycles holders per
            // position.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return exams.size();
        }

        public void add(int position, Exam exam)
        {
            exams.add(position, exam);
            notifyItemInserted(position);
        }

        public void add(Exam exam)
        {
            // Always inserts at index 0, which the reverse layout draws at the bottom, and
            // notifies only that insertion.
            exams.add(0, exam);
            notifyItemInserted(0);
        }

        /**
         * Matches on iExam alone and ignores every other field; calling it once per loaded exam
         * makes a load of n exams take about n squared comparisons.
         */
        public boolean exists(Exam exam)
        {
            boolean found = false;

            for(int i = 0; i < exams.size(); i++)
            {
                if(exams.get(i).iExam == exam.iExam)
                {
                    found = true;
                    break;
                }
            }

            return found;
        }

        public void update(Exam exam)
        {
            // Puts a reloaded exam in place of the listed one with the same iExam.
            for(int i = 0; i < exams.size(); i++)
            {
                if(exams.get(i).iExam == exam.iExam)
                {
                    // The loop does not stop after a match, so every entry with the same iExam is
                    // replaced and notified.
                    exams.set(i, exam);
                    notifyItemChanged(i);
                }
            }
        }

        public void remove(int position)
        {
            exams.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(Exam exam)
        {
            // Exam does not override equals, so indexOf finds only this same object, not another
            // exam with the same id.
            int position = exams.indexOf(exam);
            exams.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * One listener serves every row and keeps the open or closed state in the arrow's content
         * description: "Right" means closed, and any other text is treated as open.
         */
        public View.OnClickListener arrowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImageView ivArrow = (ImageView)v;

                ViewHolder viewHolder = (ViewHolder)ivArrow.getTag();

                if(ivArrow.getContentDescription().toString().equalsIgnoreCase("Right"))
                {
                    // Opening shows the details and switches the arrow to its down image and
                    // description, so the next tap takes the other branch.
                    viewHolder.llDetails.setVisibility(View.VISIBLE);

                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                }
                else
                {
                    viewHolder.llDetails.setVisibility(View.GONE);

                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle;
            public TextView tvSession;
            public TextView tvSchool;
            public TextView tvClassSection;
            public LinearLayout llStatus;
            public ImageView ivArrow;
            public LinearLayout llDetails;
            public LinearLayout llExamResult;
            public TextView tvMarksObtained;
            public TextView tvTotalMarks;
            public TextView tvComments;

            /**
             * Looks every view up once per holder so that onBindViewHolder does not search the
             * view tree on each bind.
             */
            public ViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvSession = itemView.findViewById(R.id.tvSession);
                tvSchool = itemView.findViewById(R.id.tvSchool);
                tvClassSection = itemView.findViewById(R.id.tvClassSection);
                llStatus = itemView.findViewById(R.id.llStatus);
                ivArrow = itemView.findViewById(R.id.ivArrow);
                llDetails = itemView.findViewById(R.id.llDetails);
                llExamResult = itemView.findViewById(R.id.llExamResult);
                tvMarksObtained = itemView.findViewById(R.id.tvMarksObtained);
                tvTotalMarks = itemView.findViewById(R.id.tvTotalMarks);
                tvComments = itemView.findViewById(R.id.tvComments);
            }
        }
    }
    //endregion ViewHolders

    //region Classes
    public class Exam implements Serializable, Comparable
    {
        /**
         * The load task and the adapter both test for an iExam of 0 to recognise the placeholder
         * item.
         */
        public int iExam;
        public String sTitle;
        public String sSession;
        public String sSchool;
        public String sClass;
        public String sSection;
        /**
         * Totals and marks stay as the strings read from JSON and are shown unchanged; nothing
         * here parses them as numbers.
         */
        public String sTotal;
        public String sMarks;
        public String sStatus;
        public String sComments;
        /**
         * Holds one object per subject with the keys Subject, Teacher, Marks, Total and Grade,
         * read in onBindViewHolder; it is null in the placeholder.
         */
        public JSONArray jaSubjects;

        public Exam()
        {
            this.iExam = 0;
            this.sTitle = "";
            this.sSession = "";
            this.sSchool = "";
            this.sClass = "";
            this.sSection = "";
            this.sTotal = "";
            this.sMarks = "";
            this.sStatus = "";
            this.sComments = "";
            this.jaSubjects = null;
        }

        public Exam(int iExam, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sTotal, String sMarks, String sStatus, String sComments, JSONArray jaSubjects)
        {
            this.iExam = iExam;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sTotal = sTotal;
            this.sMarks = sMarks;
            this.sStatus = sStatus;
            this.sComments = sComments;
            this.jaSubjects = jaSubjects;
        }

        public String getTitle()
        {
            return sTitle;
        }

        @Override
        public int compareTo(@NonNull Object o)
        {
            Exam obj = (Exam)o;
            // Orders by iExam from highest to lowest: for ids 3 and 7, 7 compares as smaller, so
            // Collections.sort gives [7, 3]; an argument that is not an Exam throws
            // ClassCastException.
            return (this.iExam > obj.iExam ? -1: (this.iExam == obj.iExam ? 0:1));
        }
    }
    //endregion Classes
}
