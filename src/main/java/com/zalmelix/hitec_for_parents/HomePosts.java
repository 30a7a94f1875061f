/*
 * Shows a scrolling feed of posts and a full-screen comment popup, both backed by the posts.json
 * cache file. On start the fragment reads the cache, and asks the server when the file has no
 * modified time or is older than 100 seconds. Server replies are written into the cache, and
 * CachedPostsTask then merges the file's posts into the list. Tapping a comment icon stores that
 * post in objSelectedPost, which the comment tasks read to list, page in and send comments,
 * patching both the cache file and the in-memory Post. Placeholder entries, marked by id 0 or an
 * empty name, stand for "no posts", "no comments" or "load more".
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are public and shared by the inner task and adapter classes, which read and change
 * them directly instead of receiving them as arguments.
 */
public class HomePosts extends Fragment {

 ////////// Declarations

 public boolean bLoadingComments = false;
 /**
  * Backing list of objPostsAdapter. The adapter holds this same instance, so sorting or patching
  * it here changes what the feed shows after the next notify.
  */
 public ArrayList<Post> alPosts;
 public PostsAdapter objPostsAdapter;
 /**
  * Swipe-to-refresh container around rvPosts. It is configured once in onCreateView.
  */
 public SwipeRefreshLayout srLayout;
 public Snackbar objSnackbar;
 public View vRoot;
 /**
  * rvComments belongs to the comment popup and is looked up again each time a popup is inflated,
  * so it always points at the latest popup.
  */
 public RecyclerView rvPosts, rvComments;
 /**
  * Replaced with a new list each time a comment popup opens; objCommentsAdapter wraps that same
  * instance.
  */
 public ArrayList<Comment> alComments;
 public CommentsAdapter objCommentsAdapter;
 /**
  * Post whose comment popup is open. It stays null until the first comment tap, and the comment
  * tasks read its id, comment count and jaComments from it.
  */
 public Post objSelectedPost;
 /**
  * Captured when the view is created. The tasks use it for file access, toasts and the progress
  * box.
  */
 public Context cActivity;

 ////////// Methods

 public HomePosts() {
  // Required empty public constructor
  objSelectedPost = null;
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
 }

