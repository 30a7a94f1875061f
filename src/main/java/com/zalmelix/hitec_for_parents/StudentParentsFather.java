/*
 * Shows the father's profile. It reads the Child from the "Child" argument (put there by
 * StudentParents.TabAdapter.getItem), parses its sFatherInfo text as a JSON object and copies
 * named fields into the layout's text views. The address is built from three fields: the street on
 * one line, then the town and postal code separated by a space.
 */
package com.zalmelix.hitec_for_parents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class StudentParentsFather extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.student_parents_father, viewGroup, false);
        // getArguments() must hold a Child under "Child". A fragment created without those
        // arguments would throw here.
        Child objChild = (Child) getArguments().getSerializable("Child");

        try {
            // getString throws if a key is missing. The catch then stops the filling, so views
            // before the missing key show their values and views after it keep their layout text.
            // Text that is not a JSON object leaves every view unfilled.
            JSONObject jsonObjectFather = new JSONObject(objChild.sFatherInfo);
            ((TextView) view.findViewById(R.id.tvName)).setText(jsonObjectFather.getString("Name"));
            ((TextView) view.findViewById(R.id.tvCnic)).setText(jsonObjectFather.getString("CnicNo"));
            ((TextView) view.findViewById(R.id.tvPhone)).setText(jsonObjectFather.getString("Phone"));
            ((TextView) view.findViewById(R.id.tvMobile)).setText(jsonObjectFather.getString("Mobile"));
            ((TextView) view.findViewById(R.id.tvEmail)).setText(jsonObjectFather.getString("Email"));
            ((TextView) view.findViewById(R.id.tvAddress)).setText(jsonObjectFather.getString("StreetAddress") + "\n" + jsonObjectFather.getString("TownCity") + " " + jsonObjectFather.getString("PostalCode"));
            ((TextView) view.findViewById(R.id.tvQualification)).setText(jsonObjectFather.getString("Qualification"));
            ((TextView) view.findViewById(R.id.tvOccupation)).setText(jsonObjectFather.getString("Occupation"));
            ((TextView) view.findViewById(R.id.tvCompany)).setText(jsonObjectFather.getString("Company"));
            ((TextView) view.findViewById(R.id.tvDepartment)).setText(jsonObjectFather.getString("Department"));
            ((TextView) view.findViewById(R.id.tvDesignation)).setText(jsonObjectFather.getString("Designation"));
        } catch (Exception e) {

        }

        // The view is returned even when parsing fails partway through.
        return view;
    }
}
