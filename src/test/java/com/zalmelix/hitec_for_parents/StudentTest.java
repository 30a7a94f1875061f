/*
 * Checks the Student activity's frame around its sections. This covers the drawer header,
 * switching sections by drawer position, back-stack handling, back presses while the drawer is
 * open, keeping the section across recreation, the profile's homework button, and the father and
 * mother tabs of Parents. TAGS and SECTIONS are parallel arrays indexed by the drawer menu
 * position that select() is given.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StudentTest extends StudentBase {

    /**
     * The fragment tags, in drawer menu order; getCurrentFragment is compared against them.
     */
    static final String[] TAGS = {"Profile", "Parents", "Homework", "Timetable", "Attendance", "Billing", "Exams", "Documents", "Comments"};
    static final Class<?>[] SECTIONS = {StudentProfile.class, StudentParents.class, StudentHomework.class, StudentTimetable.class,
            StudentAttendance.class, StudentBilling.class, StudentExams.class, StudentDocuments.class, StudentComments.class};

    @Test
    public void headerDrawerSectionsAndBack() throws Exception {
        signInFather();
        Student student = open("101");
        View header = student.nvDrawer.getHeaderView(0);
        assertTrue(shows(header, "Ali Imran") && shows(header, "# MS-2019-0412") && shows(header, "Class 5 (A)"));
        assertEquals("Profile", student.getCurrentFragment());
        assertTrue(student.nvDrawer.getMenu().getItem(0).isChecked());

        for (int n = 0; n < TAGS.length; n++) {
            // The index walks 1 to 8 and then wraps to 0 (n = 8 gives 9 % 9 = 0), so no step
            // reselects the section already shown and the walk ends on Profile.
            int item = (n + 1) % TAGS.length; // Parents .. Comments, then Profile again
            Fragment section = select(student, item);
            assertEquals(SECTIONS[item], section.getClass());
            assertEquals(TAGS[item], student.getCurrentFragment());
            assertTrue(student.nvDrawer.getMenu().getItem(item).isChecked());
        }
        int stack = student.getSupportFragmentManager().getBackStackEntryCount();
        // Profile is already shown after the loop, so selecting it again must leave the back-stack
        // count unchanged.
        select(student, 0); // the shown section again adds nothing
        assertEquals(stack, student.getSupportFragmentManager().getBackStackEntryCount());

        DrawerLayout drawer = student.findViewById(R.id.dlDrawer);
        // The drawer is opened without animation and the listener added afterwards, so only the
        // state change caused by the back press is recorded.
        drawer.openDrawer(GravityCompat.START, false);
        List<Integer> states = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        student.onBackPressed(); // starts closing the drawer (Robolectric never ends the slide), pops nothing
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), states);
        assertEquals(stack, student.getSupportFragmentManager().getBackStackEntryCount());
        // The drawer is closed without animation so the next back press reaches the fragments.
        drawer.closeDrawer(GravityCompat.START, false);

        // Comments is the entry below Profile because it was the last section selected before it.
        student.onBackPressed(); // pops to Comments and checks its item
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("Comments", student.getCurrentFragment());
        assertTrue(student.nvDrawer.getMenu().getItem(8).isChecked());
        // executePendingTransactions applies each pop before the count is read again, and the
        // activity must not finish while entries remain.
        while (student.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            assertFalse(student.isFinishing());
            student.onBackPressed();
            student.getSupportFragmentManager().executePendingTransactions();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("Profile", student.getCurrentFragment());
        // With an empty back stack, back finishes the activity.
        student.onBackPressed();
        assertTrue(student.isFinishing());

        Student other = open("102");
        assertTrue(shows(other.nvDrawer.getHeaderView(0), "Fatima Imran"));
        // The iBack menu item finishes the activity directly.
        shadowOf(other).clickMenuItem(R.id.iBack);
        assertTrue(other.isFinishing());
    }

    @Test
    public void recreatedKeepsTheShownSection() throws Exception {
        signInFather();
        Intent intent = new Intent(application, Student.class).putExtra("Child", child("101"));
        ActivityController<Student> controller = Robolectric.buildActivity(Student.class, intent).setup();
        select(controller.get(), 2);
        // After recreation the restored fragment must be the one shown, and exactly one fragment
        // may exist, so restoring does not add a second copy.
        controller.recreate();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals("Homework", controller.get().getCurrentFragment());
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void profileHomeworkButtonAndParents() throws Exception {
        signInFather();
        Student student = open("101");
        View profile = student.getSupportFragmentManager().findFragmentByTag("Profile").getView();
        for (String text : new String[] {"Ali Imran", "# MS-2019-0412", "Active", "Class 5 (A)", "Model School, City Campus",
                "02 Mar 2019", "01 Apr 2019", "2026-2027", "051-5551234", "imran.ahmed@mail.example", "Rawalpindi 46000",
                "14 Aug 2016", "B+", "Right", "Islam", "Pakistani", "Tariq Ahmed", "Uncle", "03335551234", "House 7, Street 2"}) {
            assertTrue(text, shows(profile, text));
        }

        // The homework button switches sections as the drawer does and checks the matching item;
        // the back press that follows proves the switch went onto the back stack.
        profile.findViewById(R.id.fabHomework).performClick();
        student.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Homework", student.getCurrentFragment());
        assertTrue(student.nvDrawer.getMenu().getItem(2).isChecked());
        student.onBackPressed();
        student.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Profile", student.getCurrentFragment());

        StudentParents parents = (StudentParents) select(student, 1);
        TabLayout tabs = parents.tabLayout;
        assertEquals(2, tabs.getTabCount());
        // The Parents tabs use custom views, so their titles are read from those views and not
        // from the tab text.
        assertTrue(shows(tabs.getTabAt(0).getCustomView(), "Father Profile") && shows(tabs.getTabAt(1).getCustomView(), "Mother Profile"));
        assertTrue(shows(parents.getView(), "# MS-2019-0412"));
        // The pager's child fragments appear later, so the test waits until both father and mother
        // pages exist.
        waitFor(() -> parents.getChildFragmentManager().getFragments().size() == 2);
        View father = parents.getChildFragmentManager().getFragments().get(0).getView();
        // The mother page's view is taken before its tab is selected; its texts are checked only
        // after selecting tab 1, because shows() sees visible views only.
        View mother = parents.getChildFragmentManager().getFragments().get(1).getView();
        for (String text : new String[] {"Imran Ahmed", "35202-1234567-1", "MSc Physics", "Northern Power Ltd", "Senior Engineer"}) {
            assertTrue(text, shows(father, text));
        }
        tabs.getTabAt(1).select();
        assertEquals(1, parents.viewPager.getCurrentItem());
        for (String text : new String[] {"Ayesha Imran", "35202-9876543-2", "MA English", "Govt Girls College", "Lecturer"}) {
            assertTrue(text, shows(mother, text));
        }
    }
}
