/*
 * Shows a school's events in a list with Upcoming and Past tabs, reading a cached events.json and
 * refreshing it from the server. On load, LoadEventsTask parses the cached file into
 * alUpcomingEvents and alPastEvents, and setUpcomingEvents or setPastEvents copies the list for
 * the active tab, sType, into the adapter. If the cache is missing, FetchEventsTask posts the
 * account id to the server, writes an OK reply to the cache, and starts LoadEventsTask. If the
 * cache is older than App.CACHE_TIME, LoadEventsTask shows it first and then chains a
 * FetchEventsTask. Tapping an event row opens a full-screen popup with all of its fields.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeEvents extends Fragment {
  public RecyclerView rvEvents;
  public View vRoot;
  public Snackbar objSnackbar;
  public Context cActivity;
  /**
   * Guards against loading twice. onPause clears it, so the next visible hint reloads the page.
   */
  public boolean hasLoaded = false;
  /**
   * Either "Upcoming" or "Past". It picks which list is shown and the colors used by headers, date
   * badges and the detail popup.
   */
  public String sType = "Upcoming";

  /**
   * alEvents is the adapter's backing list. The other two hold the parsed tab data and are copied
   * into it on each tab switch or load.
   */
  public ArrayList<Event> alEvents, alUpcomingEvents, alPastEvents;
  public EventsAdapter objAdapter;

  /**
   * One list row. A real event has a non-empty sCategory; a row with an empty sCategory is drawn
   * as a section heading whose sTitle is the heading text.
   */
  public class Event implements Serializable {
    public int iEvent;
    public String sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate, sStartTime, sEndTime, sDay, sLocation, sDetails;
    
    public String getTitle() {
      return this.sTitle;
    }
    
    /**
     * Defaults to iEvent 0 with all fields empty. getItemViewType treats iEvent 0 as the "no
     * events" placeholder that the set methods add to an empty list.
     */
    public Event() {
      this.iEvent = 0;
      this.sTitle = "";
      this.sCategory = "";
      this.sSchool = "";
      this.sClass = "";
      this.sStartDate = "";
      this.sEndDate = "";
      this.sStartTime = "";
      this.sEndTime = "";
      this.sDay = "";
      this.sLocation = "";
      this.sDetails = "";
    };
    public Event(int iEvent,
                 String sTitle,
                 String sCategory,
                 String sSchool,
                 String sClass,
                 String sStartDate,
                 String sEndDate,
                 String sStartTime,
                 String sEndTime,
                 String sDay,
                 String sLocation,
                 String sDetails) {
      this.iEvent = iEvent;
      this.sTitle = sTitle;
      this.sCategory = sCategory;
      this.sSchool = sSchool;
      this.sClass = sClass;
      this.sStartDate = sStartDate;
      this.sEndDate = sEndDate;
      this.sStartTime = sStartTime;
      this.sEndTime = sEndTime;
      this.sDay = sDay;
      this.sLocation = sLocation;
      this.sDetails = sDetails;
    }
  }

  /**
   * Adapts alEvents to three row kinds chosen by getItemViewType: placeholder, heading and event.
   * Its add and remove calls notify the RecyclerView item by item.
   */
  public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    public List<Event> items;

    /**
     * Each holder listens for taps on its whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView tvTitle, tvCategory, tvDate, tvTime, tvLocation;
      public LinearLayout llTime, llLocation, llBackground;

      public ViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvCategory = view.findViewById(R.id.tvCategory);
        tvDate = view.findViewById(R.id.tvDate);
        tvTime = view.findViewById(R.id.tvTime);
        tvLocation = view.findViewById(R.id.tvLocation);
        llTime = view.findViewById(R.id.llTime);
        llLocation = view.findViewById(R.id.llLocation);
        llBackground = view.findViewById(R.id.llBackground);
        view.setOnClickListener(this);
      }
      
      @Override
      public void onClick(View view) {
        // A holder whose row is being removed or not yet laid out has no position, so the tap is
        // ignored.
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        
        Event event = items.get(position);

        // Heading rows have an empty category, so only real events open the popup.
        if (!event.sCategory.equalsIgnoreCase("")) showEventDetails(view, event);
      }
    }

    public EventsAdapter(List<Event> items) {
      this.items = items;
    }

    /**
     * Every row is first inflated as an event item. The placeholder type 0 and the heading type -1
     * then replace it with their own layouts, so all three share one ViewHolder class.
     */
    @Override
    public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      View view = inflater.inflate(R.layout.home_events_item, parent, false);
      
      if (viewType == 0) {
        view = inflater.inflate(R.layout.home_events_empty, parent, false);
      } else if (viewType == -1) {
        view = inflater.inflate(R.layout.home_events_heading, parent, false);
      }
      
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventsAdapter.ViewHolder holder, int position) {
      Event event = items.get(position);

      if (event == null) return;
      // A list holding only the placeholder binds nothing. For example, an empty Past tab has
      // items = [new Event()], so the bind returns here and the empty layout is left as inflated.
      if ((items.size() == 1) && (event.iEvent == 0)) return;
      if (holder == null) return;

      // Any exception while binding is swallowed, leaving the row as it was before the failing
      // call.
      try {
        holder.tvTitle.setText(event.sTitle);

        // Headings get white text by default. "This Week" and "Next Week" get fixed backgrounds,
        // and any other heading is grey on light grey under Upcoming and white on blue under Past.
        if (event.sCategory.equalsIgnoreCase("")) {
          holder.tvTitle.setTextColor(Color.parseColor("#ffffff"));

          if (event.sTitle.equalsIgnoreCase("This Week")) {
            holder.llBackground.setBackgroundColor(Color.parseColor("#ad1457"));
          } else if (event.sTitle.equalsIgnoreCase("Next Week")) {
            holder.llBackground.setBackgroundColor(Color.parseColor("#7cb342"));
          } else {
            if (sType.equalsIgnoreCase("Upcoming")) {
              holder.tvTitle.setTextColor(Color.parseColor("#444444"));
              holder.llBackground.setBackgroundColor(Color.parseColor("#cfd8dc"));
            } else {
              holder.tvTitle.setTextColor(Color.parseColor("#ffffff"));
              holder.llBackground.setBackgroundColor(Color.parseColor("#005f93"));
            }
          }
        }

        // Headings stop here. Only event rows fill in the date, category, time and location.
        if (event.sCategory.equalsIgnoreCase("")) return;

        holder.tvDate.setText(event.sDay);
        holder.tvCategory.setText(event.sCategory);
        // Time is shown as a range, such as "09:00 - 10:30", even when sEndTime is empty.
        holder.tvTime.setText(event.sStartTime + " - " + event.sEndTime);
        holder.tvLocation.setText(event.sLocation);

        // Hidden first, so a recycled holder does not keep rows of the event it showed before.
        holder.llTime.setVisibility(View.GONE);
        holder.llLocation.setVisibility(View.GONE);
        // Time and location rows are shown only under Upcoming and only when they have text. The
        // date badge drawable also follows the tab.
        if (sType.equalsIgnoreCase("Upcoming")) {
          if (!event.sStartTime.equalsIgnoreCase("")) holder.llTime.setVisibility(View.VISIBLE);
          if (!event.sLocation.equalsIgnoreCase("")) holder.llLocation.setVisibility(View.VISIBLE);
          holder.tvDate.setBackground(getResources().getDrawable(R.drawable.events_item_date));
        } else {
          holder.tvDate.setBackground(getResources().getDrawable(R.drawable.events_past_date));
        }
      } catch (Exception e) {}
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * The order of the checks matters: an iEvent of 0 wins even if sCategory is empty, so the
     * placeholder never becomes a heading.
     */
    @Override
    public int getItemViewType(int position) {
      Event event = items.get(position);
      
      if (event.iEvent == 0) return 0;

      if (event.sCategory.equalsIgnoreCase("")) return -1;

      return 1;
    }

    /**
     * The insert is reported at that one position, so the RecyclerView animates a single row.
     */
    public void add(int position, Event event) {
      items.add(position, event);
      notifyItemInserted(position);
    }

    /**
     * Prepends. Adding A, B and C in that order leaves items as [C, B, A].
     */
    public void add(Event event) {
      add(0 , event);
    }

    /**
     * Each removal shifts later rows down by one. The set methods depend on this when they remove
     * index 0 repeatedly.
     */
    public void remove(int position) {
      items.remove(position);
      notifyItemRemoved(position);
    }

    public void remove(Event event) {
      int position = items.indexOf(event);
      remove(position);
    }

    /**
     * Compares only iEvent, not the other fields, and scans the whole list on each call.
     */
    public boolean exists(Event event) {
      boolean exists = false;

      for(int i = 0; i < items.size(); i++) {
        Event item = items.get(i);

        if (item.iEvent == event.iEvent) {
          exists = true;
          break;
        }
      }

      return exists;
    }
  }

  public HomeEvents() {
    // When sBlog is not "Y", onCreateView starts the load itself. Marking it loaded here
    // keeps the first setUserVisibleHint from loading again.
    if(!App.sBlog.equalsIgnoreCase("Y")) hasLoaded = true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Builds the list and its layout manager, starts the first load when sBlog is not "Y", and wires
   * the two tab buttons.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    vRoot = inflater.inflate(R.layout.home_events, container, false);
    rvEvents = vRoot.findViewById(R.id.rvEvents);
    // The snackbar is created once and reused by both tasks, which reset its text, duration and
    // colors before each use.
    objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
    cActivity = this.getContext();

    alEvents = new ArrayList<Event>();
    alUpcomingEvents = new ArrayList<Event>();
    alPastEvents = new ArrayList<Event>();

    // The adapter keeps a reference to alEvents itself, so the set methods change what is shown by
    // going through the adapter.
    objAdapter = new EventsAdapter(alEvents);
    rvEvents.setHasFixedSize(false);
    rvEvents.setAdapter(objAdapter);

    LinearLayoutManager objLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    // With reverse layout, position 0 is drawn at the bottom. Items prepended A, B, C become [C,
    // B, A] and appear top to bottom as A, B, C, which is the order they were read in.
    objLayoutManager.setReverseLayout(true);
    objLayoutManager.setStackFromEnd(true);
    rvEvents.setLayoutManager(objLayoutManager);

    // A modified time above 0 means the cache exists. The cache is shown at once and refreshed
    // only when it is stale. With no cache, the fetch runs with the progress box, because there is
    // nothing to show yet.
    if(!App.sBlog.equalsIgnoreCase("Y")) {
      long lModifiedTime = Common.getModifiedTime(cActivity, "events.json");

      if(lModifiedTime > 0) {
        boolean refresh = true;

        // For example, if the file was written at time t and CACHE_TIME were 60000, a load at
        // t+30000 gives refresh false and a load at t+90000 gives true.
        if(System.currentTimeMillis() <= (lModifiedTime + App.CACHE_TIME)) refresh = false;

        new LoadEventsTask(refresh).execute();
      } else {
        new FetchEventsTask(false).execute();
      }
    }

    final TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
    final TextView tvPast = vRoot.findViewById(R.id.tvPast);

    tvUpcoming.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
        TextView tvPast = vRoot.findViewById(R.id.tvPast);

        // The content description "selected" marks the active tab, so tapping the tab already
        // shown does nothing.
        if(!tvUpcoming.getContentDescription().toString().equalsIgnoreCase("selected")) {
          sType = "Upcoming";
          tvPast.setContentDescription("");
          tvPast.setBackgroundColor(Color.parseColor("#97a0a7"));
          tvUpcoming.setContentDescription("selected");
          tvUpcoming.setBackgroundColor(Color.parseColor("#18ae84"));

          setUpcomingEvents();
        }
      }
    });

    tvPast.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
        TextView tvPast = vRoot.findViewById(R.id.tvPast);

        if(!tvPast.getContentDescription().toString().equalsIgnoreCase("selected")) {
          sType = "Past";
          tvUpcoming.setContentDescription("");
          tvUpcoming.setBackgroundColor(Color.parseColor("#97a0a7"));
          tvPast.setContentDescription("selected");
          tvPast.setBackgroundColor(Color.parseColor("#18ae84"));

          setPastEvents();
        }
      }
    });

    // The pager may have made this page visible before its view existed; load it now.
    if (getUserVisibleHint()) setUserVisibleHint(true);

    return vRoot;
  }

  /**
   * Dismisses any snackbar left showing and clears hasLoaded, so returning to this page runs the
   * load again through setUserVisibleHint.
   */
  @Override
  public void onPause() {
    super.onPause();

    if (objSnackbar != null) objSnackbar.dismiss();

    hasLoaded = false;
  }

  /**
   * Rebuilds the adapter from alPastEvents. Both tab buttons are disabled for one second while it
   * runs.
   */
  public void setPastEvents() {
    TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
    tvUpcoming.setEnabled(false);

    TextView tvPast = vRoot.findViewById(R.id.tvPast);
    tvPast.setEnabled(false);

    // Clear existing events
    int itemCount = objAdapter.getItemCount();

    // Removes index 0 as many times as there were rows. The count is taken before the loop because
    // getItemCount shrinks with each removal.
    for(int i = 0; i < itemCount; i++ ) objAdapter.remove(0);

    for(int i = 0; i < alPastEvents.size(); i++) {
      // Events with an iEvent already present are skipped, so each id shows only once.
      if(!objAdapter.exists(alPastEvents.get(i))) objAdapter.add(alPastEvents.get(i));
    }

    // An empty result gets the iEvent 0 placeholder, so the list shows the empty layout and not a
    // blank area.
    if(objAdapter.getItemCount() == 0) objAdapter.add(new Event());
    
    // Under reverse layout the last position is drawn at the top, so this shows the first event
    // read from the list.
    rvEvents.scrollToPosition(objAdapter.getItemCount() - 1);
    
    // The Handler is created on the calling thread, which is the UI thread for clicks and
    // onPostExecute, so the buttons are re-enabled there after 1000 ms.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
        tvUpcoming.setEnabled(true);

        TextView tvPast = vRoot.findViewById(R.id.tvPast);
        tvPast.setEnabled(true);
      }
    }, 1000);
  }

  /**
   * Same steps as setPastEvents, but with alUpcomingEvents.
   */
  public void setUpcomingEvents() {
    TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
    tvUpcoming.setEnabled(false);

    TextView tvPast = vRoot.findViewById(R.id.tvPast);
    tvPast.setEnabled(false);

    // Clear existing events
    int itemCount = objAdapter.getItemCount();

    for(int i = 0; i < itemCount; i++ ) objAdapter.remove(0);

    for(int i = 0; i < alUpcomingEvents.size(); i++) {
      if(!objAdapter.exists(alUpcomingEvents.get(i))) objAdapter.add(alUpcomingEvents.get(i));
    }

    if(objAdapter.getItemCount() == 0) objAdapter.add(new Event());
    
    rvEvents.scrollToPosition(objAdapter.getItemCount() - 1);
    
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
        tvUpcoming.setEnabled(true);

        TextView tvPast = vRoot.findViewById(R.id.tvPast);
        tvPast.setEnabled(true);
      }
    }, 1000);
  }

  /**
   * Runs the same cache check as onCreateView, but only after the view exists and only once until
   * onPause clears hasLoaded.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if(isVisibleToUser && !hasLoaded && vRoot != null) {
      hasLoaded = true;

      long lModifiedTime = Common.getModifiedTime(cActivity, "events.json");

      if(lModifiedTime > 0) {
        boolean refresh = true;

        if(System.currentTimeMillis() <= (lModifiedTime + App.CACHE_TIME)) refresh = false;

        new LoadEventsTask(refresh).execute();
      } else {
        new FetchEventsTask(false).execute();
      }
    }
  }

  /**
   * Fills a detail layout from the event and shows it in a full-screen popup anchored to the
   * bottom of the tapped row's window.
   */
  public void showEventDetails(View v, Event event) {
    LayoutInflater objLayoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
    View vEvent = objLayoutInflater.inflate(R.layout.home_events_detail, null, false);

    TextView tvTitle = vEvent.findViewById(R.id.tvTitle);
    TextView tvCategory = vEvent.findViewById(R.id.tvCategory);
    TextView tvDate = vEvent.findViewById(R.id.tvDate);
    TextView tvTime = vEvent.findViewById(R.id.tvTime);
    TextView tvLocation = vEvent.findViewById(R.id.tvLocation);
    TextView tvSchool = vEvent.findViewById(R.id.tvSchool);
    TextView tvClass = vEvent.findViewById(R.id.tvClass);
    TextView tvDates = vEvent.findViewById(R.id.tvDates);
    TextView tvDetails = vEvent.findViewById(R.id.tvDetails);
                
    LinearLayout llTime = vEvent.findViewById(R.id.llTime);
    LinearLayout llLocation = vEvent.findViewById(R.id.llLocation);
    LinearLayout llDates = vEvent.findViewById(R.id.llDates);

    tvTitle.setText(event.sTitle);
    tvCategory.setText(event.sCategory);
    tvDate.setText(event.sDay);
    tvTime.setText(event.sStartTime + " - " + event.sEndTime);
    tvLocation.setText(event.sLocation);
    tvSchool.setText(event.sSchool);
    tvClass.setText(event.sClass);
    tvDates.setText(event.sStartDate + "  /  " + event.sEndDate);
    tvDetails.setText(event.sDetails);

    if(!event.sStartTime.equalsIgnoreCase("")) llTime.setVisibility(View.VISIBLE);
    if(!event.sLocation.equalsIgnoreCase("")) llLocation.setVisibility(View.VISIBLE);
    // The date range row appears only for events that span days. For example, a start date equal
    // to the end date keeps it in its inflated state.
    if(!event.sStartDate.equalsIgnoreCase(event.sEndDate)) llDates.setVisibility(View.VISIBLE);
    if(sType.equalsIgnoreCase("Upcoming")) {
      tvDate.setBackground(getResources().getDrawable(R.drawable.events_item_date));
    } else {
      tvDate.setBackground(getResources().getDrawable(R.drawable.events_past_date));
    }

    // The last argument makes the popup focusable, so it receives key events and taps outside it.
    final PopupWindow popup = new PopupWindow(vEvent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
    popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setFocusable(true);
    popup.setTouchable(true);
    popup.setOutsideTouchable(true);
    popup.setAnimationStyle(R.style.SlideAnimation);
    popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    // The content view must be focusable in touch mode to get the key events that the listener
    // below uses to close the popup on Back.
    popup.getContentView().setFocusableInTouchMode(true);
    popup.getContentView().setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
          popup.dismiss();
          return true;
        }

        return false;
      }
    });
  }

  /**
   * Reads the cached events.json off the UI thread, then parses it and rebuilds the visible tab on
   * the UI thread. When refresh is true, it then starts a server fetch.
   */
  public class LoadEventsTask extends AsyncTask<Void, Void, String> {
    public boolean refresh;

    /**
     * The snackbar is reset here, on the thread that creates the task, because the error paths
     * change its text and duration and recolor it red.
     */
    public LoadEventsTask(boolean refresh) {
      this.refresh = refresh;

      objSnackbar.setText("Refreshing ...");
      objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
      objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
      TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
      tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Runs on a worker thread. It only reads the file; all parsing happens in onPostExecute.
     */
    @Override
    public String doInBackground(Void... params) {
      return Common.readFile(cActivity, "events.json");
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      objSnackbar.show();
    }

    /**
     * A null or empty read skips parsing but still rebuilds the tab from the lists already held,
     * so an empty cache shows the placeholder.
     */
    @Override
    public void onPostExecute(String result) {
      try {
        if (result != null && !result.equalsIgnoreCase("")) {
          JSONObject objResponse = new JSONObject(result);
          JSONArray jsaUpcoming = objResponse.getJSONArray("UpcomingEvents");
          JSONArray jsaPast = objResponse.getJSONArray("PastEvents");

          // Each read replaces the lists, so events deleted or edited on the server do not linger.
          alUpcomingEvents.clear();
          alPastEvents.clear();

          for(int i = 0; i < jsaUpcoming.length(); i++) {
            // Id is read as a string and converted. A non-numeric value throws and goes to the red
            // error snackbar.
            int iEvent = Integer.valueOf(jsaUpcoming.getJSONObject(i).getString("Id"));
            String sCategory = jsaUpcoming.getJSONObject(i).getString("Category");
            String sTitle = jsaUpcoming.getJSONObject(i).getString("Title");
            String sLocation = jsaUpcoming.getJSONObject(i).getString("Venue");
            String sDetails = jsaUpcoming.getJSONObject(i).getString("Details");
            String sStartTime = jsaUpcoming.getJSONObject(i).getString("StartTime");
            String sEndTime = jsaUpcoming.getJSONObject(i).getString("EndTime");
            String sStartDate = jsaUpcoming.getJSONObject(i).getString("StartDate");
            String sEndDate = jsaUpcoming.getJSONObject(i).getString("EndDate");
            String sDay = jsaUpcoming.getJSONObject(i).getString("Day");
            String sSchool = jsaUpcoming.getJSONObject(i).getString("School");
            String sClass = jsaUpcoming.getJSONObject(i).getString("Class");

            Event event = new Event(iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate,
                                    sStartTime, sEndTime, sDay, sLocation, sDetails);

            // Parsed events are appended to the lists kept on the fragment. Duplicate ids within
            // one reply are dropped later in setUpcomingEvents and setPastEvents.
            alUpcomingEvents.add(event);
          }

          // Past events are parsed the same way as the upcoming ones. Because both lists were
          // cleared first, a failure partway through leaves only the entries read before it.
          for(int i = 0; i < jsaPast.length(); i++) {
            int iEvent = Integer.valueOf(jsaPast.getJSONObject(i).getString("Id"));
            String sCategory = jsaPast.getJSONObject(i).getString("Category");
            String sTitle = jsaPast.getJSONObject(i).getString("Title");
            String sLocation = jsaPast.getJSONObject(i).getString("Venue");
            String sDetails = jsaPast.getJSONObject(i).getString("Details");
            String sStartTime = jsaPast.getJSONObject(i).getString("StartTime");
            String sEndTime = jsaPast.getJSONObject(i).getString("EndTime");
            String sStartDate = jsaPast.getJSONObject(i).getString("StartDate");
            String sEndDate = jsaPast.getJSONObject(i).getString("EndDate");
            String sDay = jsaPast.getJSONObject(i).getString("Day");
            String sSchool = jsaPast.getJSONObject(i).getString("School");
            String sClass = jsaPast.getJSONObject(i).getString("Class");

            Event event = new Event(iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate,
                                    sStartTime, sEndTime, sDay, sLocation, sDetails);

            alPastEvents.add(event);
          }
        }

        // The list is rebuilt only for the active tab. The other tab is rebuilt from its list when
        // the user switches to it.
        if (sType.equalsIgnoreCase("Upcoming")) {
          setUpcomingEvents();
        } else if (sType.equalsIgnoreCase("Past")) {
          setPastEvents();
        }

        objSnackbar.dismiss();
      } catch (Exception e) {
          // A parse failure replaces the "Refreshing" message with a red error for a short time.
          objSnackbar.setText("An ERROR occurred, please re-login in the app");
          objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
          objSnackbar.setDuration(Snackbar.LENGTH_LONG);
          objSnackbar.show();
      }
      
      // The refresh runs even after a parse error. It fetches with the snackbar, and its own
      // reload passes false, so the chain stops there.
      if(refresh) new FetchEventsTask(true).execute();
    }
  }

  /**
   * Posts the account id to the events endpoint. On an OK status it stores the whole reply as
   * events.json and reloads from that file.
   */
  public class FetchEventsTask extends AsyncTask<Void, Void, String> {
    public ProgressBox progressBox;
    public boolean useSnackbar;

    public FetchEventsTask(boolean useSnackbar) {
      // The progress box is created here but shown only when useSnackbar is false, which is the
      // first load with no cache.
      progressBox = ProgressBox.setup(cActivity);
      this.useSnackbar = useSnackbar;

      objSnackbar.setText("Refreshing ...");
      objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
      objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
      TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
      tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public String doInBackground(Void... params) {
      ContentValues objPost = new ContentValues();
      // The server needs only the account id; the reply holds both event lists.
      objPost.put("AccountId", App.sAccountId);

      return API.POST("events.php", objPost);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      if(useSnackbar) {
        objSnackbar.show();
      } else {
        progressBox.show();
      }
    }

    /**
     * Every outcome except a successful write leaves a red snackbar. The progress box, if used, is
     * closed last on every path.
     */
    @Override
    public void onPostExecute(String sReturn) {
      try {
        JSONObject objResponse = new JSONObject(sReturn);

        // The reply must have Status "OK". Any other status shows the server's Message for a short
        // time instead.
        if (objResponse.getString("Status").equalsIgnoreCase("OK")) {
          // The raw reply is cached as it is, and LoadEventsTask later reads its UpcomingEvents
          // and PastEvents arrays.
          boolean success = Common.writeFile(cActivity, "events.json", sReturn);

          // If the write fails, the list is not reloaded and the error is shown.
          if(success) new LoadEventsTask(false).execute();
          else {
            objSnackbar.setText("An ERROR occurred, please re-try");
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            objSnackbar.show();
          }
        } else {
          objSnackbar.setText(objResponse.getString("Message"));
          objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
          objSnackbar.setDuration(Snackbar.LENGTH_LONG);
          objSnackbar.show();
      }
      } catch(Exception e) {
        // A null reply, invalid JSON or a missing Status or Message field ends here. The duration
        // set in the constructor is kept.
        objSnackbar.setText("An ERROR occurred, please re-try");
        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        objSnackbar.show();
      }

      // Only the non-snackbar path showed the progress box, so only that path closes it.
      if(!useSnackbar) {
        if(progressBox.isShowing()) progressBox.dismiss();
      }
    }
  }
}
