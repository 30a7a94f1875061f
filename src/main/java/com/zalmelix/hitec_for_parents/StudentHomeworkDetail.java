/*
 * Shows one homework item, passed in the launching Intent as a serialized Homework under
 * "Homework": subject, date, details rendered from HTML, up to three pictures and up to three
 * attached files. Each picture or file view that is shown keeps its URL in its content
 * description. The two click listeners read that URL back: openPictureListener opens the Picture
 * activity, and downloadListener queues the file with the system DownloadManager and appends the
 * returned id to a JSON array stored under "Downloads" in the "AppInfo" preferences. dManager is
 * assigned at the end of onCreate, and downloadListener uses it on each click.
 */
package com.zalmelix.hitec_for_parents;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.json.JSONArray;

public class StudentHomeworkDetail extends AppCompatActivity {

    /**
     * Fetched from the system in onCreate; downloadListener calls enqueue on it.
     */
    public DownloadManager dManager;

    /**
     * Passes the clicked view's content description (the picture URL set in onCreate) to the
     * Picture activity as the "Picture" extra. onCreate attaches it only to pictures whose URL is
     * non-empty.
     */
    public View.OnClickListener openPictureListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getBaseContext(), Picture.class);
            intent.putExtra("Picture", v.getContentDescription().toString());
            startActivity(intent);
        }
    };

    /**
     * Queues the URL held in the clicked view's content description. Both the file icon and its
     * label carry the same URL, so a click on either starts the same download.
     */
    public View.OnClickListener downloadListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Stays empty only for a view that is neither an ImageView nor a TextView; every view
            // this listener is attached to is one of the two.
            String strURL = "";

            if (v instanceof ImageView) {
                strURL = ((ImageView) v).getContentDescription().toString();
            } else if (v instanceof TextView) {
                strURL = ((TextView) v).getContentDescription().toString();
            }

            // Name is the text between the last "/" and the last ".", extension is what follows
            // the last ".". Example: ".../files/week3.pdf" gives "week3" and "pdf". A last segment
            // without a "." is the whole name, with an empty extension.
            int iDot = strURL.lastIndexOf(".") > strURL.lastIndexOf("/") ? strURL.lastIndexOf(".") : strURL.length();
            // If the last "." comes before the last "/", for example "a.b/notes", iDot falls back
            // to the length and the name is "notes". In that case iDot + 1 would be past the end,
            // so Math.min clamps the extension's start to the length, which gives "" instead of an
            // out-of-range substring.
            String fileName = strURL.substring(strURL.lastIndexOf("/") + 1, iDot),

            fileExtension = strURL.substring(Math.min(iDot + 1, strURL.length()));

            Uri Download_Uri = Uri.parse(strURL);
            // The title set next is the file name without its extension, and that title is what
            // the download notification shows.
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setTitle(fileName);
            request.setDescription("Downloading File " + fileName + "." + fileExtension);
            // Lets the media scanner index the file once the download completes.
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            // Either network may carry the download.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // The download does not run while the device is roaming.
            request.setAllowedOverRoaming(false);

            try {
                // First tries the public Downloads folder, saving the file as name.ext. If that
                // call throws, for example because external storage cannot be used, the file goes
                // to the Downloads folder inside the app's own external files directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + "." + fileExtension);
            } catch(Exception e) {
                request.setDestinationInExternalFilesDir(StudentHomeworkDetail.this.getBaseContext(), Environment.DIRECTORY_DOWNLOADS, fileName + "." + fileExtension);
            }

            // enqueue returns the id that DownloadManager uses for this download.
            long downloadReference = dManager.enqueue(request);

            try {
                // Reads the stored id list, using "[]" when the key is absent, appends the new id
                // and writes the list back. commit() writes synchronously. If any step throws,
                // such as stored text that is not a JSON array, the stored list stays as it was,
                // but the download has already been queued.
                SharedPreferences sp = getSharedPreferences("AppInfo", MODE_PRIVATE);
                JSONArray jsonArrayDownload = new JSONArray(sp.getString("Downloads", "[]"));
                jsonArrayDownload.put(downloadReference);

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("Downloads", jsonArrayDownload.toString());
                editor.commit();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Fills every view from the Homework extra and attaches the click listeners. Its String fields
     * are dereferenced directly, and an empty string marks a missing picture or file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_homework_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Homework objHomework = (Homework) getIntent().getSerializableExtra("Homework");

        TextView tvSubject = findViewById(R.id.tvSubject);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvDetails = findViewById(R.id.tvDetails);
        LinearLayout llOnePicture = findViewById(R.id.llOnePicture);
        LinearLayout llTwoPicture = findViewById(R.id.llTwoPicture);
        LinearLayout llThreePicture = findViewById(R.id.llThreePicture);
        ImageView ivOnePicture = findViewById(R.id.ivOnePicture);
        ImageView ivTwoPicture = findViewById(R.id.ivTwoPicture);
        ImageView ivThreePicture = findViewById(R.id.ivThreePicture);
        LinearLayout llFiles = findViewById(R.id.llFiles);
        LinearLayout llFile1 = findViewById(R.id.llFile1);
        LinearLayout llFile2 = findViewById(R.id.llFile2);
        LinearLayout llFile3 = findViewById(R.id.llFile3);
        ImageView ivFile1 = findViewById(R.id.ivFile1);
        ImageView ivFile2 = findViewById(R.id.ivFile2);
        ImageView ivFile3 = findViewById(R.id.ivFile3);
        TextView tvFile1 = findViewById(R.id.tvFile1);
        TextView tvFile2 = findViewById(R.id.tvFile2);
        TextView tvFile3 = findViewById(R.id.tvFile3);

        tvSubject.setText(objHomework.sSubject);
        // Html.fromHtml turns the markup in the details into styled text instead of showing the
        // raw tags.
        tvDetails.setText(Html.fromHtml(objHomework.sDetails));
        tvDate.setText(objHomework.sDate);

        // Each row below becomes visible only when its own URL is non-empty. A row without a URL
        // keeps the visibility it has in the layout.
        if (!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase("")) {
            if (!objHomework.sPicture1.equalsIgnoreCase("")) {
                llOnePicture.setVisibility(View.VISIBLE);
                // The URL stored here is what openPictureListener sends to the Picture activity.
                ivOnePicture.setContentDescription(objHomework.sPicture1);

                // Glide shows the placeholder while loading and first shows a thumbnail at 0.4 of
                // full size, then cross-fades to the full image.
                GlideApp.with(this)
                        .load(objHomework.sPicture1)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivOnePicture);

                ivOnePicture.setOnClickListener(openPictureListener);
            }

            if (!objHomework.sPicture2.equalsIgnoreCase("")) {
                llTwoPicture.setVisibility(View.VISIBLE);
                ivTwoPicture.setContentDescription(objHomework.sPicture2);

                GlideApp.with(this)
                        .load(objHomework.sPicture2)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivTwoPicture);

                ivTwoPicture.setOnClickListener(openPictureListener);
            }

            if (!objHomework.sPicture3.equalsIgnoreCase("")) {
                llThreePicture.setVisibility(View.VISIBLE);
                ivThreePicture.setContentDescription(objHomework.sPicture3);

                GlideApp.with(this)
                        .load(objHomework.sPicture3)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivThreePicture);

                ivThreePicture.setOnClickListener(openPictureListener);
            }
        }

        // The files section is shown if any of the three files exists. All six descriptions are
        // set, even empty ones, but click listeners go only to rows whose URL is non-empty, so an
        // empty description is never read by downloadListener.
        if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {
            llFiles.setVisibility(View.VISIBLE);
            ivFile1.setContentDescription(objHomework.sFile1);
            ivFile2.setContentDescription(objHomework.sFile2);
            ivFile3.setContentDescription(objHomework.sFile3);
            tvFile1.setContentDescription(objHomework.sFile1);
            tvFile2.setContentDescription(objHomework.sFile2);
            tvFile3.setContentDescription(objHomework.sFile3);

            if (!objHomework.sFile1.equalsIgnoreCase("")) {
                llFile1.setVisibility(View.VISIBLE);

                // Same name and extension split as in downloadListener.
                int iDot = objHomework.sFile1.lastIndexOf(".") > objHomework.sFile1.lastIndexOf("/") ? objHomework.sFile1.lastIndexOf(".") : objHomework.sFile1.length();
                String fileName = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1, iDot),
                fileExtension = objHomework.sFile1.substring(Math.min(iDot + 1, objHomework.sFile1.length()));

                // The label shows the name without its extension; for example
                // ".../files/week3.pdf" shows "week3".
                tvFile1.setText(fileName);

                // The icon is picked by a case-insensitive extension match, so "PDF" and "pdf" get
                // the same icon. An extension not listed, or an empty one, keeps the icon set in
                // the layout.
                if (fileExtension.equalsIgnoreCase("pdf")) {
                    ivFile1.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx")) {
                    ivFile1.setImageResource(R.mipmap.doc);
                } else if (fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile1.setImageResource(R.mipmap.xls);
                } else if (fileExtension.equalsIgnoreCase("zip") || fileExtension.equalsIgnoreCase("rar")) {
                    ivFile1.setImageResource(R.mipmap.zip);
                } else if (fileExtension.equalsIgnoreCase("ppt") || fileExtension.equalsIgnoreCase("pptx")) {
                    ivFile1.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("flv") || fileExtension.equalsIgnoreCase("swf") ||
                        fileExtension.equalsIgnoreCase("mpg") || fileExtension.equalsIgnoreCase("mp4") ||
                        fileExtension.equalsIgnoreCase("wmv") || fileExtension.equalsIgnoreCase("3gp")) {
                    ivFile1.setImageResource(R.mipmap.video);
                } else if (fileExtension.equalsIgnoreCase("wav") || fileExtension.equalsIgnoreCase("mp3")) {
                    ivFile1.setImageResource(R.mipmap.audio);
                }

                // The icon and the label both carry sFile1 as their content description, so either
                // one downloads the same file.
                ivFile1.setOnClickListener(downloadListener);
                tvFile1.setOnClickListener(downloadListener);
            }

            // Same steps as the first file, applied to sFile2 and its views.
            if (!objHomework.sFile2.equalsIgnoreCase("")) {
                llFile2.setVisibility(View.VISIBLE);

                int iDot = objHomework.sFile2.lastIndexOf(".") > objHomework.sFile2.lastIndexOf("/") ? objHomework.sFile2.lastIndexOf(".") : objHomework.sFile2.length();
                String fileName = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1, iDot),
                        fileExtension = objHomework.sFile2.substring(Math.min(iDot + 1, objHomework.sFile2.length()));

                tvFile2.setText(fileName);

                if (fileExtension.equalsIgnoreCase("pdf")) {
                    ivFile2.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx")) {
                    ivFile2.setImageResource(R.mipmap.doc);
                } else if (fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile2.setImageResource(R.mipmap.xls);
                } else if (fileExtension.equalsIgnoreCase("zip") || fileExtension.equalsIgnoreCase("rar")) {
                    ivFile2.setImageResource(R.mipmap.zip);
                } else if (fileExtension.equalsIgnoreCase("ppt") || fileExtension.equalsIgnoreCase("pptx")) {
                    ivFile2.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("flv") || fileExtension.equalsIgnoreCase("swf") ||
                        fileExtension.equalsIgnoreCase("mpg") || fileExtension.equalsIgnoreCase("mp4") ||
                        fileExtension.equalsIgnoreCase("wmv") || fileExtension.equalsIgnoreCase("3gp")) {
                    ivFile2.setImageResource(R.mipmap.video);
                } else if (fileExtension.equalsIgnoreCase("wav") || fileExtension.equalsIgnoreCase("mp3")) {
                    ivFile2.setImageResource(R.mipmap.audio);
                }

                ivFile2.setOnClickListener(downloadListener);
                tvFile2.setOnClickListener(downloadListener);
            }

            // Same steps as the first file, applied to sFile3 and its views.
            if (!objHomework.sFile3.equalsIgnoreCase("")) {
                llFile3.setVisibility(View.VISIBLE);

                int iDot = objHomework.sFile3.lastIndexOf(".") > objHomework.sFile3.lastIndexOf("/") ? objHomework.sFile3.lastIndexOf(".") : objHomework.sFile3.length();
                String fileName = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1, iDot),
                        fileExtension = objHomework.sFile3.substring(Math.min(iDot + 1, objHomework.sFile3.length()));

                tvFile3.setText(fileName);

                if (fileExtension.equalsIgnoreCase("pdf")) {
                    ivFile3.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx")) {
                    ivFile3.setImageResource(R.mipmap.doc);
                } else if (fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile3.setImageResource(R.mipmap.xls);
                } else if (fileExtension.equalsIgnoreCase("zip") || fileExtension.equalsIgnoreCase("rar")) {
                    ivFile3.setImageResource(R.mipmap.zip);
                } else if (fileExtension.equalsIgnoreCase("ppt") || fileExtension.equalsIgnoreCase("pptx")) {
                    ivFile3.setImageResource(R.mipmap.pdf);
                } else if (fileExtension.equalsIgnoreCase("flv") || fileExtension.equalsIgnoreCase("swf") ||
                        fileExtension.equalsIgnoreCase("mpg") || fileExtension.equalsIgnoreCase("mp4") ||
                        fileExtension.equalsIgnoreCase("wmv") || fileExtension.equalsIgnoreCase("3gp")) {
                    ivFile3.setImageResource(R.mipmap.video);
                } else if (fileExtension.equalsIgnoreCase("wav") || fileExtension.equalsIgnoreCase("mp3")) {
                    ivFile3.setImageResource(R.mipmap.audio);
                }

                ivFile3.setOnClickListener(downloadListener);
                tvFile3.setOnClickListener(downloadListener);
            }
        }

        // Assigned only after all views are set up. downloadListener calls enqueue on this field
        // when a file is clicked.
        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * No items are added to the menu, so the toolbar shows only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow. It acts as a back press, and returning true marks the
        // event as handled.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
