/*
 * Shows one image whose URL arrives in the "Picture" intent extra, and offers a menu action to
 * download it. The download builds a file name from the URL and queues the file with the system
 * DownloadManager into the public Downloads folder. It then appends the returned download ID to a
 * JSON array kept in the "AppInfo" preferences under "Downloads".
 */
package com.zalmelix.hitec_for_parents;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.json.JSONArray;

public class Picture extends AppCompatActivity {
    /**
     * The image URL from the launching intent; the download reuses it for both the request and the
     * file name.
     */
    public String sPicture;
    public DownloadManager   dManager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.picture);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sPicture = getIntent().getStringExtra("Picture");
        GlideApp.with(this)
                .load(sPicture)
                .placeholder(R.mipmap.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((TouchImageView)findViewById(R.id.ivPicture));

        dManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DownloadManager.Request request;
        long                    lDownloadId;
        JSONArray jaDownloads;
        SharedPreferences       sp;
        SharedPreferences.Editor editor;
        int id = item.getItemId();

        if (id == R.id.iDownload) {
            // Download Picture ...
            String    sFileName;
            String    sFileExt;
            // Returns false with no download when Common.checkWritePermission reports that
            // permission is missing.
            if (!Common.checkWritePermission(this,this))
                return false;

            Toast.makeText(this, "Starting download ...", Toast.LENGTH_LONG).show();
            // e.g. ".../12-photo.jpg" gives name "12-photo" and extension "jpg"; a last segment
            // without a '.' is the whole name, with an empty extension.
            int iDot = sPicture.lastIndexOf(".") > sPicture.lastIndexOf("/") ? sPicture.lastIndexOf(".") : sPicture.length();
            sFileName = sPicture.substring(sPicture.lastIndexOf("/")+1,iDot);
            sFileExt  = sPicture.substring(Math.min(iDot+1,sPicture.length()));
            Uri fileUri = Uri.parse(sPicture);
            // Drops everything up to the first '-', so "12-my-photo" becomes "my-photo", while a
            // name without '-' is kept whole; with an empty extension, the title and file name end
            // in a bare '.'.
            sFileName = sFileName.substring(sFileName.indexOf("-")+1);
            request = new DownloadManager.Request(fileUri);
            request.setTitle(sFileName+"."+sFileExt);
            request.setDescription("Downloading File "+sFileName+"."+sFileExt);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            // Allowed over Wi-Fi or mobile data but not while roaming, with a notification shown
            // while running and after completion.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try {
                // If the public Downloads folder cannot be used the call throws, and the file goes
                // to the app's own external Downloads folder instead.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,sFileName + "." + sFileExt);
            }
            catch(Exception e) {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, sFileName + "." + sFileExt);
            }
            // enqueue returns an ID at once; the transfer itself runs in the system download
            // service.
            lDownloadId = dManager.enqueue(request);
            try {
                // The ID is appended to the stored list; if reading or saving the list fails, the
                // download still goes ahead but its ID is not recorded.
                sp = getSharedPreferences("AppInfo",MODE_PRIVATE);
                jaDownloads = new JSONArray(sp.getString("Downloads","[]"));
                jaDownloads.put(lDownloadId);
                editor = sp.edit();
                editor.putString("Downloads",jaDownloads.toString());
                editor.commit();
            }
            catch (Exception f) {}
        }
        else if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        // After a download the item also goes to the base handler, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
