/*
 * Shows a child's header in a collapsing toolbar, tinted by the child's status, above two tabs
 * that hold the father's and mother's profiles. The Child comes from the fragment arguments under
 * "Child". TabAdapter.getItem gives the same object to each tab fragment under the same key. As
 * the app bar scrolls, an offset listener switches the toolbar title between the child's name and
 * a blank.
 */
package com.zalmelix.hitec_for_parents;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class StudentParents extends Fragment {

    /**
     * Set in onCreateView before the offset listener and the TabAdapter can run. Both read it
     * later.
     */
    public Child objChild;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.student_parents, viewGroup, false);
        objChild = (Child) getArguments().getSerializable("Child");

        final CollapsingToolbarLayout ctLayout = view.findViewById(R.id.ctLayout);
        // The title starts as a single space. While the bar is expanded, the header's own text
        // views show the name.
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = view.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // collapsed records whether the name is currently the title, so the blank is restored
            // only once on the way back. scrollRange is stored on the first callback, but the
            // title choice does not use it.
            public boolean collapsed = false;
            public int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // Any offset of -1 or less (scrolled up by at least one pixel) shows the name.
                // Only an offset of 0, fully expanded, brings back the blank, and only if the name
                // was showing.
                if (verticalOffset <= -1) {
                    ctLayout.setTitle(objChild.sName);
                    collapsed = true;
                } else if (collapsed){
                    ctLayout.setTitle(" ");
                    collapsed = false;
                }
            }
        });

        TextView tvStudentName = ctLayout.findViewById(R.id.tvStudentName);
        TextView tvStudentRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
        TextView tvClassSection = ctLayout.findViewById(R.id.tvClassSection);
        CircularImageView civPicture = ctLayout.findViewById(R.id.civPicture);

        tvStudentName.setText(objChild.sName);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The ObjectKey signature ties Glide's cached image to the picture URL string. The
        // placeholder depends on gender: a case-insensitive "Male" gets the male image, and any
        // other value gets the female one.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into(civPicture);

        LinearLayout llSeparator = ctLayout.findViewById(R.id.llSeparator);

        // The status picks one color and applies it to the separator, the picture border and the
        // collapsed toolbar scrim. A status matching none of the three strings gets the color in
        // the final branch.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            llSeparator.setBackgroundColor(Color.parseColor("#1e2830"));
            civPicture.setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            llSeparator.setBackgroundColor(Color.parseColor("#00bb00"));
            civPicture.setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            llSeparator.setBackgroundColor(Color.parseColor("#bb0000"));
            civPicture.setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            llSeparator.setBackgroundColor(Color.parseColor("#e96800"));
            civPicture.setBorderColor(Color.parseColor("#e96800"));
            ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }

        viewPager = view.findViewById(R.id.viewPager);
        StudentParents.TabAdapter tabAdapter = new StudentParents.TabAdapter(getChildFragmentManager());

        // Tabs are added in this order, so position 0 is the father and position 1 is the mother.
        tabAdapter.addTab(new StudentParentsFather(), "Father Profile", R.drawable.tab_parents_father);
        tabAdapter.addTab(new StudentParentsMother(), "Mother Profile", R.drawable.tab_parents_mother);

        viewPager.setAdapter(tabAdapter);
        // Setting the limit to the tab count (2) keeps both profile fragments alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(tabAdapter.getCount());

        tabLayout = view.findViewById(R.id.tabLayout);
        // setupWithViewPager creates the tabs from getPageTitle. The loop after it replaces each
        // tab with a custom view, so the loop must run after this call.
        tabLayout.setupWithViewPager(viewPager);

        for (int i=0; i<tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(tabAdapter.createTabView(i));
        }

        viewPager.setCurrentItem(0);

        return view;
    }

    /**
     * Keeps three parallel lists indexed by tab position. addTab appends to all three together, so
     * they always have the same length.
     */
    public class TabAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public final List<Integer> iconResIds = new ArrayList<>();

        public TabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addTab(Fragment fragment, String title, int iconResId) {
            fragments.add(fragment);
            titles.add(title);
            iconResIds.add(iconResId);
        }

        /**
         * Returns the stored fragment instance after giving it a new Bundle that holds objChild
         * under "Child", the key the profile fragments read.
         */
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            Bundle args = new Bundle();
            args.putSerializable("Child", objChild);
            fragment.setArguments(args);

            return fragment;
        }

        public int getCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public View createTabView(int position) {
            // Builds a tab view from the tab layout with the title and icon for this position. It
            // is inflated without a parent and then attached by setCustomView.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab, null);

            TextView tvTitle = tab.findViewById(R.id.tvTitle);
            ImageView ivIcon = tab.findViewById(R.id.ivIcon);

            tvTitle.setText(titles.get(position));
            ivIcon.setImageResource(iconResIds.get(position));

            return tab;
        }
    }
}
