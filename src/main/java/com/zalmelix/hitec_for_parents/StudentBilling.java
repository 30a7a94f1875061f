/*
 * Shows a child's fee vouchers as an expandable list, backed by a per-student JSON cache file that
 * is refreshed from the billing API. onCreateView fills the header from the Child passed in the
 * arguments, binds BillingAdapter to alVouchers and starts one of two tasks. CacheLoadTask parses
 * the cached file into Voucher objects and merges them into the adapter by id. ServerFetchTask
 * posts the account and student, rewrites the cache and then hands back to CacheLoadTask. One
 * shared snackbar reports progress and errors for both tasks, and each row can expand its fee
 * breakdown or queue the voucher PDF with the system DownloadManager.
 */
package com.zalmelix.hitec_for_parents;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state the adapter and both tasks share: the child being shown, the single alVouchers
 * list that the adapter displays, and one snackbar reused for every progress and error message.
 */
public class StudentBilling extends Fragment
{
    /**
     * Fetched from the activity at the end of onCreateView and used when a download is clicked.
     */
    public DownloadManager dManager;

    public Context cActivity;

    /**
     * Read from the "Child" argument; its name, status, picture, school and student id drive the
     * header, the cache file name and whether each row shows its school.
     */
    public Child objChild;
    public RecyclerView rvBilling;
    /**
     * The same list object is handed to BillingAdapter, so sorting it in CacheLoadTask reorders
     * the adapter's rows directly.
     */
    public ArrayList<Voucher> alVouchers;
    public BillingAdapter objAdapter;
    public View vRoot;
    /**
     * Created against the container in onCreateView; each task's constructor resets its text and
     * colours before it is shown again.
     */
    public Snackbar objSnackbar;

    /**
     * One fee voucher as parsed from the cached JSON. An instance built with the empty constructor
     * keeps id 0 and an empty voucher number, and the adapter and CacheLoadTask treat that as the
     * empty-list placeholder.
     */
    public class Voucher implements Serializable, Comparable
    {
        /**
         * 0 is the id CacheLoadTask checks to recognise the placeholder before replacing it with
         * real vouchers.
         */
        public int iVoucher = 0;
        public String sVoucherNo = "", sTitle = "", sSession = "", sSchool = "", sClass = "", sSection = "", sIssueDate = "", sDueDate = "", sPaidDate = "", sConcession = "", sAmount = "", sFine = "", sDefaulter = "";
        /**
         * Each entry is read when the row is bound and needs Category, Comments and Amount
         * strings.
         */
        public JSONArray jaFeeDetails = null;

        public Voucher()
        {
        }

        /**
         * Stores each field as given; CacheLoadTask fills them from JSON keys of matching names,
         * with FeeDetails holding the rows for the detail table.
         */
        public Voucher(int iId, String sVoucherNo, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sIssueDate, String sDueDate, String sPaidDate, String sConcession, String sAmount, String sFine, String sDefaulter, JSONArray jaFeeDetails)
        {
            this.iVoucher = iId;
            this.sVoucherNo = sVoucherNo;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sIssueDate = sIssueDate;
            this.sDueDate = sDueDate;
            this.sPaidDate = sPaidDate;
            this.sConcession = sConcession;
            this.sAmount = sAmount;
            this.sFine = sFine;
            this.sDefaulter = sDefaulter;
            this.jaFeeDetails = jaFeeDetails;
        }

        // Orders vouchers by descending id
        @Override
        public int compareTo(Object v)
        {
            // Example: for ids 5 and 9, comparing 5 with 9 gives 1 and comparing 9 with 5 gives
            // -1, so Collections.sort puts 9 ahead of 5. Passing anything but a Voucher fails the
            // cast with ClassCastException.
            int iCompareTo = ((Voucher)v).iVoucher;

            return this.iVoucher>iCompareTo ? -1 : (this.iVoucher==iCompareTo ? 0 : 1);
        }