 @Override
 public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState) {
  // Inflate the layout for this fragment
  vRoot = objInflater.inflate(R.layout.home_posts, objContainer, false);
  // One indefinite snackbar is reused by every task, and each task recolours and re-texts it. It
  // stays up until a task or onPause dismisses it, or a shorter duration is set on an error path.
  objSnackbar = Snackbar.make(objContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

  cActivity = this.getContext();

  srLayout = vRoot.findViewById(R.id.srlHomePosts);
  // These colours are cycled by the pull-to-refresh spinner.
  srLayout.setColorSchemeColors(
   Color.parseColor("#bb0000"),
   Color.parseColor("#ff9900"),
   Color.parseColor("#00bb00"),
   Color.parseColor("#0000bb")
  );
  srLayout.setOnRefreshListener(
   new SwipeRefreshLayout.OnRefreshListener () {
    @Override
    public void onRefresh() {
     // Worked case: if the top post has id 57, the server is asked for posts after 57 with
     // RequestType "N". Because the request is "N", onPreExecute shows neither the snackbar nor
     // the progress box, so the refresh runs silently.
     new FetchPostsTask(true, alPosts.get(0).iPost, "N").execute();   // Retrieve only latest posts
     // The spinner is hidden straight away rather than when the task ends, because the task
     // reports nothing visible for "N" requests.
     srLayout.setRefreshing(false);
    }
   }
  );

  //////////////////// List of Posts in RecyclerView

  rvPosts = vRoot.findViewById(R.id.rvPosts);
  // The list starts empty on each view creation and is filled only by CachedPostsTask or by the
  // "no posts" placeholder.
  alPosts = new ArrayList<>();
  objPostsAdapter = new PostsAdapter(alPosts);

  // Items differ in height depending on pictures and video, so the size is not fixed.
  rvPosts.setHasFixedSize(false);
  rvPosts.setAdapter(objPostsAdapter);

  // Vertical, not reversed, starting at the first item.
  LinearLayoutManager objLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
  objLayoutManager.scrollToPosition(0);
  rvPosts.setLayoutManager(objLayoutManager);

  //////////////////// Fetch Posts from Server if cache not updated since last 100 seconds

  long lFileModifiedTime = Common.getModifiedTime(cActivity,"posts.json");

  // A modified time of 0 or less means no usable cache, so the first branch is skipped and a full
  // fetch is made.
  if (lFileModifiedTime > 0) {
   long lCurrentTime = System.currentTimeMillis();
   boolean bServer = false;
   // Worked case: a file written at 1,000,000 ms and checked at 1,050,000 ms is 50 s old, so only
   // the cache is shown; checked at 1,200,000 ms it is 200 s old, so the server is queried after
   // the cache is shown.
   if (lCurrentTime > (lFileModifiedTime + 100000)) {    // One Hundred Seconds in Milliseconds
    bServer = true;
   }
   // The empty request string makes the cache load show the snackbar, and passes "" on to any
   // follow-up server fetch.
   new CachedPostsTask(bServer, "").execute();
  } else {
   // No cache, so this is a full first load: iLastPost 0 and request "" skip the merge, and
   // bSnackbar false shows the blocking progress box instead of the snackbar.
   new FetchPostsTask(false, 0, "").execute();
  }

  return vRoot;
 }

 @Override
 public void onPause() {
  super.onPause();

  // Dismissing here stops an indefinite snackbar from staying on screen after the fragment leaves
  // the foreground.
  if (objSnackbar != null) {
   objSnackbar.dismiss();
  }
 }

 //////////////////// Return Image Click listener

 public View.OnClickListener pictureClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // The picture's URL travels in the view's content description, which onBindViewHolder sets to
   // the post's picture string.
   Intent intent = new Intent(getActivity(), Picture.class);
   // Picture receives the URL string under the extra key "Picture".
   intent.putExtra("Picture", view.getContentDescription().toString());
   startActivity(intent);
  }
 };

 //////////////////// Return Post Click listener

 public View.OnClickListener postDetailListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // The tag is set to the bound Post in onBindViewHolder, and the Post itself is put into the
   // intent as an extra.
   Post pPost = (Post) view.getTag();

   Intent intent = new Intent(getActivity(), HomePostsDetail.class);
   intent.putExtra("Post", pPost);
   startActivity(intent);
  }
 };

 //////////////////// Return Comment Click listener

 public View.OnClickListener commentClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // Both the icon and the label carry the same Post as their tag, so either can open the popup.
   Post objPost = null;
   if (view instanceof ImageView) {
    objPost = (Post) ((ImageView) view).getTag();
   } else if (view instanceof TextView) {
    objPost = (Post) ((TextView) view).getTag();
   }

   // Stored in the fragment so that CommentsLoadTask, LoadMoreCommentsTask and PostCommentTask can
   // reach the post after this handler returns.
   objSelectedPost = objPost;

   // The popup layout is inflated with no parent because it is shown in a PopupWindow rather than
   // added to the fragment's hierarchy.
   LayoutInflater objInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   // This local vRoot shadows the fragment's vRoot field, so the lookups below search the popup
   // layout only.
   View vRoot =objInflater.inflate(R.layout.home_posts_comments, null, false);

   TextView tvTitle = vRoot.findViewById(R.id.tvTitle);
   TextView tvDateTime = vRoot.findViewById(R.id.tvDateTime);
   final TextView tvHeading = vRoot.findViewById(R.id.tvHeading);
   final EditText etComment = vRoot.findViewById(R.id.etComments);
   final ImageView ivSend = vRoot.findViewById(R.id.ivSend);
   final ProgressBar pbSend = vRoot.findViewById(R.id.pbSend);

   tvTitle.setText(objPost.sTitle);
   tvDateTime.setText(objPost.sDateTime);
   // Worked case: 1 gives "1 Comment", while 0 or 7 give "0 Comments" and "7 Comments".
   tvHeading.setText("" + objPost.iComments + " Comment" + (objPost.iComments == 1 ? "" : "s"));

   //////////////////// List of Comments in RecyclerView

   alComments = new ArrayList<>();
   // A fresh adapter per popup means comments from a previously opened post never mix with the new
   // one.
   objCommentsAdapter = new CommentsAdapter(alComments);

   // This rvComments field is rebound to the new popup, so the comment tasks update the list that
   // is currently open.
   rvComments = vRoot.findViewById(R.id.rvComments);
   rvComments.setHasFixedSize(false);
   rvComments.setAdapter(objCommentsAdapter);

   // Vertical and not reversed; the comment tasks scroll it to the top or the bottom after
   // changes.
   LinearLayoutManager objLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
   objLayoutManager.scrollToPosition(0);
   rvComments.setLayoutManager(objLayoutManager);

   //////////////////// Fetch Comments

   new CommentsLoadTask().execute();

   //////////////////// Show Popup in Full Width / Height

   final PopupWindow popup = new PopupWindow(vRoot, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
   // INPUT_METHOD_NEEDED lets the soft keyboard appear for the comment box inside the popup.
   popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
   popup.setFocusable(true);
   popup.setTouchable(true);
   // With outside touches allowed and the popup focusable, a tap outside the content can dismiss
   // it.
   popup.setOutsideTouchable(true);
   popup.setAnimationStyle(R.style.ZoomAnimation);
   // Anchored to the tapped view only to obtain a window token; the popup is centred and fills the
   // screen.
   popup.showAtLocation(view, Gravity.CENTER, 0, 0);
   // The content view must be focusable in touch mode to receive the back key in the listener
   // below.
   popup.getContentView().setFocusableInTouchMode(true);

   // Closes the popup on back while the popup content holds focus, and consumes the key so the
   // activity does not also react to it.
   popup.getContentView().setOnKeyListener(new View.OnKeyListener() {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
     if (keyCode == KeyEvent.KEYCODE_BACK) {
      popup.dismiss();
      return true;
     }
     return false;
    }
   });

   ////////// Cancel Popup on Back Pressed when EditText has focus

   etComment.setOnKeyListener(new View.OnKeyListener() {

    // When the EditText has focus it receives the key events instead of the content view, so the
    // same back handling is repeated here.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
     // Any other key returns false so normal typing still reaches the EditText.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
      popup.dismiss();
      return true;
     }
     return false;
    }
   });

   //////// Comment Box

   etComment.addTextChangedListener(new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
     // Whitespace-only text counts as empty here, so the send icon stays in its unselected state.
     if (s.toString().trim().length() > 0) {
      ivSend.setImageResource(R.mipmap.send_selected);
     } else {
      ivSend.setImageResource(R.mipmap.send);
     }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
   });

   //////// Send Button

   ivSend.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
     // The send check below compares the untrimmed text, so a box holding only spaces is still
     // sent, while a truly empty box just regains focus.
     String sComment = etComment.getText().toString();

     if (!sComment.equalsIgnoreCase("")) {
      // The task receives the views it must disable and restore, and the heading it updates with
      // the server's new count.
      new PostCommentTask(etComment, ivSend, pbSend, tvHeading).execute(etComment.getText().toString());

      // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
      InputMethodManager objInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      objInputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
     } else {
      etComment.requestFocus();
     }
    }
   });
  }
 };

 //////////////////// Return Share Click listener

 public View.OnClickListener shareClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // The share icon and label both carry the bound Post as their tag.
   Post objPost = null;
   if (view instanceof ImageView) {
    objPost = (Post) ((ImageView) view).getTag();
   } else if (view instanceof TextView) {
    objPost = (Post) ((TextView) view).getTag();
   }

   // A plain-text share: the app name as title, the post title as subject and the post URL as
   // body, offered through the system chooser.
   Intent intent = new Intent(android.content.Intent.ACTION_SEND);
   intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
   intent.putExtra(Intent.EXTRA_SUBJECT, objPost.getTitle());
   intent.putExtra(Intent.EXTRA_TEXT, objPost.sPostUrl);
   intent.setType("text/plain");
   startActivity(Intent.createChooser(intent, "Share portal.example Post"));
  }
 };

 //////////////////// Return Youtube Play Click listener

 public View.OnClickListener youtubePlayListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // The thumbnail and the play icon both carry the bound Post as their tag.
   Post objPost = null;
   if (view instanceof ImageView) {
    objPost = (Post) ((ImageView) view).getTag();
   } else if (view instanceof YouTubeThumbnailView) {
    objPost = (Post) ((YouTubeThumbnailView) view).getTag();
   }

   // The video id is the text after the first "v=" up to the first "&". Worked case:
   // "...?v=abc123&t=10" gives "abc123". With no "v=" the id stays empty.
   String sVideoUrl = objPost.sVideoUrl;
   String sVideo = "";
   if (sVideoUrl.indexOf("v=") >= 0) {
    sVideo = sVideoUrl.substring(sVideoUrl.indexOf("v=") + 2);
   }
   if (sVideo.indexOf("&") >= 0) {
    sVideo = sVideo.substring(0, sVideo.indexOf("&"));
   }

   ///////////////// Play Video

   Intent intent = YouTubeStandalonePlayer.createVideoIntent(HomePosts.this.getActivity(), HomePosts.this.getString(R.string.google_api_key), sVideo, 1000, true, true);
   // The standalone player starts at 1000 ms with autoplay and lightbox mode on, so it opens over
   // the current screen.
   startActivity(intent);
  }
 };

 //////////////////// Return Youtube FullScreen Click listener

 public View.OnClickListener youtubeFullScreenListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // Only the full-screen icon uses this listener, so the view's tag is read directly.
   Post objPost = (Post) view.getTag();

   // Same id extraction as in youtubePlayListener; the two blocks must change together.
   String sVideoUrl = objPost.sVideoUrl;
   String sVideo = "";
   if (sVideoUrl.indexOf("v=") >= 0) {
    sVideo = sVideoUrl.substring(sVideoUrl.indexOf("v=") + 2);
   }
   if (sVideo.indexOf("&") >= 0) {
    sVideo = sVideo.substring(0, sVideo.indexOf("&"));
   }

   ///////////////// Play Video

   Intent intent = YouTubeStandalonePlayer.createVideoIntent(HomePosts.this.getActivity(), HomePosts.this.getString(R.string.google_api_key), sVideo, 1000, true, false);
   // Lightbox mode is off here, so the same video opens in the player's full-screen mode instead.
   startActivity(intent);
  }
 };

 //////////////////// Return Load More Comments Click listener

 public View.OnClickListener loadMoreCommentsListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // The loader row stores its own ViewHolder as the tag, so the task can switch that row's
   // progress bar and label.
   CommentsAdapter.ViewHolder holder = null;
   if (view instanceof ImageView) {
    holder = (CommentsAdapter.ViewHolder) ((ImageView) view).getTag();
   } else if (view instanceof TextView) {
    holder = (CommentsAdapter.ViewHolder) ((TextView) view).getTag();
   }

   // A new paging task is started on every tap of the loader row.
   new LoadMoreCommentsTask(holder).execute();
  }
 };

 ////////////////////////////////////////////////// Posts from Server

 public class FetchPostsTask extends AsyncTask<Void, Void, String> {

  ////////// Declarations

  public ProgressBox pbWait = ProgressBox.setup(cActivity);
  /**
   * When true the task reports progress with the snackbar; when false it uses the blocking
   * progress box pbWait.
   */
  public boolean bSnackbar;
  /**
   * Id of the newest shown post for incremental fetches; 0 asks for a full list.
   */
  public int iLastPost;
  /**
   * "" is a normal load and "N" a silent refresh. The value is also passed on to CachedPostsTask,
   * which scrolls to the top for "N".
   */
  public String sRequest;

  ////////// Methods

  public FetchPostsTask(boolean bSnackbar, int iLastPost, String sRequest) {
   // The progress box is created as a field initialiser from cActivity, so cActivity must already
   // be set when the task is constructed.
   this.bSnackbar = bSnackbar;
   this.iLastPost = iLastPost;
   this.sRequest = sRequest;

   // The shared snackbar is reset to its normal colours here, because the error paths recolour it.
   objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
   TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
   tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
  }

  @Override
  public void onPreExecute() {
   super.onPreExecute();

   // An "N" request shows neither indicator, whatever bSnackbar says.
   if (!sRequest.equalsIgnoreCase("N")) {
    if (bSnackbar) {
     objSnackbar.show();
    } else {
     pbWait.show();
    }
   }
  }

  @Override
  public String doInBackground(Void... voids) {
   ////////// Store Data into ContentValues

   ContentValues cvPost = new ContentValues();
   // The three form fields sent to posts.php are the account id, the last post id and the request
   // type.
   cvPost.put("AccountId", App.sAccountId);
   cvPost.put("LastPost", iLastPost);
   cvPost.put("RequestType", sRequest);

   // The reply is expected to be a JSON object with Status and either Posts or Message; any other
   // text fails in onPostExecute.
   String sResult = API.POST("posts.php", cvPost);

   ////////// Join JSON Array

   if (!sRequest.equalsIgnoreCase("") && iLastPost > 0) {
    JSONObject jRoot;
    JSONArray jaPosts;

    // Only a follow-up request with a last-post id is merged. The server's Posts are appended
    // after the cached ones, and the combined array replaces Posts in the reply, so onPostExecute
    // writes the whole set back. A first load ("" or id 0) passes the server's list through
    // unchanged.
    try {
     jRoot = new JSONObject(sResult);

     String sStatus = jRoot.getString("Status");
     if (sStatus.equalsIgnoreCase("OK")) {
      jaPosts = jRoot.getJSONArray("Posts");

      ////////// Open File and Parse JSON data

      String sPosts = Common.readFile(cActivity, "posts.json");
      // With no cached file to merge into, the server's own Posts stay in the reply and later
      // replace the cache.
      if (sPosts != null && !sPosts.equalsIgnoreCase("")) {  // Data read successfully
       JSONArray jaRoot = new JSONArray(sPosts);
       JSONObject jObject;

       ////////// Append new Posts to cached Posts

       for (int i=0; i<jaPosts.length(); i++) {
        jObject = new JSONObject();
        // Each field is copied by name, so a reply post missing any of these keys throws, the
        // merge is abandoned, and the raw reply is returned instead.
        jObject.put("Id", jaPosts.getJSONObject(i).getInt("Id"));
        jObject.put("Title", jaPosts.getJSONObject(i).getString("Title"));
        jObject.put("Category", jaPosts.getJSONObject(i).getString("Category"));
        jObject.put("DateTime", jaPosts.getJSONObject(i).getString("DateTime"));
        jObject.put("Summary", jaPosts.getJSONObject(i).getString("Summary"));
        jObject.put("Details", jaPosts.getJSONObject(i).getString("Details"));
        jObject.put("Picture1", jaPosts.getJSONObject(i).getString("Picture1"));
        jObject.put("Picture2", jaPosts.getJSONObject(i).getString("Picture2"));
        jObject.put("Picture3", jaPosts.getJSONObject(i).getString("Picture3"));
        jObject.put("VideoUrl", jaPosts.getJSONObject(i).getString("VideoUrl"));
        jObject.put("Count", jaPosts.getJSONObject(i).getInt("Count"));
        jObject.put("Comments", jaPosts.getJSONObject(i).getJSONArray("Comments"));
        jObject.put("Pictures", jaPosts.getJSONObject(i).getJSONArray("Pictures"));
        jObject.put("PostUrl", jaPosts.getJSONObject(i).getString("PostUrl"));

        jaRoot.put(jObject);
       }

       ////////// Replace Posts JSON Array in Root

       jRoot.put("Posts", jaRoot);
      }

      // The reply is re-serialised only on the OK path; any other status leaves sResult as
      // received.
      sResult = jRoot.toString();
     }
    } catch (Exception ex) {
    }
   }

   // Any parse failure above is swallowed, so onPostExecute always receives the last good string
   // and does its own status check.
   return sResult;
  }

  @Override
  public void onPostExecute(String sResult) {
   try {
    // Runs on the main thread, so the snackbar, the progress box and the adapter can be touched
    // here.
    JSONObject jMainObject = new JSONObject(sResult);

    String sStatus = jMainObject.getString("Status");
    if (sStatus.equalsIgnoreCase("OK")) {
     JSONArray jaPosts = jMainObject.getJSONArray("Posts");

     // The Posts array, not the whole reply, is what the cache file holds. The list is refreshed
     // only when that write reports success.
     if (Common.writeFile(cActivity, "posts.json", jaPosts.toString())) {
      // Passing false ends the refresh chain. Passing sRequest keeps the silent "N" behaviour and
      // its scroll to the top.
      new CachedPostsTask(false, sRequest).execute();
     }
    } else {
     // A non-OK reply shows the server's Message on the shared snackbar for a long duration.
     objSnackbar.setText(jMainObject.getString("Message"));
     objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
     objSnackbar.setDuration(Snackbar.LENGTH_LONG);
     objSnackbar.show();
    }
   } catch (Exception ex) {
    // Unparseable replies or missing keys land here; the snackbar keeps its current duration.
    objSnackbar.setText("An ERROR occurred, please re-try");
    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
    objSnackbar.show();
   }

   // pbWait is only shown when bSnackbar is false, and isShowing guards against dismissing a box
   // that an "N" request never opened.
   if (!bSnackbar) {
    if (pbWait.isShowing()) {
     pbWait.dismiss();
    }
   }

   // The CachedPostsTask started above has not run yet, so on a first load the list is still empty
   // here and gets the placeholder. CachedPostsTask later removes it when real posts arrive.
   if (objPostsAdapter.getItemCount() == 0) {
    objPostsAdapter.add(new Post());      // Show "No Posts" available message
   }
  }
 }

 ////////////////////////////////////////////////// Posts from Cache

 public class CachedPostsTask extends AsyncTask<Void, Void, String> {

  ////////// Declarations

  public boolean bFetchFromServer;
  public String sRequest;

  ////////// Methods

  public CachedPostsTask(boolean bFetchFromServer, String sRequest) {
   // When true, a server fetch follows the cache load, so stale data is shown first and then
   // refreshed.
   this.bFetchFromServer = bFetchFromServer;
   this.sRequest = sRequest;

   // The shared snackbar is reset to its normal colours, as in FetchPostsTask.
   objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
   TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
   tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
  }

  @Override
  public void onPreExecute() {
   super.onPreExecute();

   // Silent "N" refreshes skip the snackbar; the other loads show "Refreshing ..." until
   // onPostExecute dismisses it.
   if (!sRequest.equalsIgnoreCase("N")) {
    objSnackbar.show();
   }
  }

  @Override
  public String doInBackground(Void... voids) {
   // The file is read off the main thread; null or "" means nothing was read.
   return Common.readFile(cActivity, "posts.json");
  }

  @Override
  public void onPostExecute(String sResult) {
   try {
    // An unreadable or empty cache skips the merge, but the placeholder and the follow-up fetch
    // below still run.
    if (sResult != null && !sResult.equalsIgnoreCase("")) {  // Data read successfully
     JSONArray jaRoot = new JSONArray(sResult);
     boolean bUpdate = false;

     ////////// Add any New Post that does not exist in list

     for (int i=0; i<jaRoot.length(); i++) {
      int iCode = jaRoot.getJSONObject(i).getInt("Id");
      String sTitle = jaRoot.getJSONObject(i).getString("Title");
      String sCategory = jaRoot.getJSONObject(i).getString("Category");
      String sDateTime = jaRoot.getJSONObject(i).getString("DateTime");
      String sSummary = jaRoot.getJSONObject(i).getString("Summary");
      String sDetails = jaRoot.getJSONObject(i).getString("Details");
      String sPicture1 = jaRoot.getJSONObject(i).getString("Picture1");
      String sPicture2 = jaRoot.getJSONObject(i).getString("Picture2");
      String sPicture3 = jaRoot.getJSONObject(i).getString("Picture3");
      String sVideoUrl = jaRoot.getJSONObject(i).getString("VideoUrl");
      int iComments = jaRoot.getJSONObject(i).getInt("Count");
      JSONArray jaComments = jaRoot.getJSONObject(i).getJSONArray("Comments");
      JSONArray jaPictures = jaRoot.getJSONObject(i).getJSONArray("Pictures");
      String pPostUrl = jaRoot.getJSONObject(i).getString("PostUrl");

      // The Post is built from every cached field so that exists() below can compare it by id.
      Post objPost = new Post(iCode, sTitle, sCategory, sDateTime, sSummary, sDetails, sPicture1, sPicture2, sPicture3, sVideoUrl, iComments, jaComments, jaPictures, pPostUrl);
      // exists matches by id only, so a post already in the list is never replaced, even if its
      // cached fields changed.
      if (!objPostsAdapter.exists(objPost)) {

       ////////// Remove Empty Post, if available

       if (objPostsAdapter.getItemCount() == 1 && alPosts.get(0).iPost == 0) {
        objPostsAdapter.remove(0);
       }

       ////////// Add New Post

       objPostsAdapter.add(objPost);
       bUpdate = true;
      }
     }

     ////////// Order posts and update list

     if (bUpdate) {
      // add() inserts each post at index 0, so new posts come in reverse file order; this sort
      // uses Post's own ordering before the adapter is told of the change.
      Collections.sort(alPosts);
      objPostsAdapter.notifyDataSetChanged();

      // For a silent refresh the newly merged posts are brought into view at the top.
      if (sRequest.equalsIgnoreCase("N")) {    // Scroll to new Post position at top
       rvPosts.scrollToPosition(0);
      }
     }
    }

    // The snackbar is dismissed after a successful pass even when no post was new.
    objSnackbar.dismiss();
   } catch (Exception ex) {
    objSnackbar.setText("An ERROR occurred, please re-try");
    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
    objSnackbar.show();
   }

   // An empty cache or a failed parse leaves the list empty, so the "no posts" placeholder is
   // shown.
   if (objPostsAdapter.getItemCount() == 0) {
    objPostsAdapter.add(new Post());      // Show "No Posts" available message
   }

   // Worked case: a 150 s old cache is shown at once, then FetchPostsTask(true, 0, "") refreshes
   // it with the snackbar. That fetch writes the cache and starts CachedPostsTask(false, ""),
   // which ends the chain.
   if (bFetchFromServer) {    // Fetch any updated posts from Server
    new FetchPostsTask(true, 0, sRequest).execute();    // Background Task
   }
  }
 }

 ////////////////////////////////////////////////// Comments of selected Post

 public class CommentsLoadTask extends AsyncTask<Void, Void, String> {

  ////////// Methods

  public CommentsLoadTask() {
  }

  @Override
  public String doInBackground(Void... voids) {
   // The background step does nothing; the comments are read from the selected post in
   // onPostExecute, on the main thread.
   return "";
  }

  @Override
  public void onPostExecute(String sResult) {
   ////////// Add Comments

   try {
    // The cached comments come from objSelectedPost. add() inserts each at index 0, so the order
    // is reversed until the sort below.
    for (int i=0; i< objSelectedPost.jaComments.length(); i++) {
     int iId = objSelectedPost.jaComments.getJSONObject(i).getInt("Id");
     String sName = objSelectedPost.jaComments.getJSONObject(i).getString("Name");
     String sDateTime = objSelectedPost.jaComments.getJSONObject(i).getString("DateTime");
     String sComments = objSelectedPost.jaComments.getJSONObject(i).getString("Comments");
     String sPicture = objSelectedPost.jaComments.getJSONObject(i).getString("Picture");

     Comment cComment = new Comment(iId, sName, sDateTime, sComments, sPicture);
     objCommentsAdapter.add(cComment);
    }
   } catch (Exception ex) {
    // A malformed comment stops the loop; comments added before it stay in the list.
    Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
   }

   // Worked case: with 12 comments on the post and 5 cached, 5 < 12 adds a loader entry. With 0
   // cached and 0 counted, the same entry becomes the "no comments" row.
   if (objCommentsAdapter.getItemCount() == 0 || objCommentsAdapter.getItemCount() < objSelectedPost.iComments) {
    objCommentsAdapter.add(new Comment());      // Empty entry to show "No Comments" or Load more
   }

   // Comment sorts by descending id, so the id-0 placeholder ends up after every comment with a
   // positive id.
   Collections.sort(alComments);
   rvComments.scrollToPosition(0);
  }
 }

 ////////////////////////////////////////////////// Load More the Comments from Server

 public class LoadMoreCommentsTask extends AsyncTask<Void, Void, String> {

  ////////// Declarations

  public CommentsAdapter.ViewHolder holder = null;

  ////////// Methods

  public LoadMoreCommentsTask(CommentsAdapter.ViewHolder holder) {
   // The loader row's holder, used to switch it into its loading look while the request runs.
   this.holder = holder;
  }

  @Override
  public void onPreExecute() {
   super.onPreExecute();

   // The tapped row swaps its icon for a spinner right away.
   holder.pbLoading.setVisibility(View.VISIBLE);
   holder.ivLoadMore.setVisibility(View.GONE);
   holder.tvLoadMore.setText("Loading more comments");
   // Set before the request, so a rebind of the loader row during loading still shows the loading
   // state.
   bLoadingComments = true;
  }

  @Override
  public String doInBackground(Void... voids) {
   ////////// Store Data into ContentValues

   ContentValues cvPost = new ContentValues();
   cvPost.put("AccountId", App.sAccountId);
   cvPost.put("Post", objSelectedPost.iPost);
   // The entry before the last is the oldest shown comment, because the placeholder sorts last.
   // Worked case: ids [9, 5, 0] give index 1, so LastComment is 5. At least two entries must be
   // present.
   cvPost.put("LastComment", alComments.get(alComments.size() - 2).iComment);

   // post-comments.php returns older comments for this post after LastComment; the reply is also
   // patched into the cache below.
   String sResult = API.POST("post-comments.php", cvPost);

   ////////// Join Post JSON Array

   JSONObject jRoot;
   JSONArray jaComments;

   try {
    jRoot = new JSONObject(sResult);

    String sStatus = jRoot.getString("Status");
    if (sStatus.equalsIgnoreCase("OK")) {

     ////////// Open File and Parse JSON data to join Comments with Post

     String sPosts = Common.readFile(cActivity, "posts.json");
     if (sPosts != null && !sPosts.equalsIgnoreCase("")) {  // Data read successfully
      JSONArray jaRoot = new JSONArray(sPosts);
      JSONObject jObject;

      ////////// Search for Post in cache and Add Comments to end

      for (int i = 0; i < jaRoot.length(); i++) {
       int iId = jaRoot.getJSONObject(i).getInt("Id");
       jaComments = jaRoot.getJSONObject(i).getJSONArray("Comments");

       // The cache is patched only when the post is found both in the file and in alPosts. Both
       // loops stop at the first match.
       if (iId == objSelectedPost.iPost) {
        for (int p = 0; p < alPosts.size(); p++) {
         if (alPosts.get(p).iPost == iId) {    // Post Found in list

          ////////// Add new Comments below

          JSONArray jaNewComments = jRoot.getJSONArray("Comments");
          for (int c=0; c<jaNewComments.length(); c++) {
           jObject = new JSONObject();
           jObject.put("Id", jaNewComments.getJSONObject(c).getInt("Id"));
           jObject.put("Name", jaNewComments.getJSONObject(c).getString("Name"));
           jObject.put("DateTime", jaNewComments.getJSONObject(c).getString("DateTime"));
           jObject.put("Comments", jaNewComments.getJSONObject(c).getString("Comments"));
           jObject.put("Picture", jaNewComments.getJSONObject(c).getString("Picture"));

           // The fetched comments are appended to the end of the cached array, after the ones
           // already stored.
           jaComments.put(jObject);
          }

          ////////// Replace Comments JSON Array in Post

          jaRoot.getJSONObject(i).put("Comments", jaComments);
          // The grown array is also handed to the in-memory Post, so reopening the popup shows the
          // paged-in comments without another fetch.
          alPosts.get(p).setComments(jaComments);

          break;
         }
        }

        break;
       }
      }

      ////////// Write back JSON data to cache file

      Common.writeFile(cActivity, "posts.json", jaRoot.toString());
     }
    }
   } catch (Exception ex) {
   }

   return sResult;
  }

  @Override
  public void onPostExecute(String sResult) {
   ////////// Add New Comments at beginning

   try {
    // The loader entry is removed before the new comments are added. removeLast drops the first
    // id-0 entry wherever it sits.
    objCommentsAdapter.removeLast();

    JSONObject jMainObject = new JSONObject(sResult);

    String sStatus = jMainObject.getString("Status");
    if (sStatus.equalsIgnoreCase("OK")) {
     JSONArray jaComments = jMainObject.getJSONArray("Comments");

     for (int i=0; i<jaComments.length(); i++) {
      int iId = jaComments.getJSONObject(i).getInt("Id");
      String sName = jaComments.getJSONObject(i).getString("Name");
      String sDateTime = jaComments.getJSONObject(i).getString("DateTime");
      String sComments = jaComments.getJSONObject(i).getString("Comments");
      String sPicture = jaComments.getJSONObject(i).getString("Picture");

      Comment cComment = new Comment(iId, sName, sDateTime, sComments, sPicture);
      // add() inserts at index 0; the sort below puts the older comments into place by id.
      objCommentsAdapter.add(cComment);
     }
    } else {
     Toast.makeText(cActivity, jMainObject.getString("Message"), Toast.LENGTH_LONG).show();
    }
   } catch (JSONException ex) {
    Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
   }

   // Worked case: a post with 12 comments now showing 10 gets a fresh loader entry; at 12 shown,
   // no loader is added.
   if (objCommentsAdapter.getItemCount() < objSelectedPost.iComments) {
    objCommentsAdapter.add(new Comment());      // Empty entry to Load more
   }

   Collections.sort(alComments);
   objCommentsAdapter.notifyDataSetChanged();
   // Scrolls to the end, where the older comments and any new loader entry sit after the sort.
   rvComments.scrollToPosition(alComments.size() - 1);

   // Cleared on every outcome, so the loader row shows "Load previous comments" again on its next
   // bind.
   bLoadingComments = false;
  }
 }

 ////////////////////////////////////////////////// Post Comment to Server

 public class PostCommentTask extends AsyncTask<String, Void, String> {

  ////////// Declarations

  public EditText input;
  /**
   * sendButton, progressBar and commentCountView belong to the popup that started the task, and
   * are restored or updated in onPostExecute.
   */
  public ImageView sendButton;
  public ProgressBar progressBar;
  public TextView commentCountView;

  ////////// Methods

  public PostCommentTask(EditText input, ImageView sendButton, ProgressBar progressBar, TextView commentCountView) {
   this.input = input;
   this.sendButton = sendButton;
   this.progressBar = progressBar;
   this.commentCountView = commentCountView;
  }

  @Override
  public void onPreExecute() {
   super.onPreExecute();

   // The box is disabled and the send icon swapped for a spinner, so the same text cannot be sent
   // twice while the request runs.
   input.setEnabled(false);
   sendButton.setVisibility(View.GONE);
   progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public String doInBackground(String... params) {
   ////////// Store Data into ContentValues

   ContentValues cvPost = new ContentValues();
   cvPost.put("AccountId", App.sAccountId);
   cvPost.put("Post", objSelectedPost.iPost);
   // params[0] is the comment text passed to execute().
   cvPost.put("Comments", params[0]);

   // On success the reply carries the saved comment's Id, Name, DateTime, Comments and Picture,
   // plus the post's new Count.
   String sResult = API.POST("save-comments.php", cvPost);

   ////////// Join Post JSON Array

   JSONObject jRoot;
   JSONArray jaComments;

   try {
    jRoot = new JSONObject(sResult);

    String sStatus = jRoot.getString("Status");
    if (sStatus.equalsIgnoreCase("OK")) {

     ////////// Open File and Parse JSON data to join Comments with Post

     String sPosts = Common.readFile(cActivity, "posts.json");
     if (sPosts != null && !sPosts.equalsIgnoreCase("")) {  // Data read successfully
      JSONArray jaRoot = new JSONArray(sPosts);
      JSONObject jObject;

      ////////// Search for Post in cache and Add Comments to end

      for (int i = 0; i < jaRoot.length(); i++) {
       int iId = jaRoot.getJSONObject(i).getInt("Id");
       jaComments = jaRoot.getJSONObject(i).getJSONArray("Comments");

       if (iId == objSelectedPost.iPost) {
        for (int p = 0; p < alPosts.size(); p++) {
         if (alPosts.get(p).iPost == iId) {    // Post Found in list

          ////////// Append new Comment

          jObject = new JSONObject();
          // The saved comment is rebuilt from the reply's top-level fields and appended to the
          // cached comments.
          jObject.put("Id", jRoot.getInt("Id"));
          jObject.put("Name", jRoot.getString("Name"));
          jObject.put("DateTime", jRoot.getString("DateTime"));
          jObject.put("Comments", jRoot.getString("Comments"));
          jObject.put("Picture", jRoot.getString("Picture"));

          jaComments.put(jObject);

          ////////// Replace Comments JSON Array in Post

          jaRoot.getJSONObject(i).put("Comments", jaComments);
          // The cached Count is the local count plus one (4 becomes 5), while the heading below
          // shows the server's Count.
          jaRoot.getJSONObject(i).put("Count", objSelectedPost.iComments + 1);
          // The in-memory Post gets the same count and comment array, so the feed and a reopened
          // popup agree with the file.
          alPosts.get(p).updateComments(objSelectedPost.iComments + 1, jaComments);

          break;
         }
        }

        break;
       }
      }

      ////////// Write back JSON data to cache file

      Common.writeFile(cActivity, "posts.json", jaRoot.toString());
     }
    }
   } catch (Exception ex) {
   }

   return sResult;
  }

  @Override
  public void onPostExecute(String sResult) {
   ////////// Add New Comment at beginning

   try {
    JSONObject jMainObject = new JSONObject(sResult);

    String sStatus = jMainObject.getString("Status");
    if (sStatus.equalsIgnoreCase("OK")) {
     ////////// Remove Empty Comment entry if available
     if (objCommentsAdapter.getItemCount() == 1 && alComments.get(0).sName.equalsIgnoreCase("")) {
      objCommentsAdapter.remove(0);
     }

     ////////// Add Comment at beginning

     objCommentsAdapter.add(new Comment(jMainObject.getInt("Id"), jMainObject.getString("Name"), jMainObject.getString("DateTime"), jMainObject.getString("Comments"), jMainObject.getString("Picture")));

     ////////// Notify Data Set Changed

     Collections.sort(alComments);
     objCommentsAdapter.notifyDataSetChanged();
     rvComments.scrollToPosition(0);
     // Uses the server's Count. Worked case: Count 1 gives "1 Comment", while Count 2 gives "2
     // Comments".
     commentCountView.setText("" + jMainObject.getInt("Count") + " Comment" + (jMainObject.getInt("Count") == 1 ? "" : "s"));

     Toast.makeText(cActivity, "Your Comments have been posted successfully", Toast.LENGTH_LONG).show();
     // The box is cleared only on success; on failure the text stays and focus returns so it can
     // be sent again.
     input.setText("");
    } else {
     input.requestFocus();
     Toast.makeText(cActivity, jMainObject.getString("Message"), Toast.LENGTH_LONG).show();
    }
   } catch (JSONException ex) {
    Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
   }

   // The input and send icon are restored on every outcome, including parse errors.
   input.setEnabled(true);
   sendButton.setVisibility(View.VISIBLE);
   progressBar.setVisibility(View.GONE);
  }
 }

 ////////////////////////////////////////////////// Posts RecyclerView

 public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {

  ////////// Declarations

  public List<Post> posts;

  ////////// Methods

  public PostsAdapter(List<Post> posts) {
   // Shares the list instance given by the fragment, so changes to alPosts are seen here directly.
   this.posts = posts;
  }

  /**
   * Inserts at a given position and notifies only that insertion.
   */
  public void add(int iPosition, Post objPost) {
   posts.add(iPosition, objPost);
   notifyItemInserted(iPosition);
  }

  /**
   * Always inserts at the front; callers that need another order sort alPosts afterwards.
   */
  public void add(Post objPost) {
   posts.add(0, objPost);
   notifyItemInserted(0);
  }

  /**
   * Removes by position and notifies only that removal.
   */
  public void remove(int iPosition) {
   posts.remove(iPosition);
   notifyItemRemoved(iPosition);
  }

  /**
   * The post must be in the list; indexOf uses Post's equals.
   */
  public void remove(Post objPost) {
   int iPosition = posts.indexOf(objPost);
   posts.remove(iPosition);
   notifyItemRemoved(iPosition);
  }

  @Override
  public int getItemViewType(int iPosition) {
   // The post id doubles as the view type, so onCreateViewHolder gets 0 for the placeholder and
   // the post's id for any real post.
   return posts.get(iPosition).iPost;
  }

  @Override
  public long getItemId(int iPosition) {
   // Ids are positions, so they change whenever posts are inserted or sorted.
   return iPosition;
  }

  @Override
  public int getItemCount() {
   return posts.size();
  }

  /**
   * Linear search by id, so merging m cached posts into n shown ones costs about n times m
   * comparisons.
   */
  public boolean exists(Post objPost) {
   boolean bExists = false;

   for (int i=0; i<posts.size(); i++) {
    if (posts.get(i).iPost == objPost.iPost) {
     bExists = true;
     break;
    }
   }

   return bExists;
  }

  /**
   * Every view is looked up once per holder. On the empty layout, views that are absent come back
   * null and are never touched, because onBindViewHolder skips id 0.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

   //////////////////// Elements
   public TextView tvTitle, tvDateTime, tvCategory, tvSummary, tvComment, tvShare;
   public FrameLayout flMp4Video, flYoutubeVideo;
   public VideoView vvMp4Player;
   public ProgressBar pbLoading;
   public YouTubeThumbnailView ytThumbnail;
   public ImageView ivPlayVideo, ivFullScreen;
   public LinearLayout llOnePicture, llTwoPicture, llThreePicture;
   public ImageView ivOnePicture, ivTwoPicture1, ivTwoPicture2, ivThreePicture1, ivThreePicture2, ivThreePicture3, ivComment, ivShare;

   public ViewHolder(View rootView) {
    super(rootView);

    tvTitle = rootView.findViewById(R.id.tvTitle);
    tvDateTime = rootView.findViewById(R.id.tvDateTime);
    tvCategory = rootView.findViewById(R.id.tvCategory);
    tvSummary = rootView.findViewById(R.id.tvSummary);
    flMp4Video = rootView.findViewById(R.id.flMp4Video);
    vvMp4Player = rootView.findViewById(R.id.vvMp4Player);
    pbLoading = rootView.findViewById(R.id.pbLoading);
    flYoutubeVideo = rootView.findViewById(R.id.flYoutubeVideo);
    ytThumbnail = rootView.findViewById(R.id.ytThumbnail);
    ivPlayVideo = rootView.findViewById(R.id.ivPlayVideo);
    ivFullScreen = rootView.findViewById(R.id.ivFullScreen);
    llOnePicture = rootView.findViewById(R.id.llOnePicture);
    llTwoPicture = rootView.findViewById(R.id.llTwoPicture);
    llThreePicture = rootView.findViewById(R.id.llThreePicture);
    ivOnePicture = rootView.findViewById(R.id.ivOnePicture);
    ivTwoPicture1 = rootView.findViewById(R.id.ivTwoPicture1);
    ivTwoPicture2 = rootView.findViewById(R.id.ivTwoPicture2);
    ivThreePicture1 = rootView.findViewById(R.id.ivThreePicture1);
    ivThreePicture2 = rootView.findViewById(R.id.ivThreePicture2);
    ivThreePicture3 = rootView.findViewById(R.id.ivThreePicture3);
    ivComment = rootView.findViewById(R.id.ivComment);
    ivShare = rootView.findViewById(R.id.ivShare);
    tvComment = rootView.findViewById(R.id.tvComment);
    tvShare = rootView.findViewById(R.id.tvShare);
   }
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int iPosition) {
   // The placeholder post (id 0) binds nothing; its layout needs no data.
   Post objPost = posts.get(iPosition);

   ////////// Display Data

   if (objPost != null && objPost.iPost != 0 && holder != null) {

    ////////// Title Look & Feel

    if (objPost.sTitle != null) {
     // Posts with a null title get no data bound and no listeners.
     holder.tvTitle.setText(objPost.sTitle);
     holder.tvDateTime.setText(objPost.sDateTime);
     holder.tvCategory.setText(objPost.sCategory);
     // The summary is rendered as HTML, and tapping it opens the detail screen.
     holder.tvSummary.setText(Html.fromHtml(objPost.sSummary));
     holder.tvSummary.setTag(objPost);
     holder.tvSummary.setOnClickListener(postDetailListener);

     ////////// Video available

     if (!objPost.sVideoUrl.contains(".mp4")) {
      // Any link containing "youtube" gets a thumbnail; the frame only becomes visible once the
      // thumbnail loads.
      if (objPost.sVideoUrl.contains("youtube")) {    // Youtube Video
       holder.ytThumbnail.initialize(
        HomePosts.this.getString(R.string.google_api_key),
        new YouTubeThumbnailView.OnInitializedListener() {
         @Override
         public void onInitializationSuccess(
          YouTubeThumbnailView youTubeThumbnailView,
          YouTubeThumbnailLoader youTubeThumbnailLoader) {
          ////////// Get Video ID from the Post bound here

          String sVideoUrl = objPost.sVideoUrl;
          String sVideo = "";
          if (sVideoUrl.indexOf("v=") >= 0) {
           sVideo = sVideoUrl.substring(sVideoUrl.indexOf("v=") + 2);
          }
          if (sVideo.indexOf("&") >= 0) {
           sVideo = sVideo.substring(0, sVideo.indexOf("&"));
          }

          ////////// Initialize Video

          youTubeThumbnailLoader.setVideo(sVideo);

          youTubeThumbnailLoader.setOnThumbnailLoadedListener(
           new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
             // Showing the frame only after a successful load keeps failed or empty thumbnails
             // hidden.
             holder.flYoutubeVideo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onThumbnailError(
             YouTubeThumbnailView youTubeThumbnailView,
             YouTubeThumbnailLoader.ErrorReason errorReason) {
             holder.flYoutubeVideo.setVisibility(View.GONE);
            }
           }
          );
         }

         @Override
         public void onInitializationFailure(
          YouTubeThumbnailView youTubeThumbnailView,
          YouTubeInitializationResult youTubeInitializationResult) {
          // If the player service cannot start, the YouTube frame stays hidden for this row.
          holder.flYoutubeVideo.setVisibility(View.GONE);
         }
        }
       );

       // All three views carry the post so the play and full-screen listeners can read its video
       // URL.
       holder.ytThumbnail.setTag(objPost);
       holder.ivPlayVideo.setTag(objPost);
       holder.ivFullScreen.setTag(objPost);

       holder.ytThumbnail.setOnClickListener(youtubePlayListener);
       holder.ivPlayVideo.setOnClickListener(youtubePlayListener);
       holder.ivFullScreen.setOnClickListener(youtubeFullScreenListener);
      } else {    // Invalid Video Link
       // A link that is neither ".mp4" nor YouTube hides both video frames.
       holder.flMp4Video.setVisibility(View.GONE);
       holder.flYoutubeVideo.setVisibility(View.GONE);
      }
     }

     // All picture rows are reset first, because a recycled holder may still show rows from an
     // earlier post.
     holder.llOnePicture.setVisibility(View.GONE);
     holder.llTwoPicture.setVisibility(View.GONE);
     holder.llThreePicture.setVisibility(View.GONE);

     // Worked cases: pictures 1, 2 and 3 all set use the three-picture row; only 1 and 2 use the
     // two-picture row; only 1 uses the single row. Other mixes, such as only picture 2, show no
     // row.
     if (!objPost.sPicture1.equalsIgnoreCase("") || !objPost.sPicture2.equalsIgnoreCase("") || !objPost.sPicture3.equalsIgnoreCase("")) {
      if (!objPost.sPicture1.equalsIgnoreCase("") && !objPost.sPicture2.equalsIgnoreCase("") && !objPost.sPicture3.equalsIgnoreCase("")) {
       holder.llThreePicture.setVisibility(View.VISIBLE);

       // The content description carries the URL that pictureClickListener passes to the Picture
       // screen.
       holder.ivThreePicture1.setContentDescription(objPost.sPicture1);
       holder.ivThreePicture2.setContentDescription(objPost.sPicture2);
       holder.ivThreePicture3.setContentDescription(objPost.sPicture3);

       // The URL is used as the Glide cache signature. A 20% size thumbnail shows first, then
       // cross-fades to the full image.
       GlideApp.with(getActivity()).load(objPost.sPicture1).signature(new ObjectKey(objPost.sPicture1)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture1);
       GlideApp.with(getActivity()).load(objPost.sPicture2).signature(new ObjectKey(objPost.sPicture2)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture2);
       GlideApp.with(getActivity()).load(objPost.sPicture3).signature(new ObjectKey(objPost.sPicture3)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture3);
      } else if (!objPost.sPicture1.equalsIgnoreCase("") && !objPost.sPicture2.equalsIgnoreCase("")) {
       holder.llTwoPicture.setVisibility(View.VISIBLE);

       holder.ivTwoPicture1.setContentDescription(objPost.sPicture1);
       holder.ivTwoPicture2.setContentDescription(objPost.sPicture2);

       // The two-picture row uses a 30% thumbnail.
       GlideApp.with(getActivity()).load(objPost.sPicture1).signature(new ObjectKey(objPost.sPicture1)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture1);
       GlideApp.with(getActivity()).load(objPost.sPicture2).signature(new ObjectKey(objPost.sPicture2)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture2);
      } else if (!objPost.sPicture1.equalsIgnoreCase("")) {
       holder.llOnePicture.setVisibility(View.VISIBLE);

       holder.ivOnePicture.setContentDescription(objPost.sPicture1);

       // The single picture uses a 40% thumbnail.
       GlideApp.with(getActivity()).load(objPost.sPicture1).signature(new ObjectKey(objPost.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivOnePicture);
      }

      // Listeners are set on all six image views, including those in hidden rows.
      holder.ivOnePicture.setOnClickListener(pictureClickListener);

      holder.ivTwoPicture1.setOnClickListener(pictureClickListener);
      holder.ivTwoPicture2.setOnClickListener(pictureClickListener);

      holder.ivThreePicture1.setOnClickListener(pictureClickListener);
      holder.ivThreePicture2.setOnClickListener(pictureClickListener);
      holder.ivThreePicture3.setOnClickListener(pictureClickListener);
     }

     ////////// Comments & Share Icons

     holder.ivComment.setTag(objPost);
     // Both the icon and the label carry the post so either one can open comments or share.
     holder.tvComment.setTag(objPost);
     holder.ivComment.setOnClickListener(commentClickListener);
     holder.tvComment.setOnClickListener(commentClickListener);

     holder.ivShare.setTag(objPost);
     holder.tvShare.setTag(objPost);
     holder.ivShare.setOnClickListener(shareClickListener);
     holder.tvShare.setOnClickListener(shareClickListener);
    }
   }
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   LayoutInflater inflater = LayoutInflater.from(parent.getContext());
   View objView = inflater.inflate(R.layout.home_posts_item, parent, false);

   // The item layout is inflated first and replaced by the empty-feed layout only for view type 0.
   if (viewType == 0) {
    objView = inflater.inflate(R.layout.home_posts_empty, parent, false);
   }

   return new ViewHolder(objView);
  }
 }

 ////////////////////////////////////////////////// Comment Objects

 public class Comment implements Comparable {

  ////////// Declarations

  public int iComment;
  /**
   * sName also marks placeholders: an empty name means a "no comments" or "load more" row.
   */
  public String sName, sDateTime, sComments, sPicture;

  ////////// Methods

  public Comment(int iComment, String sName, String sDateTime, String sComments, String sPicture) {
   this.iComment = iComment;
   this.sName = sName;
   this.sDateTime = sDateTime;
   this.sComments = sComments;
   this.sPicture = sPicture;
  }

  /**
   * Placeholder comment: id 0 sorts it after positive ids, and the empty name picks the empty or
   * loader layout.
   */
  public Comment() {
   this.iComment = 0;
   this.sName = "";
   this.sDateTime = "";
   this.sComments = "";
   this.sPicture = "";
  }

  public String getComments() {
   return sComments;
  }

  @Override
  public int compareTo(@NonNull Object objComment) {
   int iCompareTo = ((Comment) objComment).iComment;
   // Descending by id. Worked case: ids 5, 9, 0 sort as 9, 5, 0. Any non-Comment argument fails
   // the cast.
   return iComment > iCompareTo ? -1 : (iComment == iCompareTo ? 0 : 1);
  }
 }

 ////////////////////////////////////////////////// Comments RecyclerView

 public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

  ////////// Declarations

  public List<Comment> comments;

  ////////// Methods

  public CommentsAdapter(List<Comment> comments) {
   // Shares alComments, so sorting that list changes the order shown here.
   this.comments = comments;
  }

  public void add(int iPosition, Comment objComment) {
   comments.add(iPosition, objComment);
   notifyItemInserted(iPosition);
  }

  /**
   * Always inserts at index 0; the comment tasks sort alComments afterwards.
   */
  public void add(Comment objComment) {
   comments.add(0, objComment);
   notifyItemInserted(0);
  }

  public void remove(int iPosition) {
   comments.remove(iPosition);
   notifyItemRemoved(iPosition);
  }

  public void remove(Comment objComment) {
   // The comment must be present; indexOf uses Comment's equals, which is identity here.
   int iPosition = comments.indexOf(objComment);
   comments.remove(iPosition);
   notifyItemRemoved(iPosition);
  }

  /**
   * Despite its name, it removes the first id-0 entry wherever it sits, and only that one.
   */
  public void removeLast() {
   for (int i=0; i<comments.size(); i++) {
    if (comments.get(i).iComment == 0) {
     comments.remove(i);
     notifyItemRemoved(i);
     break;
    }
   }
  }

  @Override
  public int getItemViewType(int iPosition) {
   // Type 1 is a normal comment, 0 the lone "no comments" row, and -1 a loader row beside real
   // comments.
   int iReturnType = 1;
   // A lone placeholder is always shown as "no comments". Worked case: a post counting 3 comments
   // with none cached gets the empty layout, not a loader.
   if (comments.size() == 1 && comments.get(iPosition).sName.equalsIgnoreCase("")) {
    iReturnType = 0;
   } else if (comments.get(iPosition).sName.equalsIgnoreCase("")) {      // load more comments
    iReturnType = -1;
   }

   return iReturnType;
  }

  @Override
  public long getItemId(int iPosition) {
   // Ids are positions, so they shift whenever comments are added or sorted.
   return iPosition;
  }

  @Override
  public int getItemCount() {
   return comments.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

   //////////////////// Elements
   public TextView tvName, tvDateTime, tvComments, tvLoadMore;
   public ImageView ivPicture, ivLoadMore;
   public ProgressBar pbLoading;

   public ViewHolder(View rootView) {
    super(rootView);

    tvName = rootView.findViewById(R.id.tvName);
    tvDateTime = rootView.findViewById(R.id.tvDateTime);
    tvComments = rootView.findViewById(R.id.tvComments);
    ivPicture = rootView.findViewById(R.id.ivPicture);
    pbLoading = rootView.findViewById(R.id.pbLoading);
    ivLoadMore = rootView.findViewById(R.id.ivLoadMore);
    tvLoadMore = rootView.findViewById(R.id.tvLoadMore);
   }
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int iPosition) {
   Comment objComment = comments.get(iPosition);

   ////////// No Comments available to show

   if (comments.size() == 1 && objComment.sName.equalsIgnoreCase("")) {
    ////////// Empty Message layout needs no data
   } else if (objComment.sName.equalsIgnoreCase("")) {      // Show Load More Comments
    ////////// Show Load More

    if (bLoadingComments) {
     // Shown when the row is rebound while LoadMoreCommentsTask runs; no click listener is
     // attached in this state.
     holder.tvLoadMore.setText("Loading comments");
     holder.ivLoadMore.setVisibility(View.GONE);
     holder.pbLoading.setVisibility(View.VISIBLE);
    } else {
     holder.tvLoadMore.setText("Load previous comments");
     holder.ivLoadMore.setVisibility(View.VISIBLE);
     holder.pbLoading.setVisibility(View.GONE);

     // The holder is stored as the tag so loadMoreCommentsListener can pass it to
     // LoadMoreCommentsTask.
     holder.tvLoadMore.setTag(holder);
     holder.ivLoadMore.setTag(holder);

     holder.tvLoadMore.setOnClickListener(loadMoreCommentsListener);
     holder.ivLoadMore.setOnClickListener(loadMoreCommentsListener);
    }
   } else {     // Show Comment

    ////////// Display Data
    holder.tvName.setText(objComment.sName);
    // Name, date and HTML-rendered text are bound only for real comments.
    holder.tvDateTime.setText(objComment.sDateTime);
    holder.tvComments.setText(Html.fromHtml(objComment.sComments));
   }
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   LayoutInflater inflater = LayoutInflater.from(parent.getContext());

   View objView = inflater.inflate(R.layout.home_posts_comments_item, parent, false);
   // The comment layout is inflated first and replaced for -1 with the loader layout or for 0 with
   // the empty layout.
   if (viewType == -1) {
    objView = inflater.inflate(R.layout.home_posts_comments_loader, parent, false);
   } else if (viewType == 0) {
    objView = inflater.inflate(R.layout.home_posts_comments_empty, parent, false);
   }

   return new ViewHolder(objView);

  }
 }
}
