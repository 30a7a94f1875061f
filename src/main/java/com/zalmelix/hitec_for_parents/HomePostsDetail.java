/*
 * Shows one Post in full: title, date, category, HTML details, a row of tappable pictures, and an
 * embedded YouTube player when the post's video URL points there. On first start the Post comes
 * from the launching intent. After recreation it comes from the saved-state bundle, using the same
 * "Post", "VideoPosition" and "FullScreen" keys that onSaveInstanceState writes and that onCreate
 * and onRestoreInstanceState read. The player arrives later, in onInitializationSuccess, and is
 * stored in objYtPlayer. Until then that field is null, so back handling and video-state saving
 * leave the player alone. Tapping a picture opens the Picture activity with that image's URL.
 */
package com.zalmelix.hitec_for_parents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class HomePostsDetail extends AppCompatActivity {
    /**
     * Set in onCreate before any view is filled, and every later step reads its fields, so a
     * missing "Post" extra or bundle entry throws at the first field access.
     */
    public Post objPost;
    /**
     * Null until the player finishes initializing; onBackPressed and onSaveInstanceState check it
     * before touching the player.
     */
    public YouTubePlayer objYtPlayer = null;
    /**
     * Follows the player's fullscreen state through the OnFullscreenListener, so the back key can
     * leave fullscreen before leaving the screen.
     */
    public boolean bFullScreen = false;
    /**
     * Playback position in milliseconds, read from the saved bundle; the player seeks to it when
     * initialized, and it is 0 when nothing was saved.
     */
    public int iVideoPosition = 0;
    // Opens the tapped picture; its URL is kept in the content description
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            Intent intent;
            intent  = new Intent(HomePostsDetail.this.getBaseContext(),Picture.class);
            // Picture reads the URL under the same "Picture" key; every view given this listener
            // in onCreate has its description set to a URL first.
            intent.putExtra("Picture",view.getContentDescription().toString());
            HomePostsDetail.this.startActivity(intent);
        }
    };

    @Override
    public void onBackPressed() {
        // While the player is fullscreen, back only returns it to the normal layout; a second
        // press leaves the activity.
        if (bFullScreen && objYtPlayer != null) {
            bFullScreen = false;
            objYtPlayer.setFullscreen(false);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        LinearLayout              llPics;
        LinearLayout              llPic;
        ImageView                 ivPic;
        TextView                  tvTitle;
        TextView                  tvDateTime;
        TextView                  tvCategory;
        TextView                  tvDetails;
        YouTubePlayerFragment     ytFragment;
        LayoutInflater            inflater;
        super.onCreate(bundle);
        setContentView(R.layout.home_posts_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-null bundle means the activity is being recreated, so the post and video state
        // come from what onSaveInstanceState stored; otherwise the caller's intent supplies the
        // Post.
        if (bundle != null) {
            iVideoPosition = bundle.getInt("VideoPosition",0);
            bFullScreen    = bundle.getBoolean("FullScreen",false);
            objPost        = (Post)bundle.getSerializable("Post");
        }
        else {
            objPost = (Post)getIntent().getSerializableExtra("Post");
        }

        tvTitle     = findViewById(R.id.tvTitle);
        tvDateTime  = findViewById(R.id.tvDateTime);
        tvCategory  = findViewById(R.id.tvCategory);
        tvDetails   = findViewById(R.id.tvDetails);
        llPics      = findViewById(R.id.llPictures);
        inflater    = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tvTitle.setText(objPost.sTitle);
        tvDateTime.setText(objPost.sDateTime);
        tvCategory.setText(objPost.sCategory);
        // sDetails is parsed as HTML, so tags in it render as formatting instead of showing as
        // text.
        tvDetails.setText(Html.fromHtml(objPost.sDetails));

        // An empty URL means that slot has no picture; each non-empty slot gets its own inflated
        // row, appended in the order 1, 2, 3 and then the array entries.
        if (!objPost.sPicture1.equalsIgnoreCase("")) {
            llPic = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPics.addView(llPic);
            ivPic = llPic.findViewById(R.id.ivPicture);
            // The URL is kept as the content description so pictureClickListener can read it back
            // from the tapped view.
            ivPic.setContentDescription(objPost.sPicture1);
            // The URL itself is the cache signature; a 0.4-scale thumbnail loads first, the
            // placeholder shows while loading, and the image cross-fades in.
            GlideApp.with(this)
                    .load(objPost.sPicture1)
                    .signature(new ObjectKey(objPost.sPicture1))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPic);
            ivPic.setOnClickListener(pictureClickListener);
        }

        if (!objPost.sPicture2.equalsIgnoreCase("")) {
            llPic = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPics.addView(llPic);
            ivPic = llPic.findViewById(R.id.ivPicture);
            ivPic.setContentDescription(objPost.sPicture2);
            GlideApp.with(this)
                    .load(objPost.sPicture2)
                    .signature(new ObjectKey(objPost.sPicture2))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPic);
            ivPic.setOnClickListener(pictureClickListener);
        }

        if (!objPost.sPicture3.equalsIgnoreCase("")) {
            llPic = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPics.addView(llPic);
            ivPic = llPic.findViewById(R.id.ivPicture);
            ivPic.setContentDescription(objPost.sPicture3);
            GlideApp.with(this)
                    .load(objPost.sPicture3)
                    .signature(new ObjectKey(objPost.sPicture3))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPic);
            ivPic.setOnClickListener(pictureClickListener);
        }

        // If jaPictures is null or reading an entry throws, the empty catch ends the loop and
        // keeps the pictures already added.
        try {
            for(int i=0; i<objPost.jaPictures.length(); i++) {
                llPic = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
                llPics.addView(llPic);
                ivPic = llPic.findViewById(R.id.ivPicture);
                ivPic.setContentDescription(objPost.jaPictures.getString(i));
                GlideApp.with(this)
                        .load(objPost.jaPictures.getString(i))
                        .signature(new ObjectKey(objPost.jaPictures.getString(i)))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPic);
                ivPic.setOnClickListener(pictureClickListener);
            }
        } catch (Exception e) {}

        // Only URLs that contain "youtube" and not ".mp4" start the player; for any other URL the
        // llYoutubeVideo section is left as the layout defines it.
        if (!objPost.sVideoUrl.contains(".mp4") && objPost.sVideoUrl.contains("youtube")) {
            ytFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.ytVideo);
            // Initialization is asynchronous: one of the two callbacks below runs later, after
            // onCreate has returned.
            ytFragment.initialize(getString(R.string.google_api_key),
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                        // Hides the video area so a player that failed to start leaves no empty
                        // space.
                        findViewById(R.id.llYoutubeVideo).setVisibility(View.GONE);
                    }

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                        String videoId = "", videoUrl;

                        findViewById(R.id.llYoutubeVideo).setVisibility(View.VISIBLE);
                        // b is false for a fresh player, so the video ID is cut from the URL and
                        // loaded; when the player restored its own state, only the saved position
                        // is reapplied.
                        if (b == false) {
                            videoUrl = objPost.sVideoUrl;
                            // The ID is the text after "v=" up to the first '&', so
                            // "...watch?v=abc123&t=5" gives "abc123"; with no "v=" the ID stays
                            // empty.
                            if (videoUrl.indexOf("v=") >= 0)
                                videoId = videoUrl.substring(videoUrl.indexOf("v=") + 2);
                            if (videoId.indexOf("&") >= 0)
                                videoId = videoId.substring(0, videoId.indexOf("&"));
                            youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                            youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
                            youTubePlayer.setShowFullscreenButton(true);
                            youTubePlayer.setFullscreen(false);
                            bFullScreen = false;
                            // Seeking to iVideoPosition right after loading resumes a recreated
                            // activity where it stopped, or starts at 0 on first open; play is
                            // followed at once by pause, so the video does not keep playing.
                            youTubePlayer.loadVideo(videoId);
                            youTubePlayer.seekToMillis(iVideoPosition);
                            youTubePlayer.play();
                            youTubePlayer.pause();
                        }
                        else {
                            youTubePlayer.seekToMillis(iVideoPosition);
                            youTubePlayer.play();
                        }
                        // Stored only here, so back handling and state saving act only on a player
                        // that initialized.
                        objYtPlayer = youTubePlayer;
                        youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                            @Override
                            public void onFullscreen(boolean b) {
                                // Keeps bFullScreen in step when fullscreen is toggled from the
                                // player itself.
                                bFullScreen = b;
                            }

                        });
                        return;
                    }
                });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes straight to the base back handling, bypassing this class's fullscreen check.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Runs after onCreate, which has already read these keys from the same bundle; here they
        // are reread only when a player exists, and the Post is always replaced.
        if (objYtPlayer != null) {
            iVideoPosition = bundle.getInt("VideoPosition", 0);
            bFullScreen    = bundle.getBoolean("FullScreen",false);
        }
        objPost = (Post)bundle.getSerializable("Post");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Video position and fullscreen are saved only once a player exists; the Post is always
        // saved, so recreation does not depend on the intent.
        if (objYtPlayer != null) {
            bundle.putInt("VideoPosition",objYtPlayer.getCurrentTimeMillis());
            bundle.putBoolean("FullScreen",bFullScreen);
        }
        bundle.putSerializable("Post",objPost);
    }
}
