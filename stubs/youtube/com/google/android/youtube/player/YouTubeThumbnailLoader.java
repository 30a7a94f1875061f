/*
 * Stand-in for the YouTube Android Player API (served by no registry): only what the app calls.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows a plain dark frame as the video's thumbnail (nothing is fetched) and reports it later on
 * the main thread, so a listener set after setVideo still hears of it. An empty id is an error.
 */
public class YouTubeThumbnailLoader {

    public enum ErrorReason {
        UNKNOWN
    }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(final String videoId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoId == null || videoId.isEmpty()) {
                    if (listener != null) listener.onThumbnailError(view, ErrorReason.UNKNOWN);
                    return;
                }
                view.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                if (listener != null) listener.onThumbnailLoaded(view, videoId);
            }
        });
    }
}
