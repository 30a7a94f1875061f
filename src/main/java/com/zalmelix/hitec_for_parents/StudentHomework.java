/*
 * Shows one child's homework list in a fragment, under a collapsing header with the child's name,
 * registration number, class, picture and a status colour. onCreateView reads the Child argument,
 * builds the header and the RecyclerView, then starts loading. If a per-student cache file exists,
 * CacheLoadTask shows it and, once the file is older than App.CACHE_TIME, chains a
 * ServerFetchTask; with no cache, ServerFetchTask runs first. Each successful fetch writes the
 * server's Homework array to that file and displays it through a new CacheLoadTask, so the list is
 * filled only from the file. Both tasks share the fragment's snackbar, adapter and list, so they
 * must be created after onCreateView has set these; tapping a file queues it with DownloadManager
 * and stores the download id in shared preferences.
 */
package com.zalmelix.hitec_for_parents;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one Child taken from its arguments; the adapter and both tasks are
 * inner classes that read and change this fragment's fields directly.
 */
public class StudentHomework extends Fragment {
    /**
     * Context captured in onCreateView and passed to Common, ProgressBox, Toast and the adapter,
     * so no task or listener may run before it is set.
     */
    public Context cActivity;
    public View vRoot;
    /**
     * The child whose homework is shown; its iStudent names the cache file
     * "homework-<iStudent>.json" and is sent to the server as "Student".
     */
    public Child objChild;
    /**
     * One snackbar shared by all tasks: each task constructor resets it to the dark "Refreshing
     * ..." style and errors turn it red, so its look depends on the task that touched it last.
     */
    public Snackbar objSnackbar;
    public RecyclerView rvHomework;
    public HomeworkAdapter objAdapter;
    /**
     * Backing list, handed to the adapter as the same object, so changes made through either are
     * seen by both; onCreateViewHolder and CacheLoadTask read it directly.
     */
    public ArrayList<Homework> alHomeworks;
    /**
     * Set at the end of onCreateView; only fileClickListener uses it, and that runs on later taps.
     */
    public DownloadManager dManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_homework, container, false);
        // Requires a Serializable under "Child" in the arguments; without arguments or that key,
        // the header code below fails.
        objChild = (Child) getArguments().getSerializable("Child");
        // Made before any task is constructed, because both task constructors restyle this
        // snackbar.
        objSnackbar= Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        collapsingToolbar.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int totalScrollRange = -1;

            // Remembers that the title was switched to the name, so the expanded branch resets it
            // once rather than on every offset event.
            boolean collapsed = false;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset is 0 when fully expanded and negative while collapsing, so an
                // offset of -1 already shows the child's name and only a return to 0 restores the
                // single-space title.
                if (verticalOffset <= -1) {
                    collapsingToolbar.setTitle(objChild.sName);
                    collapsed = true;
                } else {
                    if (collapsed) {
                        collapsingToolbar.setTitle(" ");
                        collapsed = false;
                    }
                }
            }
        });

        TextView tvStudentName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);

        TextView tvStudentRegNo = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);

        TextView tvClassSection = collapsingToolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        CircularImageView civPicture = collapsingToolbar.findViewById(R.id.civPicture);
        // The picture URL is the Glide cache signature, so a changed URL loads afresh; the
        // placeholder comes from a case-insensitive match, any gender other than "Male" getting
        // the female image.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into(civPicture);

        // Status picks one colour for the separator, the picture border and the collapsed scrim;
        // matching ignores case, so "graduated" takes the same colour as "Graduated".
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            LinearLayout llSeperator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeperator.setBackgroundColor(Color.parseColor("#1e2830"));

            CircularImageView ivPicture = collapsingToolbar.findViewById(R.id.civPicture);
            ivPicture.setBorderColor(Color.parseColor("#1e2830"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            LinearLayout llSeperator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeperator.setBackgroundColor(Color.parseColor("#00bb00"));

            CircularImageView ivPicture = collapsingToolbar.findViewById(R.id.civPicture);
            ivPicture.setBorderColor(Color.parseColor("#00bb00"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            LinearLayout llSeperator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeperator.setBackgroundColor(Color.parseColor("#bb0000"));

            CircularImageView ivPicture = collapsingToolbar.findViewById(R.id.civPicture);
            ivPicture.setBorderColor(Color.parseColor("#bb0000"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else {
            // For Active and Other type of students
            LinearLayout llSeperator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeperator.setBackgroundColor(Color.parseColor("#e96800"));

            CircularImageView ivPicture = collapsingToolbar.findViewById(R.id.civPicture);
            ivPicture.setBorderColor(Color.parseColor("#e96800"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        rvHomework = vRoot.findViewById(R.id.rvHomework);
        alHomeworks = new ArrayList<>();
        // The adapter gets alHomeworks itself, so the placeholder checks in onCreateViewHolder and
        // CacheLoadTask see the adapter's own data.
        objAdapter = new HomeworkAdapter(cActivity, alHomeworks);

        rvHomework.setHasFixedSize(false);
        rvHomework.setAdapter(objAdapter);

        // Set the layout manager for the list homework
        LinearLayoutManager llManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        // With reverseLayout, position 0 sits at the bottom and later positions stack upward;
        // CacheLoadTask scrolls to the last position, which is therefore drawn at the top.
        llManager.setStackFromEnd(true);
        llManager.setReverseLayout(true);
        llManager.scrollToPosition(0);
        rvHomework.setLayoutManager(llManager);

        // Loading (This is a two step process)
        // 1st - Show cache data from last time & re-fetch new data from the server if exceeds 5min of last cache
        // 2nd Step - Initial fetch from server if no cache present
        long lModifedTime = Common.getModifiedTime(cActivity, "homework-" + objChild.iStudent + ".json");
        // Only a modified time above 0 takes the cache path, and everything else fetches behind
        // the blocking progress box. The refresh flag is true once the file is older than
        // App.CACHE_TIME: for a file written at time T, a load at T + App.CACHE_TIME + 1 ms shows
        // the cache and then fetches, while an earlier load shows only the cache.
        if (lModifedTime > 0) {
            new CacheLoadTask((System.currentTimeMillis() > lModifedTime + App.CACHE_TIME) ? true : false).execute();
        }
        else {
            new ServerFetchTask(false).execute();
        }

        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The snackbar may be showing with indefinite duration, which never hides by itself, so it
        // is dismissed when the fragment pauses.
        if (objSnackbar != null) { objSnackbar.dismiss(); }
    }

    //=============================================================================================
    // Homework Functions
    //=============================================================================================

    //Homework adapter
    public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder> {
        public Context context;
        /**
         * Same list object as alHomeworks; each add, remove and update changes it and sends the
         * matching notify call.
         */
        public List<Homework> homeworks;

        public HomeworkAdapter(Context context, List<Homework> homeworks) {
            this.homeworks = homeworks;
            this.context = context;
        }

        /**
         * position must lie between 0 and the list size, or ArrayList.add throws.
         */
        public void add(int position, Homework homework) {
            homeworks.add(position, homework);
            notifyItemInserted(position);
        }

        /**
         * New items go to index 0; CacheLoadTask sorts the whole list afterwards, so this insert
         * point does not set the final order.
         */
        public void add(Homework homework) {
            homeworks.add(0, homework);
            notifyItemInserted(0);
        }

        public void remove(int position) {
            homeworks.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * The homework must be listed by equals; otherwise indexOf gives -1 and remove(-1) throws
         * IndexOutOfBoundsException.
         */
        public void remove(Homework homework) {
            int position = homeworks.indexOf(homework);
            homeworks.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public int getItemCount() {
            return homeworks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView reuses a holder only for the
            // same position, and onCreateViewHolder can choose the layout position by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean exists(Homework homework) {
            // Matches by iHomework alone, so a reloaded copy with changed fields still counts as
            // present; each call scans the whole list.
            boolean blExists = false;

            for (int i = 0; i < homeworks.size(); i++) {
                if (homeworks.get(i).iHomework == homework.iHomework) {
                    blExists = true;
                    break;
                }
            }

            return blExists;
        }

        /**
         * Puts a reloaded homework in place of the listed one with the same iHomework, so changed
         * fields show.
         */
        public void update(Homework homework) {
            // Every entry with that id is replaced and redrawn; with no match nothing changes.
            for (int i = 0; i < homeworks.size(); i++) {
                if (homeworks.get(i).iHomework == homework.iHomework) {
                    homeworks.set(i, homework);
                    notifyItemChanged(i);
                }
            }
        }

        @Override
        public HomeworkAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View view = layoutInflater.inflate(R.layout.student_homework_item, viewGroup, false);

            // The empty-state layout is used only when the list holds exactly one entry and its
            // iHomework is 0; onBindViewHolder returns for that entry before touching any holder
            // view.
            if (alHomeworks.size() == 1 && alHomeworks.get(0).iHomework == 0) {
                view = layoutInflater.inflate(R.layout.student_homework_empty, viewGroup, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Homework objHomework = homeworks.get(i);

            //If its a dummy homework then return
            if (objHomework.iHomework == 0) { return; }

            viewHolder.tvSubject.setText(objHomework.sSubject);
            viewHolder.tvDate.setText(objHomework.sDate);
            viewHolder.tvDetails.setText(Html.fromHtml(objHomework.sDetails));
            viewHolder.tvDetails.setTag(objHomework);
            viewHolder.tvDetails.setOnClickListener(detailsClickListener);

            // Everything optional is hidden first, because a holder can be bound again at its
            // position after update() or notifyDataSetChanged(), and the branches below only turn
            // rows on.
            viewHolder.llOnePicture.setVisibility(View.GONE);
            viewHolder.llTwoPicture.setVisibility(View.GONE);
            viewHolder.llThreePicture.setVisibility(View.GONE);

            viewHolder.llFiles.setVisibility(View.GONE);
            viewHolder.llFile1.setVisibility(View.GONE);
            viewHolder.llFile2.setVisibility(View.GONE);
            viewHolder.llFile3.setVisibility(View.GONE);

            // The row is picked by which URLs are non-empty: all three give the three-image row,
            // Picture1 with Picture2 the two-image row, and Picture1 alone the one-image row. Any
            // other mix, such as Picture2 alone, shows no row. Each image's content description
            // holds its URL for imageClickListener.
            if (!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase("")) {
                if (!objHomework.sPicture1.equalsIgnoreCase("") && !objHomework.sPicture2.equalsIgnoreCase("") && !objHomework.sPicture3.equalsIgnoreCase("")) {
                    viewHolder.llThreePicture.setVisibility(View.VISIBLE);
                    viewHolder.ivThreePicture1.setContentDescription(objHomework.sPicture1);
                    viewHolder.ivThreePicture2.setContentDescription(objHomework.sPicture2);
                    viewHolder.ivThreePicture3.setContentDescription(objHomework.sPicture3);

                    // Thumbnails load at 0.2, 0.3 and 0.4 of full size for the three-, two- and
                    // one-image rows; each load is keyed by its URL.
                    GlideApp.with(StudentHomework.this.getActivity())
                            .load(objHomework.sPicture1)
                            .signature(new ObjectKey(objHomework.sPicture1))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(withCrossFade())
                            .into(viewHolder.ivThreePicture1);

                    GlideApp.with(StudentHomework.this.getActivity())
                            .load(objHomework.sPicture2)
                            .signature(new ObjectKey(objHomework.sPicture2))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(withCrossFade())
                            .into(viewHolder.ivThreePicture2);

                    GlideApp.with(StudentHomework.this.getActivity())
                            .load(objHomework.sPicture3)
                            .signature(new ObjectKey(objHomework.sPicture3))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(withCrossFade())
                            .into(viewHolder.ivThreePicture3);
                } else {
                    if (!objHomework.sPicture1.equalsIgnoreCase("") && !objHomework.sPicture2.equalsIgnoreCase("")) {
                        viewHolder.llTwoPicture.setVisibility(View.VISIBLE);
                        viewHolder.ivTwoPicture1.setContentDescription(objHomework.sPicture1);
                        viewHolder.ivTwoPicture2.setContentDescription(objHomework.sPicture2);

                        GlideApp.with(StudentHomework.this.getActivity())
                                .load(objHomework.sPicture1)
                                .signature(new ObjectKey(objHomework.sPicture1))
                                .thumbnail(0.3f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(withCrossFade())
                                .into(viewHolder.ivTwoPicture1);

                        GlideApp.with(StudentHomework.this.getActivity())
                                .load(objHomework.sPicture2)
                                .signature(new ObjectKey(objHomework.sPicture2))
                                .thumbnail(0.3f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(withCrossFade())
                                .into(viewHolder.ivTwoPicture2);
                    } else {
                        if (!objHomework.sPicture1.equalsIgnoreCase("")) {
                            viewHolder.llOnePicture.setVisibility(View.VISIBLE);
                            viewHolder.ivOnePicture.setContentDescription(objHomework.sPicture1);

                            GlideApp.with(StudentHomework.this.getActivity())
                                    .load(objHomework.sPicture1)
                                    .signature(new ObjectKey(objHomework.sPicture1))
                                    .thumbnail(0.4f)
                                    .placeholder(R.mipmap.placeholder)
                                    .transition(withCrossFade())
                                    .into(viewHolder.ivOnePicture);
                        }
                    }
                }

                // Listeners are set on all six images whichever row is visible; hidden images
                // receive no taps.
                viewHolder.ivOnePicture.setOnClickListener(imageClickListener);
                viewHolder.ivTwoPicture1.setOnClickListener(imageClickListener);
                viewHolder.ivTwoPicture2.setOnClickListener(imageClickListener);
                viewHolder.ivThreePicture1.setOnClickListener(imageClickListener);
                viewHolder.ivThreePicture2.setOnClickListener(imageClickListener);
                viewHolder.ivThreePicture3.setOnClickListener(imageClickListener);
            }

            // The displayed name is the text between the last '/' and the last '.'. For example,
            // "x/y/12-notes.pdf" gives the name "12-notes" and the extension "pdf". A last segment
            // with no '.' is the whole name, with an empty extension.
            if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {
                String sFileName = "";
                String sFileExtension = "";

                viewHolder.llFiles.setVisibility(View.VISIBLE);
                // Content descriptions carry the full file paths; fileClickListener reads the path
                // back from whichever view was tapped.
                viewHolder.ivFile1.setContentDescription(objHomework.sFile1);
                viewHolder.ivFile2.setContentDescription(objHomework.sFile2);
                viewHolder.ivFile3.setContentDescription(objHomework.sFile3);
                viewHolder.tvFile1.setContentDescription(objHomework.sFile1);
                viewHolder.tvFile2.setContentDescription(objHomework.sFile2);
                viewHolder.tvFile3.setContentDescription(objHomework.sFile3);

                if (!objHomework.sFile1.equalsIgnoreCase("")) {
                    viewHolder.llFile1.setVisibility(View.VISIBLE);
                    // A dot counts only if it comes after the last '/': for "a.b/c", '.' is at 1
                    // and '/' at 3, so iDot is 5 and the name is "c". Math.min keeps the
                    // extension's start at most the length, which gives an empty extension here.
                    int iDot = objHomework.sFile1.lastIndexOf(".") > objHomework.sFile1.lastIndexOf("/") ? objHomework.sFile1.lastIndexOf(".") : objHomework.sFile1.length();
                    sFileName = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1, iDot);
                    sFileExtension = objHomework.sFile1.substring(Math.min(iDot + 1, objHomework.sFile1.length()));

                    viewHolder.tvFile1.setText(sFileName);

                    // Matching ignores case; an extension not listed leaves the icon as it was,
                    // either the layout's or one from an earlier bind.
                    if(sFileExtension.equalsIgnoreCase("pdf")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.doc);
                    }
                    else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.xls);
                    }
                    else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.zip);
                    }
                    else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") ||
                            sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") ||
                            sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.video);
                    }
                    else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                        viewHolder.ivFile1.setImageResource(R.mipmap.audio);
                    }

                    // Both the icon and the name start the download.
                    viewHolder.ivFile1.setOnClickListener(fileClickListener);
                    viewHolder.tvFile1.setOnClickListener(fileClickListener);
                }

                if (!objHomework.sFile2.equalsIgnoreCase("")) {
                    // Same name split and icon choice as the first file, applied to File2.
                    viewHolder.llFile2.setVisibility(View.VISIBLE);
                    int iDot = objHomework.sFile2.lastIndexOf(".") > objHomework.sFile2.lastIndexOf("/") ? objHomework.sFile2.lastIndexOf(".") : objHomework.sFile2.length();
                    sFileName = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1, iDot);
                    sFileExtension = objHomework.sFile2.substring(Math.min(iDot + 1, objHomework.sFile2.length()));

                    viewHolder.tvFile2.setText(sFileName);

                    if(sFileExtension.equalsIgnoreCase("pdf")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.doc);
                    }
                    else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.xls);
                    }
                    else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.zip);
                    }
                    else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") ||
                            sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") ||
                            sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.video);
                    }
                    else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                        viewHolder.ivFile2.setImageResource(R.mipmap.audio);
                    }

                    viewHolder.ivFile2.setOnClickListener(fileClickListener);
                    viewHolder.tvFile2.setOnClickListener(fileClickListener);
                }

                if (!objHomework.sFile3.equalsIgnoreCase("")) {
                    // Same name split and icon choice as the first file, applied to File3.
                    viewHolder.llFile3.setVisibility(View.VISIBLE);
                    int iDot = objHomework.sFile3.lastIndexOf(".") > objHomework.sFile3.lastIndexOf("/") ? objHomework.sFile3.lastIndexOf(".") : objHomework.sFile3.length();
                    sFileName = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1, iDot);
                    sFileExtension = objHomework.sFile3.substring(Math.min(iDot + 1, objHomework.sFile3.length()));

                    viewHolder.tvFile3.setText(sFileName);

                    if(sFileExtension.equalsIgnoreCase("pdf")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.doc);
                    }
                    else if(sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.xls);
                    }
                    else if(sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.zip);
                    }
                    else if(sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.pdf);
                    }
                    else if(sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") ||
                            sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") ||
                            sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.video);
                    }
                    else if(sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                        viewHolder.ivFile3.setImageResource(R.mipmap.audio);
                    }

                    viewHolder.ivFile3.setOnClickListener(fileClickListener);
                    viewHolder.tvFile3.setOnClickListener(fileClickListener);
                }
            }
        }

        /**
         * Looks up each row view once, so binding only sets content and visibility.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvSubject, tvDate, tvDetails;
            public LinearLayout llOnePicture, llTwoPicture, llThreePicture;
            public ImageView ivOnePicture, ivTwoPicture1, ivTwoPicture2, ivThreePicture1, ivThreePicture2, ivThreePicture3;
            public LinearLayout llFiles, llFile1, llFile2, llFile3;
            public ImageView ivFile1, ivFile2, ivFile3;
            public TextView tvFile1, tvFile2, tvFile3;

            public ViewHolder(View itemView) {
                super(itemView);
                tvSubject = itemView.findViewById(R.id.tvSubject);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvDetails = itemView.findViewById(R.id.tvDetails);
                llOnePicture = itemView.findViewById(R.id.llOnePicture);
                llTwoPicture = itemView.findViewById(R.id.llTwoPicture);
                llThreePicture = itemView.findViewById(R.id.llThreePicture);
                ivOnePicture = itemView.findViewById(R.id.ivOnePicture);
                ivTwoPicture1 = itemView.findViewById(R.id.ivTwoPicture1);
                ivTwoPicture2 = itemView.findViewById(R.id.ivTwoPicture2);
                ivThreePicture1 = itemView.findViewById(R.id.ivThreePicture1);
                ivThreePicture2 = itemView.findViewById(R.id.ivThreePicture2);
                ivThreePicture3 = itemView.findViewById(R.id.ivThreePicture3);

                llFiles = itemView.findViewById(R.id.llFiles);
                llFile1 = itemView.findViewById(R.id.llFile1);
                llFile2 = itemView.findViewById(R.id.llFile2);
                llFile3 = itemView.findViewById(R.id.llFile3);
                ivFile1 = itemView.findViewById(R.id.ivFile1);
                ivFile2 = itemView.findViewById(R.id.ivFile2);
                ivFile3 = itemView.findViewById(R.id.ivFile3);
                tvFile1 = itemView.findViewById(R.id.tvFile1);
                tvFile2 = itemView.findViewById(R.id.tvFile2);
                tvFile3 = itemView.findViewById(R.id.tvFile3);
            }
        }

        public View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the Picture screen with the tapped image's URL, taken from the content
                // description set during binding.
                Intent i = new Intent(getActivity(), Picture.class);
                i.putExtra("Picture", view.getContentDescription().toString());
                StudentHomework.this.startActivity(i);
            }
        };

        public View.OnClickListener detailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag set during binding is this row's Homework; it travels as the "Homework"
                // extra to the detail screen.
                Homework objHomework = (Homework) view.getTag();
                Intent i = new Intent(getActivity(), StudentHomeworkDetail.class);
                i.putExtra("Homework", objHomework);
                StudentHomework.this.startActivity(i);
            }
        };

        public View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check and ask for permission
                if (!Common.checkWritePermission(cActivity, getActivity())) { return; }

                // Reached only when Common.checkWritePermission returns true; a false result ends
                // the tap with nothing queued.
                Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();

                String sFilePath ="";
                // Icon and name views both carry the path as content description; a view of
                // neither type leaves the path empty.
                if (view instanceof ImageView) { sFilePath = ((ImageView) view).getContentDescription().toString(); }
                else if (view instanceof TextView) { sFilePath = ((TextView) view).getContentDescription().toString(); }

                // Download and store the file on downloads folder
                int iDot = sFilePath.lastIndexOf(".") > sFilePath.lastIndexOf("/") ? sFilePath.lastIndexOf(".") : sFilePath.length();
                // Same name and extension split as in onBindViewHolder, so the saved file matches
                // the name shown in the row.
                String sFileName = sFilePath.substring(sFilePath.lastIndexOf("/") + 1, iDot);
                String sFileExtension = sFilePath.substring(Math.min(iDot + 1, sFilePath.length()));
                // The stored path itself is the download URI; the MIME type from
                // Common.getMimeType is applied only when it is non-empty.
                Uri uri = Uri.parse(sFilePath);
                String sMimeType = Common.getMimeType(sFilePath);
                // Everything up to and including the first '-' is dropped. For example, "12-notes"
                // saves as "notes". The MIME type is looked up on the whole path, by its extension.
                sFileName = sFileName.substring(sFileName.indexOf("-") + 1);

                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Title, description and file name use the trimmed name, e.g. "notes.pdf"; a name
                // with no '-' is kept whole, since indexOf gives -1 and substring(0) is the full
                // string.
                request.setTitle(sFileName + "." + sFileExtension);
                request.setDescription("Downloading File " + sFileName + "." + sFileExtension);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                // Wi-Fi and mobile data are both allowed, but not while roaming, and the system
                // notification stays after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                if (!sMimeType.equalsIgnoreCase("")) { request.setMimeType(sMimeType); }

                try {
                    // The public Downloads folder is tried first; if
                    // setDestinationInExternalPublicDir throws, the file goes to the app's own
                    // external Downloads folder under the same name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName + "." + sFileExtension);
                } catch (Exception e) {
                    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, sFileName + "." + sFileExtension);
                }

                // Put downloadID in the shared preference storage
                long iDownloadID = dManager.enqueue(request);

                // Ids are appended to a JSON array string under "Downloads" in the "AppInfo"
                // preferences, e.g. "[5]" becomes "[5,9]" for id 9; commit writes synchronously. A
                // parse or write error skips only this record, and the download stays queued.
                try {
                    SharedPreferences prefs = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    JSONArray jDownloads = new JSONArray(prefs.getString("Downloads", "[]"));
                    jDownloads.put(iDownloadID);

                    SharedPreferences.Editor objEditor = prefs.edit();
                    objEditor.putString("Downloads", jDownloads.toString());
                    objEditor.commit();
                } catch (Exception e) { }
            }
        };
    }

    //Server Fetch Task
    public class ServerFetchTask extends AsyncTask<Void, Void, String> {
        /**
         * Shown only on a first load, when there is no cache to display.
         */
        public ProgressBox progressBox;
        /**
         * True for a refresh behind cached data, which shows the snackbar instead of the progress
         * box.
         */
        public boolean useSnackbar;

        public ServerFetchTask(boolean useSnackbar) {
            // Created on the calling thread even when useSnackbar is true, in which case it is
            // never shown.
            this.progressBox = ProgressBox.setup(cActivity);
            this.useSnackbar = useSnackbar;

            // Resets the shared snackbar to the normal text, duration and colours, because an
            // earlier error may have changed them.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            // Runs on a worker thread; sends the account id and the student id to homework.php and
            // returns the raw reply for onPostExecute.
            ContentValues cvParams = new ContentValues();
            cvParams.put("AccountId", App.sAccountId);
            cvParams.put("Student", objChild.iStudent);

            return API.POST("homework.php", cvParams);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // On success the snackbar is later dismissed by the CacheLoadTask that follows; the
            // progress box is closed at the end of onPostExecute.
            if (useSnackbar) { objSnackbar.show(); }
            else { progressBox.show(); }
        }

        @Override
        public void onPostExecute(String sResponse) {
            try {
                // A reply whose Status is "OK", in any case, has its Homework array written to the
                // cache file, and then CacheLoadTask(false) reads and shows it; false keeps that
                // load from starting another fetch, which would loop. A failed write jumps to the
                // catch.
                JSONObject jResponse = new JSONObject(sResponse);
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    if (Common.writeFile(cActivity, "homework-" + objChild.iStudent + ".json", jResponse.getJSONArray("Homework").toString())) {
                        new CacheLoadTask(false).execute();
                    }
                    else { throw new Exception("The cache file was not written"); }
                }
                else {
                    // Any other Status shows a red error snackbar of long duration, and the
                    // current list is kept.
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                // Unparsable replies, a missing Status or Homework key, and a failed cache write
                // all land here; the list keeps its earlier contents.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The progress box closes whatever the outcome; in snackbar mode it was never shown.
            if (!useSnackbar && progressBox.isShowing()) { progressBox.dismiss(); }
        }
    }

    //Cache Load Task
    public class CacheLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * When true, a ServerFetchTask(true) follows this load, so stale cache is shown first and
         * then replaced by the server's data.
         */
        public boolean refresh;

        public CacheLoadTask(boolean refresh) {
            this.refresh = refresh;

            // Same restyle as in ServerFetchTask's constructor, so a cache load after an error
            // starts in the normal dark style.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            // Runs on a worker thread; returns the cache file's text, which onPostExecute treats
            // as empty when it is null or "".
            return Common.readFile(cActivity, "homework-" + objChild.iStudent + ".json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown for each cache load; onPostExecute dismisses it on success and turns it red on
            // error.
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String sResponse) {
            try {
                if (sResponse != null && !sResponse.equalsIgnoreCase("")) {
                    // The file holds the Homework array as the server sent it. Each object needs
                    // Id, Subject, Date, Details, Picture1 to Picture3 and File1 to File3; a
                    // missing key throws into the catch, and items merged before it stay in the
                    // list.
                    JSONArray jResponse = new JSONArray(sResponse);

                    for (int i = 0; i < jResponse.length(); i++) {
                        int iId = jResponse.getJSONObject(i).getInt("Id");
                        String sSubject = jResponse.getJSONObject(i).getString("Subject");
                        String sDate = jResponse.getJSONObject(i).getString("Date");
                        String sDetails = jResponse.getJSONObject(i).getString("Details");
                        String sPicture1 = jResponse.getJSONObject(i).getString("Picture1");
                        String sPicture2 = jResponse.getJSONObject(i).getString("Picture2");
                        String sPicture3 = jResponse.getJSONObject(i).getString("Picture3");
                        String sFile1 = jResponse.getJSONObject(i).getString("File1");
                        String sFile2 = jResponse.getJSONObject(i).getString("File2");
                        String sFile3 = jResponse.getJSONObject(i).getString("File3");

                        Homework objHomework_Temp = new Homework(iId, sSubject, sDate, sDetails, sPicture1, sPicture2, sPicture3, sFile1, sFile2, sFile3);
                        // Merging is by iHomework: a new id is added and a known one replaced,
                        // while entries already listed but absent from the file stay. The
                        // placeholder is removed before the first real item is added, so it never
                        // sits beside real homework.
                        if (!objAdapter.exists(objHomework_Temp)) {
                            if (objAdapter.getItemCount() == 1 && alHomeworks.get(0).iHomework == 0) { objAdapter.remove(0); }
                            objAdapter.add(objHomework_Temp);
                        }
                        else { objAdapter.update(objHomework_Temp); }
                    }

                    //Sort homeworks list - natural order
                    Collections.sort(alHomeworks);
                    // The sort reorders the list by Homework's natural order without notifying the
                    // adapter, so the whole set is refreshed here before scrolling to the last
                    // index.
                    objAdapter.notifyDataSetChanged();

                    rvHomework.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                // Dismissed once the merge succeeds, including when the file was empty.
                objSnackbar.dismiss();

            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // first loading or no more new items
            if (objAdapter.getItemCount() == 0) { objAdapter.add(new Homework()); }

            // Runs after any outcome, even an error, so stale cache is still refreshed. Before
            // this, a no-argument Homework is added only when nothing at all is listed, giving the
            // adapter its placeholder entry.
            if (refresh) {
                new ServerFetchTask(true).execute();
            }
        }
    }
}
