/*
 * Shows the mother's profile in the same way the father tab does. It takes the Child from the
 * "Child" argument, parses sMotherInfo as a JSON object and writes each named field into its text
 * view. For the address it joins the street, a line break, the town, a space and the postal code.
 */
package com.zalmelix.hitec_for_parents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class StudentParentsMother extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.student_parents_mother, viewGroup, false);
        // This relies on StudentParents.TabAdapter.getItem having set the "Child" argument.
        // Without it, getArguments() gives nothing to read.
        Child objChild = (Child) getArguments().getSerializable("Child");

        try {
            // Fields are filled in order until the first failure. A missing key or text that does
            // not parse as JSON jumps to the catch, and every view not yet filled keeps its layout
            // text.
            JSONObject jsonObjectMother = new JSONObject(objChild.sMotherInfo);
            ((TextView) view.findViewById(R.id.tvName)).setText(jsonObjectMother.getString("Name"));
            ((TextView) view.findViewById(R.id.tvCnic)).setText(jsonObjectMother.getString("CnicNo"));
            ((TextView) view.findViewById(R.id.tvPhone)).setText(jsonObjectMother.getString("Phone"));
            ((TextView) view.findViewById(R.id.tvMobile)).setText(jsonObjectMother.getString("Mobile"));
            ((TextView) view.findViewById(R.id.tvEmail)).setText(jsonObjectMother.getString("Email"));
            ((TextView) view.findViewById(R.id.tvAddress)).setText(jsonObjectMother.getString("StreetAddress") + "\n" + jsonObjectMother.getString("TownCity") + " " + jsonObjectMother.getString("PostalCode"));
            ((TextView) view.findViewById(R.id.tvQualification)).setText(jsonObjectMother.getString("Qualification"));
            ((TextView) view.findViewById(R.id.tvOccupation)).setText(jsonObjectMother.getString("Occupation"));
            ((TextView) view.findViewById(R.id.tvCompany)).setText(jsonObjectMother.getString("Company"));
            ((TextView) view.findViewById(R.id.tvDepartment)).setText(jsonObjectMother.getString("Department"));
            ((TextView) view.findViewById(R.id.tvDesignation)).setText(jsonObjectMother.getString("Designation"));
        } catch (Exception e) {

        }

        // The view is returned whether or not every field was filled.
        return view;
    }
}
