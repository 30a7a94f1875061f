/*
 * Builds the Home dashboard's tabbed pager. A child-fragment adapter gets the optional posts and
 * events pages first, then the fixed notices and children pages, and TabLayout takes its titles
 * from the adapter. Because pages are added conditionally, each page's index depends on App.sBlog
 * and App.sEvents. With both "Y" the children tab is index 3; with both "N" it is index 1. The
 * "Tab" argument indexes into that same order.
 */
package com.zalmelix.hitec_for_parents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Home's first screen: tabs for posts (when App.sBlog is "Y"), events (when App.sEvents is "Y"),
 * notices and children. The first page loads in its own onCreateView, the others when their tab
 * becomes visible. It opens on the tab named by the "Tab" argument.
 */
public class HomeDashboard extends Fragment {

    public View vRoot;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public DashboardPagerAdapter objAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vRoot = inflater.inflate(R.layout.home_dashboard, container, false);

        // getChildFragmentManager ties the pages to this fragment's lifecycle rather than to the
        // activity's.
        objAdapter = new DashboardPagerAdapter(getChildFragmentManager());
        if (App.sBlog.equalsIgnoreCase("Y")) objAdapter.addPage(new HomePosts(), "POSTS");
        if (App.sEvents.equalsIgnoreCase("Y")) objAdapter.addPage(new HomeEvents(), "EVENTS");
        objAdapter.addPage(new HomeNotices(), "NOTICES");
        objAdapter.addPage(new HomeChilds(), "CHILDREN");

        viewPager = vRoot.findViewById(R.id.viewPager);
        viewPager.setAdapter(objAdapter);
        // The limit equals the page count, so every page stays alive offscreen and switching tabs
        // does not recreate the lists.
        viewPager.setOffscreenPageLimit(objAdapter.getCount());
        tabLayout = vRoot.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // getArguments() must be non-null. A missing "Tab" key reads as 0, the first page, and
        // ViewPager clamps an index past the last page.
        viewPager.setCurrentItem(getArguments().getInt("Tab"));

        return vRoot;
    }

    /**
     * Holds pages in two parallel lists that addPage keeps in step, so index i gives both a
     * fragment and its title. Pages are added before the adapter is attached because nothing here
     * calls notifyDataSetChanged.
     */
    public class DashboardPagerAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();

        public DashboardPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            pageTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return pageTitles.get(i);
        }
    }
}
