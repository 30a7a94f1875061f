/*
 * Shows a student's timetable as six day tabs, each a StudentTimetableDay reading the per-student
 * cache file "timetable-<iStudent>.json". onCreateView checks the file's modified time. If there
 * is no file, or it is older than App.CACHE_TIME, TimetableFetchTask posts to timetable.php and
 * writes an OK response to that file. Tabs are built at once when a cache exists, otherwise after
 * the first successful fetch. A refresh over existing data shows a snackbar, and a first load
 * shows a progress box. The header mirrors the profile screen: picture, name and status colours.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentTimetable extends Fragment
{
	/**
	 * The fields are shared with the inner adapter and task. objTask stays null unless
	 * onCreateView started a fetch.
	 */
	public Context cActivity ;
	public View vRoot ;
	public Snackbar objSnackbar ;
	public Child objChild ;
	public ViewPager viewPager ;
	public TabLayout tabLayout ;
	public TimetablePagerAdapter objAdapter ;
	public TimetableFetchTask objTask ;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
	}
	
	@Override
	public View onCreateView(LayoutInflater objInflator, ViewGroup container, Bundle savedInstanceState)
	{
		vRoot = objInflator.inflate(R.layout.student_timetable, container, false) ;
		objChild = (Child) getArguments().getSerializable("Child") ;
        // A single snackbar is made per view and reused for "Refreshing ..." and for the error
        // messages. container must be non-null for Snackbar.make.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE) ;
        cActivity = getContext() ;
        
        // Find and initialize the CollapsingToolbarLayout
		final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout) ;
		ctLayout.setTitle(" ") ;
		
        // Find and initialize the AppBarLayout
		final AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout) ;
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
		{
			public boolean isCollapsed ;
			public int iScrollRange = -1 ;
			
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
			{
				if (iScrollRange == -1)
					iScrollRange = appBarLayout.getTotalScrollRange() ;
				
				// The name shows as soon as the bar has moved at least one pixel up, not only when
				// fully collapsed. It goes back to " " only when the offset returns to 0.
				if (verticalOffset <= -1)
				{
					ctLayout.setTitle(objChild.sName) ;
					isCollapsed = true ;
				}
				else if (isCollapsed)
				{
					ctLayout.setTitle(" ") ;
					isCollapsed = false ;
				}
			}
		}) ;
		
        // Setup the Student Name
		((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName) ;
		((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo) ;
		((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")") ;
		
        // Setup the Student Picture
		GlideApp.with(getActivity())
			.load(objChild.sPicture)
			.signature(new ObjectKey(objChild.sPicture))
			.thumbnail(0.5f)
			.placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
			.dontAnimate()
			.into((CircularImageView) ctLayout.findViewById(R.id.civPicture)) ;
		
		// Set the Status Color
		if (objChild.sStatus.equalsIgnoreCase("Withdrawan"))
		{
			ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830")) ;
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830")) ;
			ctLayout.setContentScrimColor(Color.parseColor("#1e2830")) ;
		}
		else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
		{
			ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00")) ;
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00")) ;
			ctLayout.setContentScrimColor(Color.parseColor("#00bb00")) ;
		}
		else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
		{
			ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000")) ;
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000")) ;
			ctLayout.setContentScrimColor(Color.parseColor("#bb0000")) ;
		}
		else
		{
			ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800")) ;
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800")) ;
			ctLayout.setContentScrimColor(Color.parseColor("#e96800")) ;
		}
		
        // Find And Initialize The ViewPager
		viewPager = vRoot.findViewById(R.id.viewPager) ;
		
		objAdapter = new TimetablePagerAdapter(getChildFragmentManager()) ;
		
		// A result of 0 is taken to mean there is no cache file. For example, a file written at
		// time t is still fresh at t + CACHE_TIME, and a fetch starts from one millisecond after
		// that.
		long lUpdatedOn = Common.getModifiedTime(cActivity, "timetable-" + objChild.iStudent + ".json") ;
		if ((lUpdatedOn == 0) || ((System.currentTimeMillis() - lUpdatedOn) > App.CACHE_TIME))
		{
			// true means cached tabs can already be shown, so the refresh runs under the
			// non-blocking snackbar. false means nothing can be shown yet, so the progress box is
			// used.
			objTask = new TimetableFetchTask(lUpdatedOn != 0) ;
			objTask.execute() ;
		}
		
		// Builds the tabs from the cache straight away. When a refresh also runs, onPostExecute
		// sees the pages already exist and does not add them again.
		if (lUpdatedOn > 0)
			setupTimetableTabs() ;
		
		return vRoot ;
	}
	
	@Override
	public void onPause()
	{
		super.onPause() ;

        // Hides the indefinite "Refreshing ..." snackbar when the screen leaves the foreground. A
        // task that finishes later can still show it again.
        if (objSnackbar != null)
            objSnackbar.dismiss() ;
	}
	
	/**
	 * A fetch still running when the view goes would build the tabs on a gone view, so it is
	 * cancelled with its progress box; the next onCreateView fetches again.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView() ;

		if (objTask != null)
		{
			objTask.cancel(true) ;
			if (objTask.progressDialog.isShowing())
				objTask.progressDialog.dismiss() ;
		}
	}
	
	/**
	 * Must run once per adapter, because addPage appends: a second call would give twelve tabs.
	 * Callers guard this with the cache check or getCount() == 0.
	 */
	public void setupTimetableTabs()
	{
        // Setup the Days Tabs
		objAdapter.addPage(new StudentTimetableDay(), "MON") ;
		// Page order fixes the day number, because getItem passes position + 1 as "Day". TUE at
		// position 1 reads the "Day2" array.
		objAdapter.addPage(new StudentTimetableDay(), "TUE") ;
		objAdapter.addPage(new StudentTimetableDay(), "WED") ;
		objAdapter.addPage(new StudentTimetableDay(), "THU") ;
		objAdapter.addPage(new StudentTimetableDay(), "FRI") ;
		objAdapter.addPage(new StudentTimetableDay(), "SAT") ;
		
		// Display the Days Tabs
		objAdapter.notifyDataSetChanged() ;
		viewPager.setAdapter(objAdapter) ;
		// A limit equal to the page count, here 6, keeps every day page alive. Each day then loads
		// its cached periods once instead of on every swipe.
		viewPager.setOffscreenPageLimit(objAdapter.getCount()) ;
		tabLayout = vRoot.findViewById(R.id.tabLayout) ;
		// Creates one tab per page, titled from getPageTitle.
		tabLayout.setupWithViewPager(viewPager) ;
		viewPager.setCurrentItem(0) ;
	}
	
	/**
	 * fragments and pageTitles are parallel lists and must always be added to together, as addPage
	 * does.
	 */
	public class TimetablePagerAdapter extends FragmentPagerAdapter
	{
		public final List<Fragment> fragments = new ArrayList<>() ;
		public final List<String> pageTitles = new ArrayList<>() ;
		
		public TimetablePagerAdapter(FragmentManager manager)
		{
			super(manager) ;
		}
		
		public void addPage(Fragment fragment, String title)
		{
			fragments.add(fragment) ;
			pageTitles.add(title) ;
		}
		
		@Override
		public int getCount()
		{
			return fragments.size() ;
		}
		
		/**
		 * Arguments are set on the stored fragment at the moment the pager asks for it. The "Day"
		 * argument is 1-based, so position 0 is Day 1.
		 */
		@Override
		public Fragment getItem(int i)
		{
			// Get the Fragment and Add the Child Object to the Fragment
			Fragment objFragment = fragments.get(i) ;
			
			Bundle objBundle = new Bundle() ;
			objBundle.putSerializable("Child", objChild) ;
			objBundle.putInt("Day", (i + 1)) ;
			
			objFragment.setArguments(objBundle) ;
			return objFragment ;
		}
		
		@Override
		public CharSequence getPageTitle(int i)
		{
			return pageTitles.get(i) ;
		}
	}
	
	public class TimetableFetchTask extends AsyncTask<Void, Void, String>
	{
		public boolean showSnackbar ;
		/**
		 * Built with cActivity when the task is constructed, so a task must only be created after
		 * onCreateView has set cActivity.
		 */
		public ProgressBox progressDialog = ProgressBox.setup(cActivity) ;
		
		public TimetableFetchTask(boolean showSnackbar)
		{
			this.showSnackbar = showSnackbar ;

            // Resets the snackbar's colours on every new task, since the error paths recolour it.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942")) ;
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff")) ;
		}
		
		/**
		 * Runs off the main thread and only builds the request. The account and student ids are
		 * the whole request body.
		 */
		@Override
		public String doInBackground(Void... args)
		{
			ContentValues objParameters = new ContentValues() ;
			objParameters.put("AccountId", App.sAccountId) ;
			objParameters.put("Student", objChild.iStudent) ;
			
			return API.POST("timetable.php", objParameters) ;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute() ;
			
			if (showSnackbar)
				objSnackbar.show() ;
			else
				progressDialog.show() ;
		}
		
		/**
		 * A null or non-JSON response makes the JSONObject constructor throw, which goes to the
		 * catch and shows the error.
		 */
		@Override
		public void onPostExecute(String sResponse)
		{
			try
			{
				JSONObject objJSON = new JSONObject(sResponse) ;
				
				if (objJSON.getString("Status").equalsIgnoreCase("OK"))
				{
					// Only a response with Status OK replaces the cache, so a failed fetch keeps
					// the previous timetable; a failed write shows the error below.
					if (! Common.writeFile(cActivity, "timetable-" + objChild.iStudent + ".json", sResponse))
						throw new Exception("The cache file was not written") ;
					
					// Only true when no cache existed at onCreateView, as on a first launch.
					// Otherwise the tabs were already built from the older file.
					if (objAdapter.getCount() == 0)
						setupTimetableTabs() ;
	
					objSnackbar.dismiss() ;
				}
				else
				{
					// A non-OK status also changes the duration to LENGTH_LONG so the error clears
					// itself. The catch branch below keeps whatever duration the snackbar already
					// has.
					objSnackbar.setText("An ERROR occurred, please re-try") ;
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000")) ;
					objSnackbar.setDuration(Snackbar.LENGTH_LONG) ;
					objSnackbar.show() ;
				}
			}
			catch (Exception ex)
			{
				objSnackbar.setText("An ERROR occurred, please re-try") ;
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000")) ;
				objSnackbar.show() ;
			}
			
			// The progress box was shown only when showSnackbar was false, so only that case has
			// one to close.
			if ((! showSnackbar) && (progressDialog.isShowing()))
				progressDialog.dismiss() ;
		}
	}
}
