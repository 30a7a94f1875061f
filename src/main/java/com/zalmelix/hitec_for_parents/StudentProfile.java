/*
 * Shows one student's profile from the Child passed in the fragment arguments under "Child".
 * onCreateView fills the collapsing header with the name, registration number and a Glide-loaded
 * picture. It colours the header by status, then parses the Child's personal and emergency JSON
 * strings into the detail fields. A button opens StudentHomework with the same Child. While the
 * header is expanded the toolbar title stays blank, and it becomes the name once the app bar is
 * fully collapsed.
 */
package com.zalmelix.hitec_for_parents;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.pkmmte.view.CircularImageView;

import org.json.JSONObject;

public class StudentProfile extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
	}
	
	@Override
	public View onCreateView(LayoutInflater objInflator, ViewGroup container, Bundle savedInstanceState)
	{
		View vRoot = objInflator.inflate(R.layout.student_profile, container, false) ;
		
		// Callers must set arguments holding a Child under "Child". Every later read assumes that
		// Child and its string fields are non-null.
		final Child child = (Child) getArguments().getSerializable("Child") ;
		
		// Find And Initialize The Toolbar Layout
		final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout) ;
		// Starts blank because the expanded header already shows the name; the offset listener
		// below swaps the name in only when collapsed.
		collapsingToolbar.setTitle(" ") ;
		
		// Find And Initialize The AppBarLayout
		final AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout) ;
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
		{
			// -1 means the range has not been read yet; it is cached on the first offset callback.
			public int iScrollRange	= -1 ;
			public boolean isCollapsed ;
			
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
			{
				if (iScrollRange == -1)
					iScrollRange = appBarLayout.getTotalScrollRange() ;
				
				// verticalOffset runs from 0 when expanded down to minus the total scroll range
				// when collapsed, so the sum is 0 only when fully collapsed. For example, with a
				// range of 300 that happens at an offset of -300. isCollapsed makes the reset to "
				// " happen once on leaving that state rather than on every offset change.
				if (iScrollRange + verticalOffset == 0)
				{
					collapsingToolbar.setTitle(child.sName) ;
					isCollapsed = true ;
				}
				else if (isCollapsed)
				{
					collapsingToolbar.setTitle(" ") ;
					isCollapsed = false ;
				}
			}
		}) ;
		
		// Find And Setup The Student Name, Registration No
		((TextView) collapsingToolbar.findViewById(R.id.tvStudentName)).setText(child.sName) ;
		((TextView) collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + child.sRegistrationNo) ;
		
		// Find And Setup The Student Picture
		GlideApp.with(getActivity())
			.load(child.sPicture)
			.signature(new ObjectKey(child.sPicture))
			.thumbnail(0.5f)
			.placeholder(child.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
			.dontAnimate()
			.into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)) ;
		
		// Status colouring runs before any JSON parsing, so the header is still coloured when
		// parsing fails. Every getString below throws if its key is missing, and the empty catch
		// then stops there. Fields after the failing one keep their layout text, and a bad
		// sPersonalInfo skips the whole emergency block.
		try
		{
			// Setup Registration No, Status, Class, Section and School
			((TextView) vRoot.findViewById(R.id.tvRegistrationNo)).setText(child.sRegistrationNo) ;
			((TextView) vRoot.findViewById(R.id.tvStatus)).setText(child.sStatus) ;
			((TextView) vRoot.findViewById(R.id.tvClassSection)).setText(child.sClass + " (" + child.sSection + ")") ;
			((TextView) vRoot.findViewById(R.id.tvSchool)).setText(child.sSchool) ;
			
			// The status is matched case-insensitively against the exact strings shown. Each
			// branch sets the same four things: the status text colour, the header background, the
			// picture border and the scrim.
			if (child.sStatus.equalsIgnoreCase("Withdrawan"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#1e2830")) ;
				collapsingToolbar.findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#1e2830")) ;
				((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830")) ;
				// The content scrim is what fills the collapsed toolbar, so setting it keeps the
				// collapsed bar in the same colour as the expanded header.
				collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830")) ;
			}
			else if (child.sStatus.equalsIgnoreCase("Graduated"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#00bb00")) ;
				collapsingToolbar.findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#00bb00")) ;
				((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00")) ;
				collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00")) ;
			}
			else if (child.sStatus.equalsIgnoreCase("Active (Defaulter)"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#bb0000")) ;
				collapsingToolbar.findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#bb0000")) ;
				((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000")) ;
				collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000")) ;
			}
			else
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#222222")) ;
				// Any other status, including an empty one, lands here. It is the only branch
				// where the status text colour differs from the header colour.
				collapsingToolbar.findViewById(R.id.llBackground).setBackgroundColor(Color.parseColor("#e96800")) ;
				((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800")) ;
				collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800")) ;
			}
			
			// Setup Personal Information
			JSONObject objJSON = new JSONObject(child.sPersonalInfo) ;
			
			((TextView) vRoot.findViewById(R.id.tvRegistrationDate)).setText(objJSON.getString("RegistrationDate")) ;
			((TextView) vRoot.findViewById(R.id.tvJoiningDate)).setText(objJSON.getString("JoiningDate")) ;
			((TextView) vRoot.findViewById(R.id.tvSession)).setText(objJSON.getString("Session")) ;
			
			((TextView) vRoot.findViewById(R.id.tvPhone)).setText(objJSON.getString("Phone")) ;
			((TextView) vRoot.findViewById(R.id.tvMobile)).setText(objJSON.getString("Mobile")) ;
			((TextView) vRoot.findViewById(R.id.tvEmail)).setText(objJSON.getString("Email")) ;
			((TextView) vRoot.findViewById(R.id.tvAddress)).setText(objJSON.getString("StreetAddress") +
				"\n" + objJSON.getString("TownCity") + " " + objJSON.getString("PostalCode")) ;
			
			((TextView) vRoot.findViewById(R.id.tvDateOfBirth)).setText(objJSON.getString("DateOfBirth")) ;
			((TextView) vRoot.findViewById(R.id.tvDisability)).setText(objJSON.getString("Disability")) ;
			((TextView) vRoot.findViewById(R.id.tvBloodGroup)).setText(objJSON.getString("BloodGroup")) ;
			((TextView) vRoot.findViewById(R.id.tvHand)).setText(objJSON.getString("Hand")) ;
			((TextView) vRoot.findViewById(R.id.tvReligion)).setText(objJSON.getString("Religion")) ;
			((TextView) vRoot.findViewById(R.id.tvNationality)).setText(objJSON.getString("Nationality")) ;
			
			// Setup Emergency Information
			objJSON = new JSONObject(child.sEmergencyInfo) ;
			
			((TextView) vRoot.findViewById(R.id.tvEmergencyName)).setText(objJSON.getString("ContactName")) ;
			((TextView) vRoot.findViewById(R.id.tvEmergencyRelation)).setText(objJSON.getString("Relation")) ;
			((TextView) vRoot.findViewById(R.id.tvEmergencyPhone)).setText(objJSON.getString("Phone")) ;
			((TextView) vRoot.findViewById(R.id.tvEmergencyMobile)).setText(objJSON.getString("Mobile")) ;
			((TextView) vRoot.findViewById(R.id.tvEmergencyAddress)).setText(objJSON.getString("StreetAddress") +
				"\n" + objJSON.getString("TownCity")) ;
		}
		catch (Exception ex) { }
		
        // Setup the "Homework" Floating Action Button
		FloatingActionButton fabHomework = vRoot.findViewById(R.id.fabHomework) ;
		// Reuses the final child captured above, so the homework screen gets the same student
		// without reading the arguments again.
		fabHomework.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks the drawer item at index 2 so the drawer matches the screen being opened.
				// This depends on the order of the activity's drawer menu.
				NavigationView nvDrawer = getActivity().findViewById(R.id.nvDrawer) ;
				nvDrawer.getMenu().getItem(2).setChecked(true) ;
				
				// Load the Homework Fragment
				Fragment objFragment = new StudentHomework() ;
				
				// Passes the Child under the same "Child" key this fragment reads its own argument
				// from.
				Bundle objBundle = new Bundle() ;
				objBundle.putSerializable("Child", child) ;
				
				objFragment.setArguments(objBundle) ;
				
				// Replaces whatever is in flScreen and tags the new fragment "Homework".
				// addToBackStack makes Back return to this profile.
				getFragmentManager().beginTransaction()
					.replace(R.id.flScreen, objFragment, "Homework")
					.addToBackStack(null)
					.commit() ;
			}
		}) ;
		
		return vRoot ;
	}
}
