/*
 * Shows one child's header (name, registration number, class, photo and a status colour) above a
 * list of that child's comments, loaded from a per-student JSON cache file and refreshed from the
 * server. When a cache exists it is shown first and, once older than App.CACHE_TIME, a server
 * refresh follows; with no cache the server is called directly. The server task writes the
 * Comments array to the cache file and then starts a cached task to read it back, which merges
 * entries into the shared list by Id, sorts them by descending Id and shows a single Id-0
 * placeholder when nothing is left. Both task types share one snackbar, the list and the adapter,
 * and they run on the UI thread except for file reading and posting.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class StudentComments extends Fragment {

    public Context cActivity;
    public Child objChild;
    public Snackbar objSnackbar;
    public View vRoot;
    public CommentsAdapter objAdapter;
    public RecyclerView rvComments;
    /**
     * The same list object is handed to the adapter, so the tasks and onCreateViewHolder read it
     * directly while the adapter's add, update and remove change it.
     */
    public ArrayList<Comment> alComments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_comments, container, false);
        // The fragment must be created with arguments holding a serializable Child under "Child";
        // without them this line throws before any view is set up.
        objChild = (Child) getArguments().getSerializable("Child");
        // One snackbar is built here against the container and reused by every task for progress
        // and error messages.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();
        final CollapsingToolbarLayout toolbar = vRoot.findViewById(R.id.ctLayout);
        // A blank title keeps the expanded toolbar empty, because the header text views already
        // show the name.
        toolbar.setTitle(" ");
        ((AppBarLayout) vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean collapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                // The offset is 0 when the bar is fully expanded and goes negative as it
                // collapses, so scrolling a single pixel shows the name; the collapsed flag makes
                // the reset to blank happen once, on return to 0.
                if (verticalOffset <= -1) {
                    toolbar.setTitle(objChild.sName);
                    collapsed = true;
                } else if (collapsed) {
                    toolbar.setTitle(" ");
                    collapsed = false;
                }
            }
        });
        ((TextView) toolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) toolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) toolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The URL itself is the cache signature, so a cached image is reused until the URL
        // changes. The placeholder is picked case-insensitively, and any gender other than "Male"
        // gets the female image.
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) toolbar.findViewById(R.id.civPicture));

        // The status picks one colour that is used for the separator, the picture border and the
        // collapsed scrim. Matching needs the exact spelling, ignoring case, and any status not
        // listed falls through to the last colour.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            toolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            toolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            toolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            toolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        rvComments = vRoot.findViewById(R.id.rvComments);
        alComments = new ArrayList<>();
        objAdapter = new CommentsAdapter(alComments);
        rvComments.setHasFixedSize(false);
        rvComments.setAdapter(objAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setStackFromEnd(true);
        // With reverse layout, adapter position 0 is drawn at the bottom; the list is kept sorted
        // by descending Id, so the highest Id sits there.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.scrollToPosition(0);
        rvComments.setLayoutManager(linearLayoutManager);

        // A positive modified time is treated as a cache being present. If the file was written at
        // time T, a launch after T + CACHE_TIME shows the cache and then refreshes under the
        // snackbar; an earlier launch only shows the cache; with no cache the server is called
        // behind the progress box.
        long lModified = Common.getModifiedTime(cActivity, "comments-" + objChild.iStudent + ".json");
        if (lModified > 0) {
            new CachedCommentsTask(System.currentTimeMillis() > (lModified + App.CACHE_TIME) ? true : false).execute();
        } else {
            new RemoteCommentsTask(false).execute();
        }

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The snackbar is indefinite while refreshing, so it is dismissed here to keep it from
        // outliving the screen.
        if (null != objSnackbar) {
            objSnackbar.dismiss();
        }

    }

    public class CachedCommentsTask extends AsyncTask<Void, Void, String> {

        /**
         * Set when the cache is stale; makes onPostExecute start a server refresh after the cached
         * comments are shown.
         */
        public boolean refreshFromServer;

        public CachedCommentsTask(boolean isExpired) {
            refreshFromServer = isExpired;
            // The snackbar is shared by every task and the error paths change it. Each new task
            // restores the normal text, duration, background and white text before reusing it.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackBarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackBarText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids) {
            // Only the file read runs off the UI thread; parsing and list changes happen in
            // onPostExecute.
            return Common.readFile(cActivity, "comments-" + objChild.iStudent + ".json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String json) {
            try {
                // A null or empty file leaves the list untouched, and control goes on to the
                // placeholder check below.
                if (null != json && !json.equalsIgnoreCase("")) {
                    JSONArray jsonArray = new JSONArray(json);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        int iComment = jsonArray.getJSONObject(i).getInt("Id");
                        String sTitle = jsonArray.getJSONObject(i).getString("Title");
                        String sComment = jsonArray.getJSONObject(i).getString("Comment");
                        String sDate = jsonArray.getJSONObject(i).getString("Date");
                        int iNature = jsonArray.getJSONObject(i).getInt("Nature");
                        Comment objComment = new Comment(iComment, sTitle, sDate, sComment, iNature);
                        // Entries already in the list, matched by Id only, are replaced. Reloading
                        // the cache after a server refresh therefore adds new comments and updates
                        // changed ones.
                        if (!objAdapter.exists(objComment)) {
                            // The Id-0 placeholder is removed before the first real comment goes
                            // in, so it never sits beside real entries.
                            if (objAdapter.getItemCount() == 1 && alComments.get(0).iComment == 0) {
                                objAdapter.remove(0);
                            }
                            // add always inserts at the head; the final order comes from the sort
                            // below, not from file order.
                            objAdapter.add(objComment);
                        } else {
                            objAdapter.update(objComment);
                        }
                    }

                    // compareTo orders by descending Id: Ids 3, 7, 5 become 7, 5, 3.
                    Collections.sort(alComments);
                    // The sort moves entries without per-item notifications, so the whole data set
                    // is reported as changed.
                    objAdapter.notifyDataSetChanged();

                    // The last position holds the lowest Id.
                    rvComments.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                objSnackbar.dismiss();
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Create empty item on demand

            if (objAdapter.getItemCount() == 0) {
                // This runs after both success and failure, so an empty list always ends up
                // holding exactly one placeholder.
                objAdapter.add(new Comment());
            }

            if (refreshFromServer) {
                // The refresh passes true, so it reports through the snackbar rather than the
                // blocking progress box.
                new StudentComments.RemoteCommentsTask(true).execute();
            }

        }
    }

    public class RemoteCommentsTask extends AsyncTask<Void, Void, String> {

        /**
         * The progress box is built when the task is constructed, using the fragment's context
         * captured in onCreateView.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        /**
         * True shows progress in the snackbar; false uses the progress box, which is used for the
         * first load with no cache.
         */
        public boolean showSnackbar;

        public RemoteCommentsTask(boolean snackbar) {
            showSnackbar = snackbar;
            // Resets the shared snackbar for the same reason as the cached task.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackBarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackBarText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Student", objChild.iStudent);
            // The response body is returned as a string; parsing waits for onPostExecute on the UI
            // thread.
            return API.POST("comments.php", contentValues);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (showSnackbar) {
                objSnackbar.show();
            } else {
                progressBox.show();
            }
        }

        @Override
        public void onPostExecute(String json) {
            try {
                // A null or non-JSON response throws here and ends in the catch block below.
                JSONObject jsonObject = new JSONObject(json);
                // Any status other than "OK" (ignoring case) shows a long error and leaves both
                // the cache and the list untouched.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    // Only the Comments array is stored, because that is the top-level JSON the
                    // cached task parses.
                    if (Common.writeFile(cActivity, "comments-" + objChild.iStudent + ".json", jsonObject.getJSONArray("Comments").toString())) {
                        // A successful response is written to the per-student cache file and then
                        // shown by reading that file back. If the write fails, the error is shown
                        // instead.
                        new StudentComments.CachedCommentsTask(false).execute();
                    } else {
                        // Thrown to reach the shared catch block and its error snackbar.
                        throw new Exception("The cache file was not written");
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The progress box is closed in every outcome. On success the snackbar is closed
            // later, by the cached task started above.
            if (!showSnackbar && progressBox.isShowing()) {
                progressBox.dismiss();
            }
        }

    }

    /**
     * One comment row. Id 0 marks the placeholder used for an empty list.
     */
    public class Comment implements Comparable {

        public int iComment, iNature;
        public String sTitle, sDate, sComment;

        /**
         * Builds the placeholder: Id 0, empty strings and nature 0.
         */
        public Comment() {
            iComment = 0;
            sTitle = "";
            sDate = "";
            sComment = "";
            iNature = 0;
        }

        public Comment(int iComment, String sTitle, String sDate, String sComment, int iNature) {
            this.iComment = iComment;
            this.sTitle = sTitle;
            this.sDate = sDate;
            this.sComment = sComment;
            this.iNature = iNature;
        }

        public String getTitle() {
            return sTitle;
        }

        @Override
        public int compareTo(Object o) {
            Comment objComment = (Comment) o;
            if (iComment > objComment.iComment) {
                return -1;
            } else if (iComment == objComment.iComment) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvDate, tvComments, tvTitle;
            public LinearLayout llBorder, llBackground, llSeparator;

            public ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvComments = itemView.findViewById(R.id.tvComments);
                llBorder = itemView.findViewById(R.id.llBorder);
                llBackground = itemView.findViewById(R.id.llBackground);
                llSeparator = itemView.findViewById(R.id.llSeparator);

            }

        }

        /**
         * The same list as alComments, not a copy.
         */
        public List<Comment> comments;

        public CommentsAdapter(List<Comment> listComments) {
            comments = listComments;
        }

        /**
         * Linear scan by Id, so merging n comments costs about n squared comparisons.
         */
        public boolean exists(Comment objSearch) {
            boolean bExists = false;
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).iComment == objSearch.iComment) {
                    bExists = true;
                    break;
                }
            }
            return bExists;
        }

        /**
         * Puts a reloaded comment in place of the listed one with the same Id.
         */
        public void update(Comment objComment) {
            // Does not stop at the first match, so every entry with that Id is replaced and
            // notified.
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).iComment == objComment.iComment) {
                    comments.set(i, objComment);
                    notifyItemChanged(i);
                }
            }
        }

        @Override
        public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView;

            // The layout depends on the state of the whole list, not on the position: the empty
            // layout is used only while the sole entry is the placeholder.
            if (alComments.size() == 1 && alComments.get(0).iComment == 0) {
                contactView = inflater.inflate(R.layout.student_comments_empty, parent, false);
            } else {
                contactView = inflater.inflate(R.layout.student_comments_item, parent, false);
            }

            return new ViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(final CommentsAdapter.ViewHolder holder, int position) {

            Comment objComment = comments.get(position);

            // The placeholder row has nothing to bind and returns before the holder's text views
            // are used.
            if (objComment.iComment == 0) {
                return;
            }

            holder.tvTitle.setText(objComment.sTitle);
            // Comment bodies are rendered as HTML; title and date are set as plain text.
            holder.tvComments.setText(Html.fromHtml(objComment.sComment));
            holder.tvDate.setText(objComment.sDate);

            // Each of the four nature values selects one border, background and separator colour
            // set. Any other value keeps the colours the item layout already has.
            if (objComment.iNature == -1) {
                holder.llBorder.setBackgroundColor(Color.parseColor("#ffdada"));
                holder.llBackground.setBackgroundColor(Color.parseColor("#fff2f2"));
                holder.llSeparator.setBackgroundColor(Color.parseColor("#ffdada"));
            } else if (objComment.iNature == -2) {
                holder.llBorder.setBackgroundColor(Color.parseColor("#f1c1c1"));
                holder.llBackground.setBackgroundColor(Color.parseColor("#f5dede"));
                holder.llSeparator.setBackgroundColor(Color.parseColor("#f1c1c1"));
            } else if (objComment.iNature == 1) {
                holder.llBorder.setBackgroundColor(Color.parseColor("#d5eed5"));
                holder.llBackground.setBackgroundColor(Color.parseColor("#f1fcf1"));
                holder.llSeparator.setBackgroundColor(Color.parseColor("#d5eed5"));
            } else if (objComment.iNature == 2) {
                holder.llBorder.setBackgroundColor(Color.parseColor("#abd7ab"));
                holder.llBackground.setBackgroundColor(Color.parseColor("#d9efd9"));
                holder.llSeparator.setBackgroundColor(Color.parseColor("#abd7ab"));
            }

        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        public void add(Comment objComment) {
            // Inserting at index 0 places the new entry at the bottom of the reversed layout until
            // a sort reorders it.
            comments.add(0, objComment);
            notifyItemInserted(0);
        }

        public void add(int iPosition, Comment objComment) {
            comments.add(iPosition, objComment);
            notifyItemInserted(iPosition);
        }

        @Override
        public int getItemViewType(final int iPosition) {
            // Each position gets its own view type, so holders are never reused across positions,
            // and onCreateViewHolder makes its layout choice separately for each one.
            return iPosition;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void remove(int iPosition) {
            comments.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(Comment objComment) {
            // Comment does not override equals, so indexOf matches by identity and needs the exact
            // instance stored in the list.
            int iPosition = comments.indexOf(objComment);
            comments.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

    }

}
