/*
 * Shows a scrolling list of notices inside a pager page. It keeps a local JSON copy of the
 * server's notices and refreshes that copy when it is missing or stale. Loading starts from
 * onCreateView or setUserVisibleHint, with hasLoaded guarding against a second start.
 * FetchNoticesTask posts the account id and writes the returned array to notices.json;
 * ReadNoticesTask parses that file into Notice objects and merges them into alNotices, the list
 * the adapter shows. The two tasks chain into each other and share one snackbar. The adapter binds
 * text, pictures and file links, and tapping a file queues it with the system DownloadManager.
 */
package com.zalmelix.hitec_for_parents;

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

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNotices extends Fragment {

    /**
     * True once a load has been started for the current visible period. setUserVisibleHint only
     * loads while it is false, and onPause clears it, so returning to the page reads the cache or
     * server again.
     */
    public boolean                 hasLoaded = false;
    public View                    vRoot;
    /**
     * Shared by both tasks and both error paths; whoever uses it next must set text, duration and
     * colour, because an earlier error leaves red colours and a changed message behind.
     */
    public Snackbar                objSnackbar;
    public Context                 cActivity;
    public RecyclerView            rvNotices;
    /**
     * The adapter holds this same list object, so when ReadNoticesTask sorts or reverses it in
     * place, it reorders what the adapter shows.
     */
    public ArrayList<Notice>       alNotices;
    public NoticesAdapter          objAdapter;
    /**
     * Kept as a field so ReadNoticesTask can turn reverse layout on or off depending on how many
     * notices were loaded.
     */
    public LinearLayoutManager     llManager;
    /**
     * Set in onCreateView and used only by the adapter's file listener to enqueue downloads.
     */
    public DownloadManager         dManager;

    public HomeNotices() { // Required empty public constructor

        // When neither blog nor events is enabled, onCreateView loads the notices,
        // so mark them as loaded to keep setUserVisibleHint from loading them again

        if ((!App.sBlog.equalsIgnoreCase("Y")) && (!App.sEvents.equalsIgnoreCase("Y"))) hasLoaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater ltInflater, ViewGroup vgViewGroup, Bundle bBundle) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        vRoot =  ltInflater.inflate(R.layout.home_notices, vgViewGroup, false);

        // Anchored to the container passed in rather than vRoot. LENGTH_INDEFINITE keeps the
        // message up until a task dismisses it or replaces it with an error.
        objSnackbar    = Snackbar.make(vgViewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity      = getContext();
        rvNotices      = vRoot.findViewById(R.id.rvNotices);

        alNotices      = new ArrayList<>();
        objAdapter     = new NoticesAdapter(cActivity, alNotices);

        rvNotices.setHasFixedSize(false);
        rvNotices.setAdapter(objAdapter);

        // The third argument starts the list in reverse layout, drawing position 0 at the bottom.
        // ReadNoticesTask may switch this off for short lists.
        llManager      = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        llManager.scrollToPosition(0);
        rvNotices.setLayoutManager(llManager);

        // Only load here if neither Blog nor Events App variable is set to Y
        if ((!App.sBlog.equalsIgnoreCase("Y")) && (!App.sEvents.equalsIgnoreCase("Y"))) {

            // A result above zero is taken to mean notices.json exists. Zero or less sends the
            // request straight to the server with the progress box, since there is nothing cached
            // to show.
            long lModifiedTime = Common.getModifiedTime(cActivity, "notices.json");

            if (lModifiedTime > 0) {

                long lCurrentTime = System.currentTimeMillis();

                // Freshness rule: the file is fresh while now ≤ modified + CACHE_TIME. With a
                // cache time of 300,000 ms, a file written at t=1,000,000 gives refresh=false up
                // to t=1,300,000 and true after it. A stale file is still shown at once, and a
                // snackbar-style fetch follows.
                long lFiveMinutes = App.CACHE_TIME;  // 60 * 1000 = 60 seconds * 5 = 300,000 MILLISECONDS

                // Call function to read file and process JSON
                // If modified time is more than 5 minutes then also perform fetch query for newest notices once read file complete
                new ReadNoticesTask(lCurrentTime <= (lModifiedTime + lFiveMinutes) ? false : true).execute();

            } else {

                // Call function to fetch
                new FetchNoticesTask(false).execute();

            }
        }

        // File Downloader
        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // The pager may have made this page visible before its view existed; load it now.
        if (getUserVisibleHint()) setUserVisibleHint(true);

        return vRoot;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Without this, an indefinite "Refreshing ..." or error message would stay on screen after
        // the fragment pauses.
        if (objSnackbar != null) objSnackbar.dismiss();

        // Clearing the flag makes the next setUserVisibleHint(true) run a load again, so coming
        // back to this page picks up notices added meanwhile.
        hasLoaded = false;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // The pager can call this before onCreateView has run, when vRoot, cActivity and the list
        // are still null. The guard defers loading, and onCreateView calls back in once the view
        // exists.
        if ((isVisibleToUser) && (!hasLoaded) && (vRoot != null)) {

            // Set before the task starts, so a repeated visible hint arriving while the read or
            // fetch is still running does not start a second one.
            hasLoaded = true;

            long lModifiedTime = Common.getModifiedTime(cActivity, "notices.json");

            if (lModifiedTime > 0) {

                long lCurrentTime = System.currentTimeMillis();

                // Same freshness rule as in onCreateView: read the file, and fetch afterwards once
                // its age passes CACHE_TIME.
                long lFiveMinutes = App.CACHE_TIME;  // 60 * 1000 = 60 seconds * 5 = 300,000 MILLISECONDS

                // Call function to read file and process JSON
                // If modified time is more than 5 minutes then also perform fetch query for newest notices once read file complete
                new ReadNoticesTask(lCurrentTime <= (lModifiedTime + lFiveMinutes) ? false : true).execute();

            } else {

                // Call function to fetch
                new FetchNoticesTask(false).execute();

            }
        }
    }

    /**
     * Posts the account id to notices.php on a background thread. On an OK status it saves the
     * Notices array to notices.json and passes display to a ReadNoticesTask. With show true,
     * progress appears in the snackbar (a refresh after cached data is already visible); with
     * false, the ProgressBox is used.
     */
    public class FetchNoticesTask extends AsyncTask<Void, Void, String> {

        public ProgressBox progressBox;
        public boolean showSnackbar;

        public FetchNoticesTask(boolean show) {

            // Built here in the constructor, which runs on the calling UI thread, so onPreExecute
            // can show it and onPostExecute can dismiss it.
            progressBox  = ProgressBox.setup(cActivity);

            showSnackbar = show;

            // The snackbar text, duration and colours are reset to normal because an earlier error
            // may have changed them.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

        }

        @Override
        public String doInBackground(Void... params) {

            ContentValues cValues = new ContentValues();
            cValues.put("AccountId", App.sAccountId);

            // Returns the raw response text. onPostExecute expects a JSON object holding a Status
            // string and a Notices array.
            return API.POST("notices.php", cValues);
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // The flag chosen in the constructor decides the progress indicator. onPostExecute
            // only closes the progress box, leaving the snackbar to the task that follows.
            if (showSnackbar) {

                objSnackbar.show();

            } else {

                progressBox.show();

            }
        }

        @Override
        public void onPostExecute(String sResponse) {

            try {

                boolean bContinue = false;

                // A null or non-JSON response, or a missing Status or Notices key, throws here or
                // below and ends in the catch with the red message.
                JSONObject jObject = new JSONObject(sResponse);

                // If response status is "OK" then write response to file
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {

                    // writeFile reports whether the write worked. The list is filled only by
                    // re-reading the file, so what is shown always comes from disk, never straight
                    // from this response.
                    bContinue = Common.writeFile(cActivity, "notices.json", jObject.getJSONArray("Notices").toString());

                    // If written to file system then call function to read file and process JSON
                    // Automatic fetch remains false here
                    if (bContinue) new ReadNoticesTask(false).execute();
                    else {
                        // Write failure shows the red message with the duration that was current
                        // when this task was built, normally indefinite. The non-OK branch below
                        // sets LENGTH_LONG.
                        objSnackbar.setText("An ERROR occurred, please re-try");
                        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                        objSnackbar.show();
                    }

                } else {

                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    // A non-OK status shows the message for the long duration, so it clears
                    // itself.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);

                    objSnackbar.show();

                }

            } catch (Exception e) {

                // Parsing or key errors end here. The message keeps the indefinite duration set in
                // the constructor, so it stays until dismissed or replaced.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                objSnackbar.show();
            }

            // In snackbar mode nothing is closed here. The following ReadNoticesTask resets and
            // dismisses the snackbar, or an error message has replaced it.
            if (!showSnackbar) {

                if (progressBox.isShowing()) progressBox.dismiss();

            }
        }
    }

    /**
     * Reads notices.json in the background and merges its entries into the adapter, skipping
     * notice numbers already present. It then sorts them and picks the layout direction. With
     * refreshAfter true it starts a snackbar-style FetchNoticesTask; that task's success runs a
     * new ReadNoticesTask with refreshAfter false, which ends the chain.
     */
    public class ReadNoticesTask extends AsyncTask<Void, Void, String> {

        public boolean refreshAfter;

        public ReadNoticesTask(boolean refresh) {

            refreshAfter = refresh; // When true, fetch from the server once the file has been read

            // Same reset as the fetch task, since this snackbar object is shared.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {

            // Call member function to read file in background
            return Common.readFile(cActivity, "notices.json");

        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // Shown for every read, including the one that follows a fetch. onPostExecute
            // dismisses it on success and turns it into the error message on failure.
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String sResponse) {

            try {

                // A missing or empty file leaves the list unchanged. The placeholder check further
                // down still runs, so a first start with nothing cached shows the empty row.
                if (sResponse != null && !sResponse.equalsIgnoreCase("")) {

                    JSONArray jArray = new JSONArray(sResponse);

                    for (int intIndex = 0; intIndex < jArray.length(); ++intIndex) {

                        // Each field uses getInt or getString, so an entry missing any key throws.
                        // Entries merged before it stay in the list, but the sort and layout steps
                        // below are skipped for that run.
                        int    Id       = jArray.getJSONObject(intIndex).getInt("Id");
                        String Title    = jArray.getJSONObject(intIndex).getString("Title");
                        String nDate    = jArray.getJSONObject(intIndex).getString("Date");
                        String Notice   = jArray.getJSONObject(intIndex).getString("Notice");
                        String Picture1 = jArray.getJSONObject(intIndex).getString("Picture1");
                        String Picture2 = jArray.getJSONObject(intIndex).getString("Picture2");
                        String Picture3 = jArray.getJSONObject(intIndex).getString("Picture3");
                        String File1    = jArray.getJSONObject(intIndex).getString("File1");
                        String File2    = jArray.getJSONObject(intIndex).getString("File2");
                        String File3    = jArray.getJSONObject(intIndex).getString("File3");

                        Notice objNotice = new Notice(Id, Title, Notice, nDate, Picture1, Picture2, Picture3, File1, File2, File3);

                        // Duplicates are detected by notice number alone. An entry whose title or
                        // text changed on the server keeps the version first loaded until the
                        // fragment's list is rebuilt.
                        if (!objAdapter.exists(objNotice)) {

                            // The placeholder (number zero) is taken out before the first real
                            // notice goes in, so the empty row does not sit beside real ones.
                            if (objAdapter.getItemCount() == 1 && alNotices.get(0).iNotice == 0) {

                                objAdapter.remove(0);

                            }

                            // Add newest notice to top of list
                            objAdapter.add(objNotice);
                        }
                    }

                    // Notice.compareTo puts higher numbers first: notices 2, 7, 5 become 7, 5, 2.
                    Collections.sort(alNotices);

                    // With fewer than 5 notices, do not lay out the list from the bottom
                    if (alNotices.size() < 5) {

                        // Reverse Order
                        llManager.setReverseLayout(false);
                        // Example with three notices: 7, 5, 2 becomes 2, 5, 7, drawn top to
                        // bottom. With five or more, say 9 down to 5, the list stays descending
                        // and reverse layout draws position 0 (9) at the bottom. Both cases read
                        // from the lowest number at the top to the highest at the bottom.
                        Collections.reverse(alNotices);

                    } else {

                        // From five notices on, the descending list is drawn from the bottom again
                        llManager.setReverseLayout(true);

                    }

                    // Scroll to last item
                    rvNotices.scrollToPosition(objAdapter.getItemCount() - 1);

                }

                // Reached only when the read and merge finished without an exception. The catch
                // leaves a red message up instead.
                objSnackbar.dismiss();

            } catch (Exception e) {

                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                objSnackbar.show();

            }

            // Check to see if adapter has 0 items , then add empty row
            if (objAdapter.getItemCount() == 0) objAdapter.add(new Notice());

            // Once reading the JSON file is complete - perform fetch from the server
            if (refreshAfter) new FetchNoticesTask(true).execute();

        }
    }

    /**
     * Adapter over the fragment's alNotices. Real notices use the home_notices_item layout, and
     * the lone placeholder uses home_notices_empty. Besides binding, it offers insert, remove and
     * duplicate checks used by ReadNoticesTask, and two click listeners for pictures and files.
     */
    public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.ViewHolder> {

        public List<Notice> notices;
        public Context context;

        public NoticesAdapter(Context ctx, List<Notice> values) {

            notices = values;
            context = ctx;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from( parent.getContext() );

            // The item layout is inflated first and swapped for the empty layout when the list
            // holds only the placeholder. The test reads alNotices, which is the same list as
            // notices.
            View view = inflater.inflate(R.layout.home_notices_item, parent, false);

            // Use the empty layout when the list holds only the placeholder notice (notice number zero)
            if (alNotices.size() == 1 && alNotices.get(0).iNotice == 0) view = inflater.inflate(R.layout.home_notices_empty, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NoticesAdapter.ViewHolder holder, int position) {

            Notice notice = notices.get(position);

            // Placeholder rows (number zero) are left exactly as inflated, with nothing bound.
            if (notice.iNotice != 0 && notice != null) {

                holder.tvTitle.setText(notice.sTitle);
                // Render the notice text as HTML
                holder.tvNotice.setText(Html.fromHtml(notice.sNotice));
                // Title and date are set as plain text, while the body above goes through
                // Html.fromHtml so its tags become styling.
                holder.tvDate.setText(notice.sDate);

                // Hide all picture layouts
                holder.llOnePicture.setVisibility(View.GONE);
                // Every group is hidden first, so a rebind cannot leave pictures or files from an
                // earlier bind visible.
                holder.llTwoPicture.setVisibility(View.GONE);
                holder.llThreePicture.setVisibility(View.GONE);

                // Hide all file layouts
                holder.llFiles.setVisibility(View.GONE);
                holder.llFile1.setVisibility(View.GONE);
                holder.llFile2.setVisibility(View.GONE);
                holder.llFile3.setVisibility(View.GONE);

                // Show Pictures
                if ((!notice.sPicture1.equalsIgnoreCase("")) || (!notice.sPicture2.equalsIgnoreCase("")) || (!notice.sPicture3.equalsIgnoreCase(""))) {

                    // ALL THREE PICTURES SET
                    if (!notice.sPicture1.equalsIgnoreCase("") && !notice.sPicture2.equalsIgnoreCase("") && !notice.sPicture3.equalsIgnoreCase("")) {

                        // The layout depends on Picture1 being set. All three set uses the
                        // three-picture row, 1 and 2 use the two-picture row, and 1 alone uses the
                        // single row. A notice with Picture2 or Picture3 but no Picture1 shows no
                        // picture row.
                        holder.llThreePicture.setVisibility(View.VISIBLE);

                        // Each image view carries its URL as content description, which
                        // pictureClickListener reads back to open the viewer.
                        holder.ivThreePicture1.setContentDescription(notice.sPicture1);
                        holder.ivThreePicture2.setContentDescription(notice.sPicture2);
                        holder.ivThreePicture3.setContentDescription(notice.sPicture3);

                        // The cache signature is the URL itself, so a cached image is tied to its
                        // address. The thumbnail fraction grows as fewer pictures share the row:
                        // 0.2 for three, 0.3 for two, 0.4 for one.
                        GlideApp.with(getActivity())
                                .load(notice.sPicture1)
                                .signature(new ObjectKey(notice.sPicture1))
                                .thumbnail(0.2f)  // show thumbnail at 20% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivThreePicture1);

                        GlideApp.with(getActivity())
                                .load(notice.sPicture2)
                                .signature(new ObjectKey(notice.sPicture2))
                                .thumbnail(0.2f)  // show thumbnail at 20% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivThreePicture2);

                        GlideApp.with(getActivity())
                                .load(notice.sPicture3)
                                .signature(new ObjectKey(notice.sPicture3))
                                .thumbnail(0.2f)  // show thumbnail at 20% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivThreePicture3);

                    } else if (!notice.sPicture1.equalsIgnoreCase("") && !notice.sPicture2.equalsIgnoreCase("")) { // TWO PICTURES SET

                        holder.llTwoPicture.setVisibility(View.VISIBLE);

                        holder.ivTwoPicture1.setContentDescription(notice.sPicture1);
                        holder.ivTwoPicture2.setContentDescription(notice.sPicture2);

                        GlideApp.with(getActivity())
                                .load(notice.sPicture1)
                                .signature(new ObjectKey(notice.sPicture1))
                                .thumbnail(0.3f)  // show thumbnail at 30% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivTwoPicture1);

                        GlideApp.with(getActivity())
                                .load(notice.sPicture2)
                                .signature(new ObjectKey(notice.sPicture2))
                                .thumbnail(0.3f)  // show thumbnail at 30% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivTwoPicture2);


                    } else if (!notice.sPicture1.equalsIgnoreCase("")) { // ONLY ONE IS SET (PICTURE1)

                        holder.llOnePicture.setVisibility(View.VISIBLE);

                        holder.ivOnePicture.setContentDescription(notice.sPicture1);

                        GlideApp.with(getActivity())
                                .load(notice.sPicture1)
                                .signature(new ObjectKey(notice.sPicture1))
                                .thumbnail(0.4f)  // show thumbnail at 40% size then switch to full sized picture
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.ivOnePicture);

                    }

                    // Listeners go on all six image views even though only one row is visible,
                    // since views marked GONE receive no taps.
                    holder.ivOnePicture.setOnClickListener(pictureClickListener);
                    holder.ivTwoPicture1.setOnClickListener(pictureClickListener);
                    holder.ivTwoPicture2.setOnClickListener(pictureClickListener);
                    holder.ivThreePicture1.setOnClickListener(pictureClickListener);
                    holder.ivThreePicture2.setOnClickListener(pictureClickListener);
                    holder.ivThreePicture3.setOnClickListener(pictureClickListener);
                }

                // Show Files
                if ((!notice.sFile1.equalsIgnoreCase("")) || (!notice.sFile2.equalsIgnoreCase("")) || (!notice.sFile3.equalsIgnoreCase(""))) {

                    // SHOW FILE LAYOUT
                    holder.llFiles.setVisibility(View.VISIBLE);
                    // All six views receive a path as content description, empty ones included.
                    // fileClickListener reads the path back from whichever icon or name was
                    // tapped.
                    holder.ivFile1.setContentDescription(notice.sFile1);
                    holder.ivFile2.setContentDescription(notice.sFile2);
                    holder.ivFile3.setContentDescription(notice.sFile3);
                    holder.tvFile1.setContentDescription(notice.sFile1);
                    holder.tvFile2.setContentDescription(notice.sFile2);
                    holder.tvFile3.setContentDescription(notice.sFile3);

                    // SHOW FILE 1
                    if (!notice.sFile1.equalsIgnoreCase("")) {

                        // Show File Name
                        holder.llFile1.setVisibility(View.VISIBLE);

                        // The name is the text between the last slash and the last dot; the
                        // extension is what follows the last dot. For docs/12-Report.pdf these are
                        // 12-Report and pdf.
                        String sFilename = notice.sFile1.substring(notice.sFile1.lastIndexOf("/")+1, notice.sFile1.lastIndexOf("."));
                        String sFileExt = notice.sFile1.substring(notice.sFile1.lastIndexOf(".")+1);

                        holder.tvFile1.setText(sFilename);

                        // Matching ignores case. ppt and pptx reuse the pdf icon, and an extension
                        // not listed keeps whatever icon the view already had.
                        if (sFileExt.equalsIgnoreCase("pdf")) {

                            holder.ivFile1.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("doc")) || (sFileExt.equalsIgnoreCase("docx"))) {

                            holder.ivFile1.setImageResource(R.mipmap.doc);

                        } else if ((sFileExt.equalsIgnoreCase("xls")) || (sFileExt.equalsIgnoreCase("xlsx"))) {

                            holder.ivFile1.setImageResource(R.mipmap.xls);

                        } else if ((sFileExt.equalsIgnoreCase("zip")) || (sFileExt.equalsIgnoreCase("rar"))) {

                            holder.ivFile1.setImageResource(R.mipmap.zip);

                        } else if ((sFileExt.equalsIgnoreCase("ppt")) || (sFileExt.equalsIgnoreCase("pptx"))) {

                            holder.ivFile1.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("flv")) || (sFileExt.equalsIgnoreCase("swf")) || (sFileExt.equalsIgnoreCase("mpg")) || (sFileExt.equalsIgnoreCase("mp4")) || (sFileExt.equalsIgnoreCase("wmv")) || (sFileExt.equalsIgnoreCase("3gp"))) {

                            holder.ivFile1.setImageResource(R.mipmap.video);

                        } else if ((sFileExt.equalsIgnoreCase("wav")) || (sFileExt.equalsIgnoreCase("mp3"))) {

                            holder.ivFile1.setImageResource(R.mipmap.audio);

                        }

                        // Call click listener
                        holder.ivFile1.setOnClickListener(fileClickListener);
                        // Both the icon and the name start the same download.
                        holder.tvFile1.setOnClickListener(fileClickListener);

                    }

                    // SHOW FILE 2
                    if (!notice.sFile2.equalsIgnoreCase("")) {

                        // Show File Name
                        holder.llFile2.setVisibility(View.VISIBLE);

                        // Same name and extension split as for File1, applied to the second path.
                        String sFilename = notice.sFile2.substring(notice.sFile2.lastIndexOf("/")+1, notice.sFile2.lastIndexOf("."));
                        String sFileExt = notice.sFile2.substring(notice.sFile2.lastIndexOf(".")+1);

                        holder.tvFile2.setText(sFilename);

                        if (sFileExt.equalsIgnoreCase("pdf")) {

                            holder.ivFile2.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("doc")) || (sFileExt.equalsIgnoreCase("docx"))) {

                            holder.ivFile2.setImageResource(R.mipmap.doc);

                        } else if ((sFileExt.equalsIgnoreCase("xls")) || (sFileExt.equalsIgnoreCase("xlsx"))) {

                            holder.ivFile2.setImageResource(R.mipmap.xls);

                        } else if ((sFileExt.equalsIgnoreCase("zip")) || (sFileExt.equalsIgnoreCase("rar"))) {

                            holder.ivFile2.setImageResource(R.mipmap.zip);

                        } else if ((sFileExt.equalsIgnoreCase("ppt")) || (sFileExt.equalsIgnoreCase("pptx"))) {

                            holder.ivFile2.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("flv")) || (sFileExt.equalsIgnoreCase("swf")) || (sFileExt.equalsIgnoreCase("mpg")) || (sFileExt.equalsIgnoreCase("mp4")) || (sFileExt.equalsIgnoreCase("wmv")) || (sFileExt.equalsIgnoreCase("3gp"))) {

                            holder.ivFile2.setImageResource(R.mipmap.video);

                        } else if ((sFileExt.equalsIgnoreCase("wav")) || (sFileExt.equalsIgnoreCase("mp3"))) {

                            holder.ivFile2.setImageResource(R.mipmap.audio);

                        }

                        // Call click listener
                        holder.ivFile2.setOnClickListener(fileClickListener);
                        holder.tvFile2.setOnClickListener(fileClickListener);
                    }

                    // SHOW FILE 3
                    if (!notice.sFile3.equalsIgnoreCase("")) {

                        // Show File Name
                        holder.llFile3.setVisibility(View.VISIBLE);

                        // Same name and extension split as for File1, applied to the third path.
                        String sFilename = notice.sFile3.substring(notice.sFile3.lastIndexOf("/")+1, notice.sFile3.lastIndexOf("."));
                        String sFileExt = notice.sFile3.substring(notice.sFile3.lastIndexOf(".")+1);

                        holder.tvFile3.setText(sFilename);

                        if (sFileExt.equalsIgnoreCase("pdf")) {

                            holder.ivFile3.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("doc")) || (sFileExt.equalsIgnoreCase("docx"))) {

                            holder.ivFile3.setImageResource(R.mipmap.doc);

                        } else if ((sFileExt.equalsIgnoreCase("xls")) || (sFileExt.equalsIgnoreCase("xlsx"))) {

                            holder.ivFile3.setImageResource(R.mipmap.xls);

                        } else if ((sFileExt.equalsIgnoreCase("zip")) || (sFileExt.equalsIgnoreCase("rar"))) {

                            holder.ivFile3.setImageResource(R.mipmap.zip);

                        } else if ((sFileExt.equalsIgnoreCase("ppt")) || (sFileExt.equalsIgnoreCase("pptx"))) {

                            holder.ivFile3.setImageResource(R.mipmap.pdf);

                        } else if ((sFileExt.equalsIgnoreCase("flv")) || (sFileExt.equalsIgnoreCase("swf")) || (sFileExt.equalsIgnoreCase("mpg")) || (sFileExt.equalsIgnoreCase("mp4")) || (sFileExt.equalsIgnoreCase("wmv")) || (sFileExt.equalsIgnoreCase("3gp"))) {

                            holder.ivFile3.setImageResource(R.mipmap.video);

                        } else if ((sFileExt.equalsIgnoreCase("wav")) || (sFileExt.equalsIgnoreCase("mp3"))) {

                            holder.ivFile3.setImageResource(R.mipmap.audio);

                        }

                        // Call click listener
                        holder.ivFile3.setOnClickListener(fileClickListener);
                        holder.tvFile3.setOnClickListener(fileClickListener);

                    }
                }
            }
        }

        /**
         * Ids are positions, so a notice's id changes when the list is sorted or reversed.
         */
        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // Returning the position makes each row its own view type. RecyclerView then builds a
            // separate holder per position and does not reuse one row's view for another, which
            // lets onCreateViewHolder pick the empty layout per row.
            return position;
        }

        @Override
        public int getItemCount() {

            return notices.size();
        }

        /**
         * Looks up every child view once. The placeholder row uses the empty layout, and any id
         * that layout lacks comes back null; that row is never bound.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            public TextView     tvTitle;
            public TextView     tvDate;
            public TextView     tvNotice;

            public LinearLayout llOnePicture;
            public LinearLayout llTwoPicture;
            public LinearLayout llThreePicture;

            public ImageView    ivOnePicture;
            public ImageView    ivTwoPicture1;
            public ImageView    ivTwoPicture2;
            public ImageView    ivThreePicture1;
            public ImageView    ivThreePicture2;
            public ImageView    ivThreePicture3;

            // Files
            public LinearLayout llFiles;
            public LinearLayout llFile1;
            public LinearLayout llFile2;
            public LinearLayout llFile3;

            public ImageView    ivFile1;
            public ImageView    ivFile2;
            public ImageView    ivFile3;

            public TextView  tvFile1;
            public TextView  tvFile2;
            public TextView  tvFile3;

            public ViewHolder(View v){

                super(v);

                tvTitle = v.findViewById(R.id.tvTitle);
                tvDate = v.findViewById(R.id.tvDate);
                tvNotice = v.findViewById(R.id.tvNotice);

                llOnePicture = v.findViewById(R.id.llOnePicture);
                llTwoPicture = v.findViewById(R.id.llTwoPicture);
                llThreePicture = v.findViewById(R.id.llThreePicture);

                ivOnePicture = v.findViewById(R.id.ivOnePicture);
                ivTwoPicture1 = v.findViewById(R.id.ivTwoPicture1);
                ivTwoPicture2 = v.findViewById(R.id.ivTwoPicture2);
                ivThreePicture1 = v.findViewById(R.id.ivThreePicture1);
                ivThreePicture2 = v.findViewById(R.id.ivThreePicture2);
                ivThreePicture3 = v.findViewById(R.id.ivThreePicture3);

                // Files
                llFiles = v.findViewById(R.id.llFiles);
                llFile1 = v.findViewById(R.id.llFile1);
                llFile2 = v.findViewById(R.id.llFile2);
                llFile3 = v.findViewById(R.id.llFile3);

                ivFile1 = v.findViewById(R.id.ivFile1);
                ivFile2 = v.findViewById(R.id.ivFile2);
                ivFile3 = v.findViewById(R.id.ivFile3);

                tvFile1 = v.findViewById(R.id.tvFile1);
                tvFile2 = v.findViewById(R.id.tvFile2);
                tvFile3 = v.findViewById(R.id.tvFile3);

            }
        }

        // Member Methods
        public void add(Notice m) {

            // Inserts at the front rather than the end. ReadNoticesTask's later sort sets the
            // final order.
            notices.add(0, m);
            notifyItemInserted(0);
        }

        public void add(int i, Notice m) {

            notices.add(i, m);
            notifyItemInserted(i);

        }

        public void remove(int i) {

            // Removes by index and notifies only that row, so RecyclerView animates just the
            // removal.
            notices.remove(i);
            notifyItemRemoved(i);
        }

        /**
         * Linear scan comparing notice numbers only; a new placeholder would match an existing
         * one. Merging n file entries costs about n times the list size comparisons.
         */
        public boolean exists(Notice m) {

            boolean bMatch = false;

            for (int i = 0; i < notices.size(); i++) {
                if (notices.get(i).iNotice == m.iNotice) {
                    bMatch = true;
                    break;
                }
            }

            return bMatch;
        }

        public void remove(Notice m) {

            // Notice does not override equals, so indexOf finds this exact object, not a different
            // object with the same fields.
            int position = notices.indexOf(m);
            notices.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Starts the Picture activity, passing the tapped view's URL under the extra key Picture.
         */
        public View.OnClickListener pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pass the image URL to the picture viewer
                Intent intent = new Intent(getActivity(), Picture.class);
                intent.putExtra("Picture", v.getContentDescription().toString());
                startActivity(intent);

            }
        };

        // NOTICE FILE LISTENER
        public View.OnClickListener fileClickListener =  new View.OnClickListener() {
            // Queues the tapped file with DownloadManager, then records the returned download id
            // in shared preferences.
            @Override
            public void onClick(View v) {

                // Check for permission first; if not granted, stop here
                if (!Common.checkWritePermission(cActivity, getActivity())) return;

                // Alert Toast
                Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();

                // Fetch Filenames based on object type
                String sFilename = "";

                // ImageView is not a TextView, so the two branches are distinct. Each reads the
                // same path the adapter stored as content description.
                if (v instanceof ImageView) { // IMAGEVIEW

                    sFilename = ((ImageView) v).getContentDescription().toString();

                } else if (v instanceof TextView) { // TEXTVIEW

                    sFilename = ((TextView) v).getContentDescription().toString();

                }

                // Get fname AND explode the filename
                String fname = sFilename.substring(sFilename.lastIndexOf("/") + 1, sFilename.lastIndexOf("."));
                // Example for docs/12-Report.pdf: fname is 12-Report and fext is pdf. The name on
                // disk drops everything up to the first dash, giving Report.pdf. A name without a
                // dash stays whole, because indexOf returns -1 and the substring starts at 0.
                String fext = sFilename.substring(sFilename.lastIndexOf(".") + 1);

                // Get Uri from Filename
                Uri source = Uri.parse(sFilename);

                // Call Common function to help identify the mime type
                String mimeType = Common.getMimeType(sFilename);

                // Extract Name from SourceFile for target file on disk
                String fileName = fname.substring(fname.indexOf("-") + 1);

                // Request object to DOWNLOAD FILE
                DownloadManager.Request request = new DownloadManager.Request(source);

                // Set request paramenters
                request.setTitle(fileName+"."+fext);
                // Title and description appear in the system downloads list and its notification.
                request.setDescription("Downloading File " + fileName+"."+fext);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);

                // Wi-Fi or mobile data are allowed but not roaming. The notification shows while
                // the download runs and stays after it completes.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Set MimeType Explicitly if provided by Common() member function else default value passed is empty string
                if (!mimeType.equalsIgnoreCase("")) request.setMimeType(mimeType);

                // Set destination to the public Downloads directory
                try {

                    // Try set destination with external public dir
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName+"."+fext);

                } catch (Exception e) {

                    // If exception, then set destination in the app's external files dir
                    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileName+"."+fext);

                }

                // Perform file download
                long ref = dManager.enqueue(request);

                // Add reference as shared preference
                try {

                    // Ids of queued downloads build up as a JSON array string under Downloads in
                    // the AppInfo file. An absent key starts from an empty array, and each tap
                    // appends one id.
                    SharedPreferences settings = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    JSONArray jArray = new JSONArray(settings.getString("Downloads", "[]"));

                    // Add reference to array
                    jArray.put(ref);

                    // Now store array back to shared preference
                    SharedPreferences.Editor editor = settings.edit();
                    // The whole array is rewritten as one string each time, so the stored value
                    // always holds every id recorded so far.
                    editor.putString("Downloads", jArray.toString());

                    // Write settings to disk
                    editor.commit();

                } catch (Exception e) {

                    // Ignore errors while storing the download reference

                }

            }
        };

    }

    /**
     * One notice row. Number zero marks the placeholder built by the no-argument constructor, and
     * the adapter and ReadNoticesTask test for it with iNotice == 0. Ordering is by number,
     * highest first.
     */
    public class Notice implements Serializable, Comparable {

        public int iNotice;
        public String sTitle;
        public String sNotice;
        public String sDate;
        public String sPicture1;
        public String sPicture2;
        public String sPicture3;
        public String sFile1;
        public String sFile2;
        public String sFile3;

        public String getTitle() {

            return sTitle;

        }

        // Empty placeholder notice, marked by notice number zero
        public Notice() {

            // All strings are empty rather than null, and zero is the value every placeholder
            // check looks for.
            iNotice = 0;

            sTitle = "";
            sNotice = "";

            sDate = "";

            sPicture1 = "";
            sPicture2 = "";
            sPicture3 = "";

            sFile1 = "";
            sFile2 = "";
            sFile3 = "";
        }

        // Class Constructor

        public Notice(int inotice, String title, String notice, String notice_date, String picture1, String picture2, String picture3, String file1, String file2, String file3) {

            iNotice   = inotice;
            sTitle    = title;
            sNotice   = notice;
            sDate     = notice_date;

            sPicture1 = picture1;
            sPicture2 = picture2;
            sPicture3 = picture3;

            sFile1    = file1;
            sFile2    = file2;
            sFile3    = file3;

        }

        @Override
        public int compareTo(Object another) {

            int iCompareTo = ((Notice) another).iNotice;
            // Example: this notice 7 against another 3 gives -1, so 7 sorts ahead. 3 against 7
            // gives 1, and equal numbers give 0.
            return iNotice > iCompareTo ? -1 : iNotice == iCompareTo ? 0 : 1;
        }
    }
}
