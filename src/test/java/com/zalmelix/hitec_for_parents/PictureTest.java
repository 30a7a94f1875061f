/*
 * Checks that the Picture screen loads the image from the URL passed in its "Picture" extra, and
 * that the download menu item respects the storage permission. The picture's URL is built from the
 * portal base URL. Once the permission is granted, the download request is found through the id
 * the screen recorded under "Downloads".
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

public class PictureTest extends TestBase {

    @Test
    public void showsPictureAndDownloadsIt() throws Exception {
        // Swaps the API path for the file path on the same host, so the URL points at a picture
        // the test portal serves.
        String url = Host.portal.getBaseUrl().replace("api/parents/", "files/photo1.png");
        Picture picture = Robolectric.buildActivity(Picture.class,
                new Intent(application, Picture.class).putExtra("Picture", url)).setup().get();
        TouchImageView iv = picture.findViewById(R.id.ivPicture);
        // Placeholder first; the loaded picture arrives as the cross-fade drawable.
        waitFor(() -> iv.getDrawable() instanceof TransitionDrawable);

        ShadowDownloadManager dm = shadowOf((DownloadManager) picture.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without storage permission nothing is downloaded.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(picture).clickMenuItem(R.id.iDownload);
        // The denied permission blocked the download: no request reached DownloadManager.
        assertEquals(0, dm.getRequestCount());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(picture).clickMenuItem(R.id.iDownload);
        // The request is looked up through the first id the app stored, so it is the one this tap
        // made.
        long id = new JSONArray(picture.getSharedPreferences("AppInfo", 0).getString("Downloads", "[]")).getLong(0);
        assertEquals(url, shadowOf(dm.getRequest(id)).getUri().toString());
        assertEquals("photo1.png", shadowOf(dm.getRequest(id)).getTitle().toString());
    }
}
