/*
 * Hosts one child's screens in a navigation-drawer activity. It reads the Child passed in the
 * launching Intent, fills the drawer header with the child's name, registration number, class and
 * picture, and shows one section fragment at a time in R.id.flScreen. Each section is tagged with
 * its name: getCurrentFragment finds the visible one by tag, onNavigationItemSelected uses that to
 * skip reopening the current section, and onBackPressed uses it after popping the back stack to
 * re-check the matching drawer item. While the activity is resumed, a broadcast receiver listens
 * for finished DownloadManager downloads whose ids are listed under "Downloads" in the "AppInfo"
 * preferences, announces them and hands non-image files to Common.openApp.
 */
package com.zalmelix.hitec_for_parents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.navigation.NavigationView;
import com.pkmmte.view.CircularImageView;

import org.json.JSONArray;

/**
 * Drawer menu positions are hard-coded as 0 Profile, 1 Parents, 2 Homework, 3 Timetable, 4
 * Attendance, 5 Billing, 6 Exams, 7 Documents and 8 Comments. onBackPressed, onCreate and
 * onNavigationItemSelected all rely on this order, so reordering the menu resource means updating
 * every getItem index.
 */
public class Student extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Set in onCreate, before any drawer callback or back press can read it.
	 */
	public NavigationView nvDrawer;
	/**
	 * Comes from the launching Intent's "Child" extra and is passed unchanged as the "Child"
	 * argument to every section fragment; if the extra is missing it is null, and onCreate throws
	 * when it fills the header text.
	 */
	public Child objChild;

	/**
	 * Takes the activity explicitly so the anonymous Runnable in onBackPressed can call it as
	 * getNavigationView(Student.this).
	 */
	public static NavigationView getNavigationView(Student student) {
		return student.nvDrawer;
	}

	/**
	 * Checks the nine tags one at a time and returns the first whose fragment exists and is
	 * visible, or "" when none is, for example while a replace is still pending. Each lookup casts
	 * to that section's own class, so a tag must only ever be used for that class or the cast
	 * throws ClassCastException.
	 */
	public String getCurrentFragment()
	{
		String fragment = "";

		Fragment frgProfile = (StudentProfile) getSupportFragmentManager().findFragmentByTag("Profile");
		if(frgProfile != null && frgProfile.isVisible())
			fragment = "Profile";

		// This and each later check run only while nothing has matched yet.
		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgParents = (StudentParents) getSupportFragmentManager().findFragmentByTag("Parents");
			if(frgParents != null && frgParents.isVisible())
				fragment = "Parents";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgHomework = (StudentHomework) getSupportFragmentManager().findFragmentByTag("Homework");
			if(frgHomework != null && frgHomework.isVisible())
				fragment = "Homework";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgAttendance = (StudentAttendance) getSupportFragmentManager().findFragmentByTag("Attendance");
			if(frgAttendance != null && frgAttendance.isVisible())
				fragment = "Attendance";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgTimetable = (StudentTimetable) getSupportFragmentManager().findFragmentByTag("Timetable");
			if(frgTimetable != null && frgTimetable.isVisible())
				fragment = "Timetable";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgBilling = (StudentBilling) getSupportFragmentManager().findFragmentByTag("Billing");
			if(frgBilling != null && frgBilling.isVisible())
				fragment = "Billing";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgExams = (StudentExams) getSupportFragmentManager().findFragmentByTag("Exams");
			if(frgExams != null && frgExams.isVisible())
				fragment = "Exams";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgDocuments = (StudentDocuments) getSupportFragmentManager().findFragmentByTag("Documents");
			if(frgDocuments != null && frgDocuments.isVisible())
				fragment = "Documents";
		}

		if(fragment.equalsIgnoreCase(""))
		{
			Fragment frgComments = (StudentComments) getSupportFragmentManager().findFragmentByTag("Comments");
			if(frgComments != null && frgComments.isVisible())
				fragment = "Comments";
		}

		return fragment;
	}

	/**
	 * Back first closes an open drawer, then pops one section off the back stack, and only reaches
	 * super (finishing the activity) when the stack is empty, as it is on the Profile added in
	 * onCreate.
	 */
	@Override
	public void onBackPressed()
	{
		DrawerLayout dlDrawer = findViewById(R.id.dlDrawer);

		if (dlDrawer.isDrawerOpen(GravityCompat.START))
		{
			dlDrawer.closeDrawer(GravityCompat.START);
		}
		else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			// popBackStack only queues the pop, so the previous section is not yet visible, and
			// checking right away would still report the section being removed.
			getSupportFragmentManager().popBackStack();

			// The 100 ms delay on the main thread gives the queued pop time to run before the
			// visible section is read; if no tag matches by then, the checked item is left
			// unchanged.
			Handler objHandler = new Handler();
			objHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					String fragment = getCurrentFragment();
					// Maps the tag to its menu position; Timetable is 3 and Attendance 4, the same
					// as in onNavigationItemSelected.
					if(fragment.equalsIgnoreCase("Profile"))
						getNavigationView(Student.this).getMenu().getItem(0).setChecked(true);
					else if(fragment.equalsIgnoreCase("Parents"))
						getNavigationView(Student.this).getMenu().getItem(1).setChecked(true);
					else if(fragment.equalsIgnoreCase("Homework"))
						getNavigationView(Student.this).getMenu().getItem(2).setChecked(true);
					else if(fragment.equalsIgnoreCase("Timetable"))
						getNavigationView(Student.this).getMenu().getItem(3).setChecked(true);
					else if(fragment.equalsIgnoreCase("Attendance"))
						getNavigationView(Student.this).getMenu().getItem(4).setChecked(true);
					else if(fragment.equalsIgnoreCase("Billing"))
						getNavigationView(Student.this).getMenu().getItem(5).setChecked(true);
					else if(fragment.equalsIgnoreCase("Exams"))
						getNavigationView(Student.this).getMenu().getItem(6).setChecked(true);
					else if(fragment.equalsIgnoreCase("Documents"))
						getNavigationView(Student.this).getMenu().getItem(7).setChecked(true);
					else if(fragment.equalsIgnoreCase("Comments"))
						getNavigationView(Student.this).getMenu().getItem(8).setChecked(true);
				}
			}, 100);
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student);

		Toolbar objToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(objToolbar);
		// The toolbar's left icon is the drawer toggle set up below, not an Up arrow.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Retrieve the Child Object that was passed to this Class
		objChild = (Child) getIntent().getSerializableExtra("Child");

		DrawerLayout dlDrawer = findViewById(R.id.dlDrawer);
		// The toggle ties the toolbar's hamburger icon to the drawer, and syncState makes the icon
		// match the drawer's current open or closed state.
		ActionBarDrawerToggle abdtDrawer = new ActionBarDrawerToggle( this, dlDrawer, objToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		dlDrawer.setDrawerListener(abdtDrawer);
		abdtDrawer.syncState();
		nvDrawer = findViewById(R.id.nvDrawer);
		nvDrawer.setNavigationItemSelectedListener(this);
		// Profile is the first section shown, so its item starts checked.
		nvDrawer.getMenu().getItem(0).setChecked(true);

		// Header view 0 is the drawer's header layout; its text views show the name, "# " plus the
		// registration number, and the class with the section in parentheses, e.g. "5 (B)".
		View headerView = nvDrawer.getHeaderView(0);
		((TextView) headerView.findViewById(R.id.tvStudentName)).setText(objChild.sName);
		((TextView) headerView.findViewById(R.id.tvRegistrationNo)).setText("# " + objChild.sRegistrationNo);
		((TextView) headerView.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

		// The picture URL doubles as the cache signature, so a new URL bypasses Glide's cached
		// image while the same URL reuses it. A 20% thumbnail loads first. The placeholder is the
		// male image when sGender equals "Male" ignoring case, otherwise the female image.
		GlideApp.with(this)
			.load(objChild.sPicture)
			.signature(new ObjectKey(objChild.sPicture))
			.thumbnail(0.2f)
			.placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
			.dontAnimate()
			.into((CircularImageView) headerView.findViewById(R.id.civPicture));

		// The first section is added without addToBackStack, so Back from Profile falls through to
		// finishing the activity. Its tag "Profile" is what getCurrentFragment looks for. A
		// recreated activity gets its sections and back stack restored, so nothing is added then.
		Fragment fragment = new StudentProfile();
		Bundle args = new Bundle();
		args.putSerializable("Child", objChild); // Serialized object
		fragment.setArguments(args);
		if (savedInstanceState == null)
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.flScreen, fragment, "Profile")
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.student, menu);
		// Returning true makes the inflated menu show in the action bar.
		return true;
	}

	/**
	 * Each branch checks its item and, unless that section is already visible, replaces the screen
	 * with a new instance tagged with the section name and pushed on the back stack, so Back
	 * returns to the previous section. Choosing the visible section again only closes the drawer,
	 * as does any id not listed; the method always returns true so the tapped item shows as
	 * selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		Fragment fragment;
		Bundle args;

		// Read before any transaction is queued, so it names the section that was on screen when
		// the item was tapped.
		String fragCurrent = getCurrentFragment();

		if (id == R.id.iProfile)
		{
			nvDrawer.getMenu().getItem(0).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Profile"))
			{
				fragment = new StudentProfile();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				// replace removes the current section, and addToBackStack(null) records the change
				// so that Back restores the removed section.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Profile")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iParents)
		{
			nvDrawer.getMenu().getItem(1).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Parents"))
			{
				fragment = new StudentParents();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Parents")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iHomework)
		{
			nvDrawer.getMenu().getItem(2).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Homework"))
			{
				fragment = new StudentHomework();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Homework")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iTimetable)
		{
			nvDrawer.getMenu().getItem(3).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Timetable"))
			{
				fragment = new StudentTimetable();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Timetable")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iAttendance)
		{
			nvDrawer.getMenu().getItem(4).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Attendance"))
			{
				fragment = new StudentAttendance();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Attendance")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iBilling)
		{
			nvDrawer.getMenu().getItem(5).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Billing"))
			{
				fragment = new StudentBilling();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Billing")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iExams)
		{
			nvDrawer.getMenu().getItem(6).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Exams"))
			{
				fragment = new StudentExams();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Exams")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iDocuments)
		{
			nvDrawer.getMenu().getItem(7).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Documents"))
			{
				fragment = new StudentDocuments();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Documents")
						.addToBackStack(null)
						.commit();
			}
		}
		else if (id == R.id.iComments)
		{
			nvDrawer.getMenu().getItem(8).setChecked(true);

			if (!fragCurrent.equalsIgnoreCase("Comments"))
			{
				fragment = new StudentComments();
				args = new Bundle();
				args.putSerializable("Child", objChild);
				fragment.setArguments(args);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.flScreen, fragment, "Comments")
						.addToBackStack(null)
						.commit();
			}
		}

		// Runs after every branch, including when the section was already showing.
		DrawerLayout drawer = findViewById(R.id.dlDrawer);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle back button here
		int id = item.getItemId();

		// Only iBack is acted on: finish leaves this activity whatever section is shown, and the
		// call still goes on to super.
		if (id == R.id.iBack)
			finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so the receiver gets download broadcasts only
		// while this activity is in the foreground; a download that completes while it is paused
		// is not announced here.
		unregisterReceiver(brFileDownloaded);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Other request codes get no handling beyond super. Only the first grant result is
		// checked.
		if (requestCode == App.STORAGE_PERMISSIONS)
		{
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Write permission has been granted
				Toast.makeText(this, "Thank you, you can download the File now", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Write permission was NOT granted
				Toast.makeText(this,"Sorry, you have to Grant Write Permissions to download the File", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each ACTION_DOWNLOAD_COMPLETE broadcast carries the finished download's id, which
		// brFileDownloaded matches against the stored list.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(brFileDownloaded , filter);
	}

	/**
	 * Handles only downloads whose id is in the "Downloads" preference of "AppInfo", a JSON array
	 * of ids such as [12,15]; a broadcast for id 15 is handled, one for 20 is ignored.
	 */
	public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Retrieve Intent Payload
			long nIntentPayload = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Closed in the finally below, also when reading it throws.
			Cursor objCursor = null;

			// Any exception inside, such as unparsable JSON in the preference or a query with no
			// row, is caught and dropped, so the broadcast ends with no message; the finally block
			// still closes the cursor.
			try
			{
				// Retrieve the Downloads Map and check if there is an entry for this download
				SharedPreferences objAppInfo = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
				// A missing key reads as "[]", so the loop runs zero times and nothing is shown.
				JSONArray aDownloads = new JSONArray(objAppInfo.getString("Downloads", "[]"));

				boolean found = false;

				for(int i=0; i < aDownloads.length(); i++)
				{
					long id = aDownloads.getLong(i);

					if(id == nIntentPayload)
					{
						found = true;
						break;
					}
				}

				if (found)
				{
					DownloadManager objDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Query objQuery = new DownloadManager.Query();
					objQuery.setFilterById(nIntentPayload);
					// Filtering by a single id yields at most one row, and moveToFirst positions
					// the cursor on it before the columns are read.
					objCursor = objDownloadManager.query(objQuery);

					objCursor.moveToFirst();
					int columnIndex = objCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = objCursor.getInt(columnIndex);
					int columnReason = objCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = objCursor.getInt(columnReason);
					int fileNameIndex = objCursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
					String savedFileName = objCursor.getString(fileNameIndex);
					int fileUriIndex = objCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String fileUri = objCursor.getString(fileUriIndex);

					// Only a successful status produces the toast or opens the file; any other
					// status ends handling silently.
					if (status == DownloadManager.STATUS_SUCCESSFUL)
					{
						Toast.makeText(getBaseContext(), savedFileName + " downloaded successfully", Toast.LENGTH_LONG).show();

						// The suffix test is case-sensitive, so "scan.PNG" is not treated as an
						// image and is passed to Common.openApp.
						if (savedFileName.endsWith(".jpg") || savedFileName.endsWith(".jpeg") || savedFileName.endsWith(".gif") || savedFileName.endsWith(".png"))
						{
							// Images are not opened automatically
						}
						else {
							// View downloaded attachment using another APP
							Common.openApp(context, fileUri);
						}
					}
				}
			}
			catch(Exception e){}
			finally
			{
				if (objCursor != null)
					objCursor.close();
			}
		}
	};
}
