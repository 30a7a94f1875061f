/*
 * Lists one day's periods for a student from the cached timetable file, using the "Day<iDay>"
 * array under "Timetable". PeriodsLoadTask reads the file off the main thread and adds each period
 * to PeriodsAdapter. If nothing was added, it inserts one empty Period with iPeriod 0, which the
 * adapter shows with an empty-state layout. Because each add inserts at index 0 and the layout is
 * reversed, the periods appear top to bottom in the file's order.
 */
package com.zalmelix.hitec_for_parents;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.pkmmte.view.CircularImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentTimetableDay extends Fragment
{
	public Context cActivity ;
	/**
	 * 1-based day number from the "Day" argument, used to choose the JSON array name.
	 */
	public int iDay = 0 ;
	public View vRoot ;
	public Child objChild ;
	public ArrayList<Period> alPeriods ;
	public RecyclerView rvPeriods ;
	public PeriodsAdapter objAdapter ;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
	}
	
	@Override
	public View onCreateView(LayoutInflater objInflator, ViewGroup container, Bundle savedInstanceState)
	{
        vRoot = objInflator.inflate(R.layout.student_timetable_day, container, false) ;
		objChild = (Child) getArguments().getSerializable("Child") ;
		iDay = getArguments().getInt("Day") ;
		cActivity = getContext() ;
		
        // Find And Initialize The RecyclerView
		rvPeriods = vRoot.findViewById(R.id.rvPeriods) ;
		
		// The adapter holds this same list, so the alPeriods checks in onCreateViewHolder and in
		// the load task see the adapter's data.
		alPeriods = new ArrayList<Period>() ;
		objAdapter = new PeriodsAdapter(alPeriods) ;
		
		rvPeriods.setHasFixedSize(false) ;
		rvPeriods.setAdapter(objAdapter) ;
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) ;
		layoutManager.setStackFromEnd(true) ;
		// With reverse layout, adapter position 0 is drawn at the bottom. Loading [p0, p1, p2] by
		// inserting each at 0 gives the list [p2, p1, p0], which shows p0 at the top.
		layoutManager.setReverseLayout(true) ;
		layoutManager.scrollToPosition(0) ;
		rvPeriods.setLayoutManager(layoutManager) ;
		
		// A new load is started on every view creation and re-reads the file each time.
		new PeriodsLoadTask().execute() ;
		
		return vRoot ;
	}
	
	public class PeriodsAdapter extends RecyclerView.Adapter<PeriodsAdapter.ViewHolder>
	{
		public List<Period> periods ;
		
		public PeriodsAdapter(List<Period> periods)
		{
			this.periods = periods ;
		}
		
		@Override
		public long getItemId(int iPosition)
		{
			return iPosition ;
		}

		/**
		 * Returning the position gives each row its own view type. onCreateViewHolder is therefore
		 * called per position, and the empty-layout choice is made from the list as it stands at
		 * that moment.
		 */
		@Override
		public int getItemViewType(int iPosition)
		{
			return iPosition ;
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvPeriodNo, tvTiming, tvSubject, tvTeacher ;
			public CircularImageView civPicture ;
			
			public ViewHolder(View vItem)
			{
				super(vItem) ;
				
				// Initialize The View Holder
				tvPeriodNo = vItem.findViewById(R.id.tvPeriodNo) ;
				tvTiming = vItem.findViewById(R.id.tvTiming) ;
				tvSubject = vItem.findViewById(R.id.tvSubject) ;
				tvTeacher = vItem.findViewById(R.id.tvTeacher) ;
				civPicture = vItem.findViewById(R.id.civPicture) ;
			}
		}
		
		@Override
		public PeriodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater objInflator = LayoutInflater.from(parent.getContext()) ;

			// Use The Empty Layout When Only The Placeholder Period Is Present
			View vItem = objInflator.inflate(R.layout.student_timetable_period, parent, false) ;
			
			// The empty layout may lack the period views, which leaves null holder fields.
			// onBindViewHolder returns before touching them for the placeholder, whose iPeriod is
			// 0.
			if ((alPeriods.size() == 1) && (alPeriods.get(0).iPeriod == 0))
				vItem = objInflator.inflate(R.layout.student_timetable_empty, parent, false) ;
			
			return new PeriodsAdapter.ViewHolder(vItem) ;
		}
		
		@Override
		public void onBindViewHolder(PeriodsAdapter.ViewHolder objViewHolder, int iPosition)
		{
			// Get The Data Model Based On Position
			final Period period = periods.get(iPosition) ;
			
			// The placeholder has nothing to bind, since its layout only shows the empty state.
			if (period.iPeriod == 0)
				return ;
			
			// Fill The Item Views With Data
			objViewHolder.tvPeriodNo.setText(String.valueOf(period.iPeriod)) ;
			objViewHolder.tvTiming.setText(period.sTiming) ;
			objViewHolder.tvSubject.setText(period.sSubject) ;
			objViewHolder.tvTeacher.setText(period.sTeacher) ;
			
            // Visibility is set in both branches so a rebound holder does not keep the state left
            // by an earlier bind.
            if (period.sPicture.equalsIgnoreCase(""))
                objViewHolder.civPicture.setVisibility(View.GONE) ;
            else
            {
                objViewHolder.civPicture.setVisibility(View.VISIBLE) ;
                // The signature ties the cached image to the picture string. thumbnail(0.3f) first
                // loads a 30%-size copy, and the placeholder is picked by the teacher's gender.
                GlideApp.with(getActivity())
                        .load(period.sPicture)
                        .signature(new ObjectKey(period.sPicture))
                        .thumbnail(0.3f)
                        .placeholder(period.sGender.equalsIgnoreCase("Male") ?
                            R.mipmap.male_teacher : R.mipmap.female_teacher)
                        .dontAnimate()
                        .into(objViewHolder.civPicture) ;
            }
		}
		
		@Override
		public int getItemCount()
		{
			return periods.size() ;
		}
		
		public void add(int p, Period object)
		{
			periods.add(p, object) ;
			notifyItemInserted(p) ;
		}
		
		/**
		 * Inserts at the front, not the end. Together with the reversed layout this keeps the
		 * loading order on screen.
		 */
		public void add(Period object)
		{
			periods.add(0, object) ;
			notifyItemInserted(0) ;
		}
		
		/**
		 * indexOf compares with equals, which Period does not override, so the very same object
		 * must be passed. If it is absent, the index is -1 and remove(-1) throws.
		 */
		public void remove(Period object)
		{
			int iPosition = periods.indexOf(object) ;
			periods.remove(iPosition) ;
			notifyItemRemoved(iPosition) ;
		}
		
		public void remove(int iPosition)
		{
			periods.remove(iPosition) ;
			notifyItemRemoved(iPosition) ;
		}
	}
	
	/**
	 * The no-argument constructor builds the empty-state marker: iPeriod 0 and empty strings.
	 */
	public class Period implements Serializable
	{
		public int iPeriod ;
		public String sTiming, sSubject, sTeacher, sGender, sPicture ;
        
		public Period()
		{
			this.iPeriod		= 0 ;
			this.sTiming		= "" ;
			this.sSubject		= "" ;
			this.sTeacher		= "" ;
			this.sGender		= "" ;
			this.sPicture		= "" ;
		}
		
		public Period(int iPeriod, String sTiming, String sSubject, String sTeacher,
                String sGender, String sPicture)
		{
			this.iPeriod		= iPeriod ;
			this.sTiming		= sTiming ;
			this.sSubject		= sSubject ;
			this.sTeacher		= sTeacher ;
			this.sGender		= sGender ;
			this.sPicture		= sPicture ;
		}
		
		public String getPeriod()
		{
			return sSubject ;
		}
	}
	
	public class PeriodsLoadTask extends AsyncTask<Void, Void, String>
	{
		@Override
		public String doInBackground(Void... args)
		{
			// Reads the same file name StudentTimetable writes, keyed by student id.
			return Common.readFile(cActivity, "timetable-" + objChild.iStudent + ".json") ;
		}
		
		@Override
		public void onPostExecute(String sResponse)
		{
			try
			{
				// A missing or empty file skips parsing and falls through to the placeholder
				// below.
				if ((sResponse != null) && (! sResponse.equalsIgnoreCase("")))
				{
					JSONObject objJSON = new JSONObject(sResponse) ;
					
					if (objJSON.has("Timetable"))
					{
						// getJSONArray throws when the "DayN" key is missing. The catch then
						// leaves the list as it is, and the placeholder is added if nothing was
						// loaded.
						JSONArray objArray = objJSON.getJSONObject("Timetable").getJSONArray("Day" + iDay) ;
						
				        for (int i = 0; i < objArray.length(); i++)
						{
							int iPeriod = objArray.getJSONObject(i).getInt("Id") ;
							String sTiming = objArray.getJSONObject(i).getString("Timing") ;
							String sSubject = objArray.getJSONObject(i).getString("Subject") ;
							String sTeacher = objArray.getJSONObject(i).getString("Teacher") ;
							String sGender = objArray.getJSONObject(i).getString("Gender") ;
							String sPicture = objArray.getJSONObject(i).getString("Picture") ;
							
							Period period = new Period(iPeriod, sTiming, sSubject, sTeacher, sGender, sPicture) ;
							
							// Clears a lone placeholder before the first real period is added. The
							// list starts empty in onCreateView, so this only matters if a
							// placeholder is already present.
							if ((objAdapter.getItemCount() == 1) && (alPeriods.get(0).iPeriod == 0))
								objAdapter.remove(0) ;
							
							objAdapter.add(period) ;
						}
					}
				}
			}
			catch (Exception ex) { }
			
			// For example, an empty "Day6" array never enters the loop, so the count stays 0 and
			// one placeholder is added. A failure on the third period keeps the first two, and no
			// placeholder is added.
			if (objAdapter.getItemCount() == 0)
				objAdapter.add(new Period()) ;
		}
	}
}
