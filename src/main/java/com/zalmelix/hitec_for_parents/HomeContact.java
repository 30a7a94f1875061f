/*
 * Shows App.DOMAIN as the website text and, on a tap, starts a VIEW intent on that same string, so
 * one constant serves as both label and link.
 */
package com.zalmelix.hitec_for_parents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Home's Contact screen: the school's web address, opened in a browser when tapped.
 */
public class HomeContact extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vRoot = inflater.inflate(R.layout.home_contact, container, false);

        TextView tvWebsite = vRoot.findViewById(R.id.tvWebsite);
        tvWebsite.setText(App.DOMAIN);
        tvWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string is parsed as given. startActivity throws ActivityNotFoundException if
                // no installed activity handles the resulting intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.DOMAIN)));
            }
        });

        return vRoot;
    }
}