        public String getTitle()
        {
            return this.sTitle;
        }
    }

    /**
     * Binds the shared voucher list to rows. Changes made through add, update and remove notify
     * RecyclerView of just the affected positions; the sort in CacheLoadTask changes the list
     * behind the adapter's back and so calls notifyDataSetChanged instead.
     */
    public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.ViewHolder>
    {
        public List<Voucher> vouchers;
        /**
         * Toggles a row's fee details. The arrow's content description doubles as its state:
         * "Right" means collapsed, and any other value is taken as expanded. The holder comes from
         * the arrow's tag, set in onBindViewHolder.
         */
        public View.OnClickListener arrowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImageView iv = (ImageView)v;
                ViewHolder holder = (ViewHolder)iv.getTag();

                if (iv.getContentDescription().toString().equalsIgnoreCase("Right"))
                {
                    holder.llDetails.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.mipmap.down_arrow);
                    iv.setContentDescription("Down");
                }
                else
                {
                    holder.llDetails.setVisibility(View.GONE);
                    iv.setImageResource(R.mipmap.right_arrow);
                    iv.setContentDescription("Right");
                }
            }
        };
        /**
         * Queues the voucher PDF for download. It stops quietly when the permission check fails,
         * reads the voucher number that onBindViewHolder stored in the clicked view's content
         * description, and names both the notification and the file after it, so voucher 1234 is
         * saved as 1234.pdf.
         */
        public View.OnClickListener downloadClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Common.checkWritePermission(cActivity, getActivity()))
                    return;

                Toast.makeText(cActivity, "Starting voucher download ...", Toast.LENGTH_LONG).show();

                String fileID = "";
                if (v instanceof ImageView)
                    fileID = ((ImageView)v).getContentDescription().toString();
                else if (v instanceof TextView)
                    fileID = ((TextView) v).getContentDescription().toString();
                Uri Download_Uri = Uri.parse("https://portal.example/api/parents/download-fee.php?FeeId=" + fileID);
                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                request.setTitle(fileID + ".pdf");
                request.setDescription("Downloading Fee Voucher # " + fileID);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                // Both Wi-Fi and mobile data are allowed, while setAllowedOverRoaming(false) holds
                // the download back during roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("application/pdf");

                try
                {
                    // Saving to the public Downloads folder can throw, for example when the folder
                    // cannot be created; the fallback then keeps the file in the app's own
                    // external Downloads folder.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileID + ".pdf");
                }
                catch (Exception ae)
                {
                    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileID + ".pdf");
                }
                // enqueue returns the id DownloadManager gives this download, which is stored
                // below.
                long id = dManager.enqueue(request);
                try
                {
                    // Remember the download id so the completed download can be recognised later
                    SharedPreferences prefs = getContext().getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    // The ids are kept as one JSON array string under "Downloads"; a missing key
                    // starts from an empty array and each click appends one id, so [12] becomes
                    // [12,15]. Any error here is swallowed, so the download still runs but its id
                    // is not recorded.
                    JSONArray jaDownloadIDs = new JSONArray(prefs.getString("Downloads", "[]"));
                    jaDownloadIDs.put(id);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Downloads", jaDownloadIDs.toString());
                    // commit writes the preference before returning rather than in the background.
                    editor.commit();
                }
                catch (Exception ae)
                {
                }
            }
        };

        /**
         * Keeps the given list itself, not a copy, so the fragment and the adapter work on the
         * same alVouchers.
         */
        public BillingAdapter(List<Voucher> list)
        {
            this.vouchers = list;
        }

        /**
         * Returning the position makes each position its own view type, so onCreateViewHolder
         * receives the position as its viewType and a holder is only reused for the same position.
         */
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public int getItemCount()
        {
            return this.vouchers.size();
        }
        /**
         * Notifies just the one insertion so existing rows are shifted instead of all being
         * rebound.
         */
        public void add(int position, Voucher v)
        {
            this.vouchers.add(position, v);
            notifyItemInserted(position);
        }
        /**
         * New vouchers go to index 0, which the reverse layout draws at the bottom; CacheLoadTask
         * sorts the whole list afterwards anyway.
         */
        public void add(Voucher v)
        {
            this.vouchers.add(0, v);
            notifyItemInserted(0);
        }
        /**
         * Vouchers are matched by id only; a reloaded voucher whose id is already listed goes
         * through update instead of add.
         */
        public boolean exists(Voucher v)
        {
            boolean r = false;

            for (int i = 0; i<this.vouchers.size(); i++)
            {
                if (this.vouchers.get(i).iVoucher==v.iVoucher)
                {
                    r = true;

                    break;
                }
            }
            return r;
        }
        /**
         * Puts a reloaded voucher in place of the listed one with its id, so changed fields such
         * as the paid date show.
         */
        public void update(Voucher v)
        {
            // Every entry with a matching id is replaced and notified, not just the first.
            for (int i = 0; i<this.vouchers.size(); i++)
            {
                if (this.vouchers.get(i).iVoucher==v.iVoucher)
                {
                    this.vouchers.set(i, v);
                    notifyItemChanged(i);
                }
            }
        }
        /**
         * The voucher must be the same object held in the list: indexOf compares with equals,
         * which Voucher does not override, so an equal-looking copy gives -1 and the remove call
         * throws.
         */
        public void remove(Voucher v)
        {
            int position = this.vouchers.indexOf(v);

            this.vouchers.remove(position);
            notifyItemRemoved(position);
        }
        /**
         * Used to drop the placeholder; the position must be in range or the list throws.
         */
        public void remove(int position)
        {
            this.vouchers.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Looks up each view the bind step touches once per holder, rather than on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout llVoucher, llDetails, llSchool, llVoucherDetails, llConcession, llPaidDate, llFine;
            public TextView tvVoucherNo, tvTitle, tvSchool, tvClassSection, tvSession, tvAmount, tvDueDate, tvIssueDate, tvConcession, tvPaidDate, tvFine, tvTotalAmount, tvFile;
            public ImageView ivArrow, ivFile;

            public ViewHolder(View v)
            {
                super(v);

                this.llVoucher = v.findViewById(R.id.llVoucher);
                this.tvVoucherNo = v.findViewById(R.id.tvVoucherNo);
                this.tvTitle = v.findViewById(R.id.tvTitle);
                this.tvSchool = v.findViewById(R.id.tvSchool);
                this.tvClassSection = v.findViewById(R.id.tvClassSection);
                this.tvSession = v.findViewById(R.id.tvSession);
                this.tvAmount = v.findViewById(R.id.tvAmount);
                this.tvDueDate = v.findViewById(R.id.tvDueDate);
                this.ivArrow = v.findViewById(R.id.ivArrow);
                this.llDetails = v.findViewById(R.id.llDetails);
                this.llSchool = v.findViewById(R.id.llSchool);
                this.llVoucherDetails = v.findViewById(R.id.llVoucherDetails);
                this.llConcession = v.findViewById(R.id.llConcession);
                this.llPaidDate = v.findViewById(R.id.llPaidDate);
                this.llFine = v.findViewById(R.id.llFine);
                this.tvConcession = v.findViewById(R.id.tvConcession);
                this.tvIssueDate = v.findViewById(R.id.tvIssueDate);
                this.tvPaidDate = v.findViewById(R.id.tvPaidDate);
                this.tvFine = v.findViewById(R.id.tvFine);
                this.tvTotalAmount = v.findViewById(R.id.tvTotalAmount);
                this.ivFile = v.findViewById(R.id.ivFile);
                this.tvFile = v.findViewById(R.id.tvFile);
            }
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position)
        {
            // The position parameter is really the view type, which getItemViewType makes equal to
            // the position. The placeholder check reads alVouchers, the same list as vouchers.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View v = inflater.inflate(R.layout.student_billing_voucher, parent, false);
            // A single voucher without a number is the placeholder shown for an empty list
            if (alVouchers.size()==1 && alVouchers.get(0).sVoucherNo.equalsIgnoreCase(""))
                v = inflater.inflate(R.layout.student_billing_empty, parent, false);

            return new ViewHolder(v);
        }
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            Voucher v = vouchers.get(position);

            // The placeholder has an empty number and keeps its empty layout untouched.
            if (v.sVoucherNo.equalsIgnoreCase(""))
                return;

            // Colour rules: a paid voucher gets a green number and an unpaid one grey; a defaulter
            // voucher then overrides this with red text on a red bar, because the defaulter check
            // runs second.
            if (!v.sPaidDate.equalsIgnoreCase(""))
                holder.tvVoucherNo.setTextColor(Color.parseColor("#009900"));
            else
                holder.tvVoucherNo.setTextColor(Color.parseColor("#333333"));
            if (v.sDefaulter.equalsIgnoreCase("Y"))
            {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#990000"));
                holder.llVoucher.setBackgroundColor(Color.parseColor("#bb0000"));
            }
            else
                holder.llVoucher.setBackgroundColor(Color.parseColor("#e6e6e6"));

            holder.tvVoucherNo.setText(v.sVoucherNo);
            // The school line appears only when the voucher's school differs from the child's
            // current school, ignoring case.
            if (!objChild.sSchool.equalsIgnoreCase(v.sSchool))
            {
                holder.llSchool.setVisibility(View.VISIBLE);
                holder.tvSchool.setText(v.sSchool);
            }
            else
                holder.llSchool.setVisibility(View.GONE);
            holder.tvClassSection.setText(v.sClass + " (" + v.sSection + ")");
            holder.tvSession.setText(v.sSession);
            holder.tvTitle.setText(v.sTitle);
            // The same amount fills both the header amount and the total at the foot of the
            // details.
            holder.tvAmount.setText("Rs " + v.sAmount);
            holder.tvDueDate.setText(v.sDueDate);
            holder.tvIssueDate.setText(v.sIssueDate);
            holder.tvTotalAmount.setText("Rs " + v.sAmount);
            if (v.sConcession.equalsIgnoreCase(""))
                holder.llConcession.setVisibility(View.GONE);
            else
            {
                holder.llConcession.setVisibility(View.VISIBLE);
                holder.tvConcession.setText(v.sConcession);
            }
            if (v.sPaidDate.equalsIgnoreCase(""))
                holder.llPaidDate.setVisibility(View.GONE);
            else
            {
                holder.llPaidDate.setVisibility(View.VISIBLE);
                holder.tvPaidDate.setText(v.sPaidDate);
            }
            // Only the exact string "0" hides the fine row; an empty fine still shows the row, as
            // "Rs ".
            if (v.sFine.equalsIgnoreCase("0"))
                holder.llFine.setVisibility(View.GONE);
            else
            {
                holder.llFine.setVisibility(View.VISIBLE);
                holder.tvFine.setText("Rs " + v.sFine);
            }

            // Putting the holder on the arrow lets the one shared listener find this row's details
            // panel.
            holder.ivArrow.setOnClickListener(arrowClickListener);
            holder.ivArrow.setTag(holder);

            // A JSON error such as a missing key ends the loop at that row and is ignored; rows
            // added before it stay.
            try
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Old fee rows are cleared first because a holder can be bound again, which would
                // otherwise stack duplicate rows.
                holder.llVoucherDetails.removeAllViewsInLayout();
                for (int i = 0; i<v.jaFeeDetails.length(); i++)
                {
                    // Inflated with a null parent, so the row takes default layout parameters from
                    // llVoucherDetails when it is added.
                    TableLayout tlRow = (TableLayout) inflater.inflate(R.layout.student_billing_voucher_row, null);

                    holder.llVoucherDetails.addView(tlRow);
                    // Rows alternate shading: index 0 gets #f9f9f9, index 1 #f0f0f0, and so on, so
                    // the first row is the lighter one.
                    tlRow.setBackgroundColor(Color.parseColor(i%2==0 ? "#f9f9f9" : "#f0f0f0"));
                    ((TextView)tlRow.findViewById(R.id.tvCategory)).setText(v.jaFeeDetails.getJSONObject(i).getString("Category"));
                    // The comment line is shown only for non-empty comments and hidden otherwise,
                    // with visibility set in both cases.
                    if (!v.jaFeeDetails.getJSONObject(i).getString("Comments").equalsIgnoreCase(""))
                    {
                        ((TextView)tlRow.findViewById(R.id.tvComments)).setText(v.jaFeeDetails.getJSONObject(i).getString("Comments"));
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.VISIBLE);
                    }
                    else
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.GONE);
                    ((TextView)tlRow.findViewById(R.id.tvAmount)).setText("Rs " + v.jaFeeDetails.getJSONObject(i).getString("Amount"));
                }
            }
            catch (Exception ae) { }

            // Both the icon and the label carry the voucher number, which is where
            // downloadClickListener reads the file id from.
            holder.ivFile.setContentDescription(v.sVoucherNo);
            holder.tvFile.setContentDescription(v.sVoucherNo);

            holder.ivFile.setOnClickListener(this.downloadClickListener);
            holder.tvFile.setOnClickListener(this.downloadClickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The arguments must carry a Child under "Child"; without it the later field reads fail.
        this.vRoot = inflater.inflate(R.layout.student_billing, container, false);

        this.objChild = (Child) getArguments().getSerializable("Child");
        // Indefinite, so it stays until a task dismisses it or onPause does.
        this.objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        this.cActivity = getContext();

        CollapsingToolbarLayout toolbar = this.vRoot.findViewById(R.id.ctLayout);
        toolbar.setTitle(" ");

        AppBarLayout abLayout = this.vRoot.findViewById(R.id.abLayout);
        // Shows the child's name as the title as soon as the bar moves up at all, at any offset of
        // -1 or lower, and blanks it again on return to 0. isCollapsed makes the blank title get
        // set once on the way back instead of on every offset callback.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean isCollapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (this.totalScrollRange ==-1)
                    this.totalScrollRange = appBarLayout.getTotalScrollRange();
                if (verticalOffset<=(-1))
                {
                    toolbar.setTitle(objChild.sName);
                    this.isCollapsed = true;
                }
                else
                if (this.isCollapsed)
                {
                    toolbar.setTitle(" ");
                    this.isCollapsed = false;
                }
            }
        });
        ((TextView)toolbar.findViewById(R.id.tvStudentName)).setText(this.objChild.sName);
        ((TextView)toolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + this.objChild.sRegistrationNo);
        ((TextView)toolbar.findViewById(R.id.tvClassSection)).setText(this.objChild.sClass + " (" + this.objChild.sSection + ")");
        // The signature keys Glide's cache by the picture URL, so a new URL loads fresh; the
        // placeholder is the male image for "Male" and the female image for any other gender.
        GlideApp.with(getActivity()).load(this.objChild.sPicture).signature(new ObjectKey(this.objChild.sPicture)).thumbnail(0.5f).placeholder(this.objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView)toolbar.findViewById(R.id.civPicture));
        // The status picks one accent colour for the separator, the picture border and the
        // collapsed toolbar: dark for "Withdrawan", green for "Graduated", red for "Active
        // (Defaulter)" and orange for anything else. The strings must match as spelled, ignoring
        // case.
        if (this.objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            toolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else
        if (this.objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            toolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else
        if (this.objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            toolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            toolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            toolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        this.rvBilling = this.vRoot.findViewById(R.id.rvBilling);
        this.alVouchers = new ArrayList<Voucher>();
        // The adapter wraps alVouchers itself, so adds and sorts through either reference act on
        // the same list.
        this.objAdapter = new BillingAdapter(this.alVouchers);
        this.rvBilling.setHasFixedSize(false);
        this.rvBilling.setAdapter(this.objAdapter);

        // Reverse layout draws position 0 at the bottom and stackFromEnd anchors the content to
        // the bottom edge; with the descending sort, the highest id sits at the bottom and the
        // last index, the lowest id, at the top.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		mLayoutManager.setStackFromEnd(true);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.scrollToPosition(0);
        this.rvBilling.setLayoutManager(mLayoutManager);

        // Show cached data first; refresh from the server when the cache is older than five minutes
        long lCachedTime = Common.getModifiedTime(this.cActivity, "billing-" + this.objChild.iStudent + ".json");
        // A positive cached time means there is a cache to show first. Its flag is true once the
        // current time is past the cached time plus App.CACHE_TIME: with a cached time of
        // 1,000,000 ms and a CACHE_TIME of 300,000, a current time of 1,400,000 loads the cache
        // and then refreshes, while 1,200,000 only loads it. With no cache the server is asked
        // directly, behind the progress box.
        if (lCachedTime>0)
            new CacheLoadTask((System.currentTimeMillis()>(lCachedTime+App.CACHE_TIME)) ? true : false).execute();
        else
            new ServerFetchTask(false).execute();

        this.dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return this.vRoot;
    }

    /**
     * Reads the student's cache file in the background and merges it into the list on the main
     * thread. When refreshAfterLoad is set it starts a ServerFetchTask once the cached data is
     * shown.
     */
    public class CacheLoadTask extends AsyncTask<Void, Void, String>
    {
        public boolean refreshAfterLoad;

        /**
         * The text, duration and colours are reset on every new task, because an earlier error
         * may have changed the shared snackbar.
         */
        public CacheLoadTask(boolean bRefresh)
        {
            this.refreshAfterLoad = bRefresh;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }
        @Override
        public String doInBackground(Void... args)
        {
            // Returns the raw file text; a null or empty result leaves the list unchanged and only
            // dismisses the snackbar.
            return Common.readFile(cActivity, "billing-" + objChild.iStudent + ".json");
        }
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            objSnackbar.show();
        }
        @Override
        public void onPostExecute(String sJSON)
        {
            try
            {
                if (sJSON!=null && !sJSON.equalsIgnoreCase(""))
                {
                    JSONArray jaVouchers = new JSONArray(sJSON);

                    for (int i = 0; i<jaVouchers.length(); i++)
                    {
                        int iId = jaVouchers.getJSONObject(i).getInt("Id");
                        String sVoucherNo = jaVouchers.getJSONObject(i).getString("VoucherNo");
                        String sTitle = jaVouchers.getJSONObject(i).getString("Title");
                        String sSession = jaVouchers.getJSONObject(i).getString("Session");
                        String sSchool = jaVouchers.getJSONObject(i).getString("School");
                        String sClass = jaVouchers.getJSONObject(i).getString("Class");
                        String sSection = jaVouchers.getJSONObject(i).getString("Section");
                        String sIssueDate = jaVouchers.getJSONObject(i).getString("IssueDate");
                        String sDueDate = jaVouchers.getJSONObject(i).getString("DueDate");
                        String sPaidDate = jaVouchers.getJSONObject(i).getString("PaidDate");
                        String sConcession = jaVouchers.getJSONObject(i).getString("Concession");
                        String sAmount = jaVouchers.getJSONObject(i).getString("Amount");
                        String sFine = jaVouchers.getJSONObject(i).getString("Fine");
                        String sDefaulter = jaVouchers.getJSONObject(i).getString("Defaulter");
                        JSONArray jaFeeDetails = jaVouchers.getJSONObject(i).getJSONArray("FeeDetails");
                        Voucher v = new Voucher(iId, sVoucherNo, sTitle, sSession, sSchool, sClass, sSection, sIssueDate, sDueDate, sPaidDate, sConcession, sAmount, sFine, sDefaulter, jaFeeDetails);

                        // Merge by id: unknown vouchers are added and known ones replaced. Before
                        // the first real voucher goes in, a lone placeholder with id 0 is removed
                        // so it never sits beside real rows.
                        if (!objAdapter.exists(v))
                        {
                            if (objAdapter.getItemCount()==1 && alVouchers.get(0).iVoucher==0)
                                objAdapter.remove(0);
                            objAdapter.add(v);
                        }
                        else
                            objAdapter.update(v);
                    }
                    // The sort changes alVouchers directly, so the adapter is told to rebind
                    // every row in the new order.
                    Collections.sort(alVouchers);
                    objAdapter.notifyDataSetChanged();
                    // Scrolls to the last index, which the reverse layout places at the top.
                    rvBilling.scrollToPosition(objAdapter.getItemCount() - 1);
                }
                objSnackbar.dismiss();
            }
            catch (Exception ae)
            {
                // A parse error keeps the vouchers merged so far and turns the snackbar red; its
                // duration stays as the constructor set it.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // An empty list gets the placeholder so the empty layout shows; this runs after both
            // success and error.
            if (objAdapter.getItemCount()==0)
                objAdapter.add(new Voucher());
            // Runs even after a parse error, so a broken cache can still be replaced from the
            // server. ServerFetchTask(true) uses the snackbar instead of the progress box because
            // the cached list is already on screen.
            if (this.refreshAfterLoad)
                new ServerFetchTask(true).execute();
        }
    }
    /**
     * Posts the account and student to the billing API and, on an "OK" status, rewrites the cache
     * file and reloads it. showSnackbar chooses between the snackbar, used when cached data is
     * visible, and the progress box, used on a first load.
     */
    public class ServerFetchTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Set up when the task is constructed, before execute is called.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean showSnackbar;

        public ServerFetchTask(boolean bSnackbar)
        {
            this.showSnackbar = bSnackbar;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }
        @Override
        public String doInBackground(Void... args)
        {
            // Sends the account id and student id as the two form fields; API.POST's string result
            // goes to onPostExecute.
            ContentValues cvData = new ContentValues();

            cvData.put("AccountId", App.sAccountId);
            cvData.put("Student", objChild.iStudent);

            return API.POST("billing.php", cvData);
        }
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if (this.showSnackbar)
                objSnackbar.show();
            else
                this.progressBox.show();
        }
        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // A null or non-JSON result throws here and lands in the catch, which shows the
                // error.
                JSONObject joData = new JSONObject(result);
                String Status = joData.getString("Status");
                if (Status.equalsIgnoreCase("OK"))
                {
                    // The cache is rewritten and then reloaded through CacheLoadTask. Passing
                    // false there stops the two tasks from calling each other in a loop. A failed
                    // write shows the error below.
                    boolean ok = Common.writeFile(cActivity, "billing-" + objChild.iStudent + ".json", joData.getJSONArray("Vouchers").toString());

                    if (ok)
                        new CacheLoadTask(false).execute();
                    else
                        throw new Exception("The cache file was not written");
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // LENGTH_LONG lets this error message hide itself instead of staying like the
                    // indefinite "Refreshing" bar.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception ae)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The progress box was shown only when showSnackbar was false, so only that case
            // closes it, on success and error alike.
            if (!this.showSnackbar)
                if (this.progressBox.isShowing())
                    this.progressBox.dismiss();
        }
    }

    @Override
    public void onPause()
    {
        // The indefinite snackbar would otherwise stay on screen after leaving this fragment; the
        // null check covers a pause before onCreateView created it.
        super.onPause();

        if (objSnackbar!=null)
			objSnackbar.dismiss();
    }
}
