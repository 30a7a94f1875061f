/*
 * Inflates the About layout and fills in the app name and a "Version " label with the version name
 * read from the package manager.
 */
package com.zalmelix.hitec_for_parents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Home's About screen: the app's name and its installed version.
 */
public class HomeAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vRoot = inflater.inflate(R.layout.home_about, container, false);

        ((TextView) vRoot.findViewById(R.id.tvAppName)).setText(R.string.app_name);

        // Stays empty if the package lookup throws, so the label then reads just "Version " and
        // the screen still opens.
        String sVersion = "";
        try {
            sVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ((TextView) vRoot.findViewById(R.id.tvVersion)).setText("Version " + sVersion);

        return vRoot;
    }
}
