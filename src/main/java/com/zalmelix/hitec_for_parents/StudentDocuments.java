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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDocuments extends Fragment {

    // Instance variables
    public View vRoot;
    public Child objChild;
    public Snackbar objSnackbar;
    public Context cActivity;
    public RecyclerView rvDocuments;
    public DocumentsAdapter objAdapter;
    public ArrayList<Document> alDocuments;
    public DownloadManager dManager;

    @Override
    public void onCreate(Bundle objSavedInstance) {
        super.onCreate(objSavedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstance) {

        // Top level layout for fragment
        vRoot = objInflater.inflate(R.layout.student_documents, objContainer, false);

        // Child being displayed
        objChild = (Child) getArguments().getSerializable("Child");

        // Setup snackbar for use
        objSnackbar = Snackbar.make(objContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        // Parent activity context
        cActivity = getContext();

        // Collapsing toolbar for this layout
        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        // A single space keeps the expanded toolbar visually untitled.
        collapsingToolbar.setTitle(" ");

        // App bar for the collapsing toolbar
        AppBarLayout appBar = vRoot.findViewById(R.id.abLayout);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean wasCollapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout objAppBarLayout, int iOffset) {

                // -1 marks a scroll range that has not been read yet; it is read once on the first
                // callback.
                if (totalScrollRange == -1) {
                    totalScrollRange = objAppBarLayout.getTotalScrollRange();
                }

                // Any upward offset, even one pixel, shows the child's name as the title. The
                // wasCollapsed flag makes sure the title is only reset once on return to the fully
                // expanded state.
                if (iOffset <= -1) {
                    collapsingToolbar.setTitle(objChild.sName);
                    wasCollapsed = true;
                } else {
                    if (wasCollapsed) {
                        collapsingToolbar.setTitle(" ");
                        wasCollapsed = false;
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
        GlideApp
                .with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student))
                .dontAnimate()
                .into(civPicture);

        // Border color for the circular image
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {

            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#1e2830"));
            civPicture.setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));

        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {

            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#00bb00"));
            civPicture.setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));

        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {

            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#bb0000"));
            civPicture.setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));

        } else {

            LinearLayout llSeparator = collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#e96800"));
            civPicture.setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // Recycler view for displaying documents
        rvDocuments = vRoot.findViewById(R.id.rvDocuments);

        // Initialize the ArrayList that will contain the data
        alDocuments = new ArrayList<>();

        // Initialize the adapter and set it to RecyclerView
        objAdapter = new DocumentsAdapter(alDocuments);
        rvDocuments.setHasFixedSize(false);
        rvDocuments.setAdapter(objAdapter);

        // Set layout manager
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        // Stack-from-end together with reverse layout puts index 0 at the bottom of the screen.
        // Items added at index 0 therefore appear at the bottom, and the last index is the visible
        // top.
        objLayoutManager.setStackFromEnd(true);
        objLayoutManager.setReverseLayout(true);
        objLayoutManager.scrollToPosition(0);
        rvDocuments.setLayoutManager(objLayoutManager);

        // Load documents from cached file, if exists
        long lTime = Common.getModifiedTime(cActivity, "documents-" + objChild.iStudent + ".json");
        if (lTime > 0) {
            // A cache file older than five minutes is still shown at once, but the loader then
            // fetches from the server. For example, a file written at time T ms triggers a refresh
            // once the clock passes T + 300000.
            new DocumentsCacheLoader(System.currentTimeMillis() > (lTime + App.CACHE_TIME) ? true : false).execute();
        } else {
            // With no cache file, the server is asked directly, and a blocking progress box is
            // shown instead of the snackbar.
            new DocumentsFetcher(false).execute();
        }

        // Setup download manager
        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The snackbar is created with indefinite length, so it would stay on screen after leaving
        // the fragment unless dismissed here.
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    // The class performs background task of loading documents from cache file
    public class DocumentsCacheLoader extends AsyncTask<Void, Void, String> {

        // Local variables
        public boolean refresh;

        // Constructor
        public DocumentsCacheLoader(boolean refresh) {
            // Each task resets the shared snackbar to its normal text, duration and colours,
            // because an earlier error changed them.
            this.refresh = refresh;

            // Setup the snackbar text, pallete and text-color etc
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
        }

        // Load documents from cache file in background thread
        @Override
        public String doInBackground(Void... objParams) {
            return Common.readFile(cActivity, "documents-" + objChild.iStudent + ".json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Display the snackbar
            objSnackbar.show();
        }

        @Override
        public void onPostExecute(String sDocuments) {

            // Parse cached data to populate the documents list
            try {

                // A null or empty cache string skips parsing. The snackbar is still dismissed, and
                // the placeholder and refresh steps below still run.
                if (sDocuments != null && !sDocuments.equalsIgnoreCase("")) {

                    // Parse into documents
                    JSONArray jaDocuments = new JSONArray(sDocuments);

                    // Display all documents
                    for (int i = 0; i < jaDocuments.length(); i++) {

                        // Document properties
                        int iDocument = jaDocuments.getJSONObject(i).getInt("Id");
                        String sTitle = jaDocuments.getJSONObject(i).getString("Title");
                        String sDetails = jaDocuments.getJSONObject(i).getString("Details");
                        String sFile = jaDocuments.getJSONObject(i).getString("File");

                        // Create the Document object
                        Document objDocument = new Document(iDocument, sTitle, sDetails, sFile);

                        // Replace documents already in the adapter, as their fields may have changed
                        if (objAdapter.exists(objDocument)) {
                            objAdapter.update(objDocument);
                            continue;
                        }

                        // Remove the empty view and add the document
                        if (objAdapter.getItemCount() == 1 && alDocuments.get(0).iDocument == 0)
                            objAdapter.remove(0);

                        // Add the document to adapter
                        objAdapter.add(objDocument);
                    }

                    // Sort the documents and show them in the new order
                    Collections.sort(alDocuments);
                    objAdapter.notifyDataSetChanged();

                    // Scroll to the top of adapter
                    rvDocuments.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                // Dismiss the snackbar
                objSnackbar.dismiss();

            } catch (Exception objException) {

                // Setup the snackbar text, pallete and text-color etc
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                // Display the snackbar
                objSnackbar.show();
            }

            // In case we have no documents to display
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new Document());
            }

            // Do we need to fetch documents from server
            if (refresh) {
                new DocumentsFetcher(true).execute();
            }
        }
    }


    // The class performs background task of loading documents from server
    public class DocumentsFetcher extends AsyncTask<Void, Void, String> {

        // Local variables
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar;

        // Constructor
        public DocumentsFetcher(boolean useSnackbar) {
            this.useSnackbar = useSnackbar;

            // Setup the snackbar text, pallete and text-color etc
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
        }

        // Load documents from server in background thread
        @Override
        public String doInBackground(Void... objParams) {

            // Fetch the student's documents from server
            ContentValues cvData = new ContentValues();
            cvData.put("AccountId", App.sAccountId);
            cvData.put("Student", objChild.iStudent);
            return API.POST("documents.php", cvData);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Display the snackbar or a progress box
            if (useSnackbar)
                objSnackbar.show();
            else
                progressBox.show();
        }

        @Override
        public void onPostExecute(String sServerDocuments) {

            // Parse response from server to extract documents and status
            try {

                // Response in JSON format
                JSONObject joResponse = new JSONObject(sServerDocuments);

                // Any status other than OK is treated as an error. A missing Status or Documents
                // key lands in the catch below.
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {

                    // The new list is shown only by rereading the file just written. If the write
                    // fails, the error below is shown.
                    if (Common.writeFile(cActivity, "documents-" + objChild.iStudent + ".json", joResponse.getJSONArray("Documents").toString()))
                        new DocumentsCacheLoader(false).execute();
                    else
                        throw new Exception("The cache file was not written");

                } else {

                    // Setup the snackbar text, pallete and text-color etc
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);

                    // Display the snackbar
                    objSnackbar.show();
                }

            } catch (Exception exception) {

                // Setup the snackbar text, pallete and text-color etc
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                // Display the snackbar
                objSnackbar.show();
            }

            // Perform closing operations
            if (!useSnackbar && progressBox.isShowing()) {
                progressBox.dismiss();
            }
        }

    }


    // Class defining adapter for documents
    public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ViewHolder> {

        // Attributes
        public List<Document> documents;

        public class ViewHolder extends RecyclerView.ViewHolder {

            // Local variables
            public TextView tvTitle;
            public LinearLayout llDetails;
            public TextView tvDetails;
            public ImageView ivPicture;
            public LinearLayout llPicture;
            public LinearLayout llFile;
            public TextView tvFile;
            public ImageView ivFile;

            // Constructor
            public ViewHolder(View objView) {
                super(objView);

                // Initialize the views in this view-holder
                tvTitle = objView.findViewById(R.id.tvTitle);
                llDetails = objView.findViewById(R.id.llDetails);
                tvDetails = objView.findViewById(R.id.tvDetails);
                llPicture = objView.findViewById(R.id.llPicture);
                ivPicture = objView.findViewById(R.id.ivPicture);
                llFile = objView.findViewById(R.id.llFile);
                ivFile = objView.findViewById(R.id.ivFile);
                tvFile = objView.findViewById(R.id.tvFile);
            }
        }

        // Constructor
        public DocumentsAdapter(List<Document> documents) {
            this.documents = documents;
        }

        // On create view holder
        @Override
        public DocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup objViewGroup, int iViewType) {

            // Create the view using layout inflator
            LayoutInflater objInflator = LayoutInflater.from(objViewGroup.getContext());
            View view = objInflator.inflate(R.layout.student_documents_item, objViewGroup, false);

            // Empty view
            if (alDocuments.size() == 1 && alDocuments.get(0).iDocument == 0) {
                view = objInflator.inflate(R.layout.student_documents_empty, objViewGroup, false);
            }

            // Let us now return the instance of view holder
            return new ViewHolder(view);
        }

        // On bind view holder
        @Override
        public void onBindViewHolder(DocumentsAdapter.ViewHolder objViewHolder, int iIndex) {

            // The document for this position
            Document objDocument = documents.get(iIndex);

            // No document
            if (objDocument.iDocument == 0)
                return;

            // Setup various items of this layout
            objViewHolder.llDetails.setVisibility(View.GONE);
            objViewHolder.llPicture.setVisibility(View.GONE);
            objViewHolder.llFile.setVisibility(View.GONE);
            objViewHolder.tvTitle.setText(objDocument.sTitle);
            objViewHolder.tvDetails.setText(Html.fromHtml(objDocument.sDetails));
            if (!objDocument.sDetails.equalsIgnoreCase(""))
                objViewHolder.llDetails.setVisibility(View.VISIBLE);

            // Determine the type of attachment
            if (objDocument.sFile.endsWith(".jpg") || objDocument.sFile.endsWith(".jpeg") || objDocument.sFile.endsWith(".png") || objDocument.sFile.endsWith(".gif")) {

                // Attachment is countred as picture
                objViewHolder.llPicture.setVisibility(View.VISIBLE);
                // The URL is stored in the content description, because both click listeners read
                // it from there.
                objViewHolder.ivPicture.setContentDescription(objDocument.sFile);
                GlideApp
                        .with(getActivity())
                        .load(objDocument.sFile)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(objViewHolder.ivPicture);
                objViewHolder.ivPicture.setOnClickListener(onImageClickListener);

            } else {
                if (!objDocument.sFile.equalsIgnoreCase("")) {

                    // Attachment is a generic file
                    objViewHolder.llFile.setVisibility(View.VISIBLE);
                    objViewHolder.ivFile.setContentDescription(objDocument.sFile);
                    objViewHolder.tvFile.setContentDescription(objDocument.sFile);
                    // For ".../12-report.pdf", sFileName is "12-report" and sFileType is "pdf". A
                    // last segment with no "." is the whole name, with an empty type.
                    int iDot = objDocument.sFile.lastIndexOf(".") > objDocument.sFile.lastIndexOf("/") ? objDocument.sFile.lastIndexOf(".") : objDocument.sFile.length();
                    String sFileName = objDocument.sFile.substring(objDocument.sFile.lastIndexOf("/") + 1, iDot);
                    String sFileType = objDocument.sFile.substring(Math.min(iDot + 1, objDocument.sFile.length()));
                    // Only the "id-" prefix matching this document is removed, so "12-report" is
                    // shown as "report" for document 12.
                    objViewHolder.tvFile.setText(sFileName.replace(objDocument.iDocument + "-", ""));
                    if (sFileType.equalsIgnoreCase("pdf")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.pdf);
                    } else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.doc);
                    } else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.xls);
                    } else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.zip);
                    } else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx")) {
                        // Presentation files reuse the pdf icon. A type not listed here keeps
                        // whatever icon the layout or a reused view already had.
                        objViewHolder.ivFile.setImageResource(R.mipmap.pdf);
                    } else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.video);
                    } else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3")) {
                        objViewHolder.ivFile.setImageResource(R.mipmap.audio);
                    }
                    objViewHolder.ivFile.setOnClickListener(onDownloadClickListener);
                    objViewHolder.tvFile.setOnClickListener(onDownloadClickListener);
                }
            }
        }

        // On click listener for images
        public View.OnClickListener onImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View objView) {
                Intent intent = new Intent(getActivity(), Picture.class);
                intent.putExtra("Picture", ((ImageView) objView).getContentDescription().toString());
                startActivity(intent);
            }
        };

        // On click listener for file downloads
        public View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View objView) {

                // Check for Write permission
                if (!Common.checkWritePermission(cActivity, getActivity()))
                    return;

                // Alert of start of download
                Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();

                // Download URL and File Info
                String sFile = (objView instanceof ImageView ? ((ImageView) objView).getContentDescription().toString() : (objView instanceof TextView ? ((TextView) objView).getContentDescription().toString() : ""));
                // For ".../12-report.pdf", this gives "12-report", then type "pdf", and after the
                // "-" cut the download is saved as "report.pdf".
                int iDot = sFile.lastIndexOf(".") > sFile.lastIndexOf("/") ? sFile.lastIndexOf(".") : sFile.length();
                String sFileName = sFile.substring(sFile.lastIndexOf("/") + 1, iDot);
                String sFileType = sFile.substring(Math.min(iDot + 1, sFile.length()));
                Uri uFile = Uri.parse(sFile);
                // The MIME type is looked up from the file's extension; an empty result leaves the
                // type to the download manager.
                String sMimeType = Common.getMimeType(sFile);
                // Everything up to the first "-" is cut, which also cuts part of a name that has
                // no id prefix but does contain a "-".
                sFileName = sFileName.substring(sFileName.indexOf("-") + 1);

                // Create Request to Download Manager
                DownloadManager.Request request = new DownloadManager.Request(uFile);
                request.setTitle(sFileName + "." + sFileType);
                request.setDescription("Downloading File " + sFileName + "." + sFileType);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                // Downloads run on Wi-Fi or mobile data, but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (!sMimeType.equalsIgnoreCase(""))
                    request.setMimeType(sMimeType);

                // Specify the location where to store the file
                try {

                    // The public Downloads folder is tried first. If that throws, the file goes
                    // under an "eSchool" folder in external storage instead.
                    File fDestination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    fDestination.mkdirs();
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName + "." + sFileType);

                } catch (Exception objException) {

                    File fDestination = new File(Environment.getExternalStorageDirectory() + "/eSchool");
                    if (!fDestination.exists())
                        fDestination.mkdirs();
                    request.setDestinationUri(Uri.fromFile(new File(fDestination, sFileName + "." + sFileType)));
                }

                // Enqueue the request
                long lID = dManager.enqueue(request);

                // Load downloads from storage
                try {

                    SharedPreferences objPreferences = cActivity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    // Download ids are appended to a JSON array kept as a string under "Downloads"
                    // in the "AppInfo" preferences. A failure here is ignored, and the download
                    // continues.
                    JSONArray jaDownloads = new JSONArray(objPreferences.getString("Downloads", "[]"));

                    // Add this item to the downloads array
                    jaDownloads.put(lID);

                    // Saving downloads for the current download
                    SharedPreferences.Editor objEditor = objPreferences.edit();
                    objEditor.putString("Downloads", jaDownloads.toString());
                    objEditor.commit();

                } catch (Exception objException) {
                }
            }
        };

        // Add this item to list
        public void add(Document document) {
            // New documents are inserted at index 0, which is the bottom row under the reverse
            // layout.
            documents.add(0, document);
            notifyItemInserted(0);
        }

        // Add this item to list
        public void add(int iIndex, Document document) {
            documents.add(iIndex, document);
            notifyItemInserted(iIndex);
        }

        // Remove items at a particular index
        public void remove(int iIndex) {
            documents.remove(iIndex);
            notifyItemRemoved(iIndex);
        }

        // Return ID at any given position of adapter
        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an id does not follow a document when the list is sorted
            // or changed.
            return position;
        }

        // Return type of view for any given position of adapter
        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView never reuses a holder across
            // positions. This lets onCreateViewHolder pick the empty or the item layout per
            // position.
            return position;
        }

        // Remove this item from list
        public void remove(Document document) {
            // The document must be the same object that is in the list, since indexOf falls back
            // to identity here. An absent document gives -1, and the remove call then throws.
            int iPosition = documents.indexOf(document);
            documents.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        // Does document exist
        public boolean exists(Document document) {

            boolean exists = false;
            for (int i = 0; i < documents.size(); i++) {

                // Two documents count as the same when their ids are equal; no other field is
                // compared.
                if (documents.get(i).iDocument == document.iDocument) {
                    exists = true;
                    break;
                }
            }

            return exists;
        }

        // Put a reloaded document in place of the listed one with the same id
        public void update(Document document) {
            for (int i = 0; i < documents.size(); i++) {
                if (documents.get(i).iDocument == document.iDocument) {
                    documents.set(i, document);
                    notifyItemChanged(i);
                }
            }
        }

        // Return the size of the documents list
        @Override
        public int getItemCount() {
            return documents.size();
        }
    }


    // Class to hold a document
    public class Document implements Comparable {

        // Local properties
        public int iDocument;
        public String sTitle;
        public String sDetails;
        public String sFile;

        // Default constructor
        public Document() {
            iDocument = 0;
            sTitle = "";
            sDetails = "";
            sFile = "";
        }

        // Full constructor
        public Document(int iDocument, String sTitle, String sDetails, String sFile) {
            this.iDocument = iDocument;
            this.sTitle = sTitle;
            this.sDetails = sDetails;
            this.sFile = sFile;
        }

        // Getter
        public String getTitle() {
            return this.sTitle;
        }

        @Override
        public int compareTo(Object objDocument) {
            // Orders documents by descending id. For example, comparing id 7 with id 3 returns -1,
            // so 7 sorts first.
            int iCompareWith = ((Document) objDocument).iDocument;
            return (this.iDocument > iCompareWith ? -1 : (this.iDocument == iCompareWith ? 0 : 1));
        }

    }
}
