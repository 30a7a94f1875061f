/*
 * Lists the parent's children from a cached "students.json" file and refreshes that file from the
 * "students.php" endpoint. When the page becomes visible, its view exists and no load is running,
 * it loads the cache and then syncs if the cache is older than App.CACHE_TIME, or syncs at once
 * when no cache exists. A successful sync rewrites the file and loads it again. Loading adds only
 * children whose Id is not listed yet, and an empty list shows a placeholder Child with iStudent 0
 * drawn from an empty layout. One Snackbar is shared by both tasks for progress and errors.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.google.android.material.snackbar.Snackbar;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeChilds extends Fragment {

    /**
     * Context captured in onCreateView and used by both tasks for file access.
     */
    public Context cActivity;
    public View vRoot;
    public RecyclerView rvChilds;
    public ArrayList<Child> alChilds;
    public ChildAdapter objAdapter;
    public Snackbar objSnackbar;
    /**
     * Set when a load starts and cleared only in onPause, so after one load later visibility
     * changes start no other until the fragment pauses.
     */
    public boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Root
        vRoot = inflater.inflate(R.layout.home_childs, container, false);

        // Children list
        rvChilds = vRoot.findViewById(R.id.rvChilds);

        // Created once on the container and reused by both tasks, which restyle it for progress or
        // errors.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        alChilds = new ArrayList<>();
        // The adapter wraps alChilds itself, so its add and remove calls change alChilds, which
        // the load task reads directly.
        objAdapter = new ChildAdapter(alChilds);
        rvChilds.setAdapter(objAdapter);
        LinearLayoutManager lmLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        lmLayoutManager.scrollToPosition(0);
        rvChilds.setLayoutManager(lmLayoutManager);

        // The pager may have made this page visible before its view existed; load it now.
        if (getUserVisibleHint()) setUserVisibleHint(true);

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }

        loading = false;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // vRoot is null before onCreateView, so an early visibility call does nothing and
        // onCreateView repeats it once the views exist.
        if (isVisibleToUser && !loading && vRoot != null) {

            loading = true;

            // Load the cached list; sync again when the cache is older than 5 minutes
            boolean bNeedSync = true;
            // A time of 0 or less is taken to mean no cache, so the list starts empty and waits
            // for the sync.
            long lStudentsModifiedTime = Common.getModifiedTime(cActivity, "students.json");
            if (lStudentsModifiedTime > 0) {
                // For example, a file modified at 1,000,000 ms with a CACHE_TIME of 300,000 ms is
                // only reloaded up to 1,300,000 ms and is synced after that.
                bNeedSync = (System.currentTimeMillis() > (lStudentsModifiedTime + App.CACHE_TIME));
                new StudentsLoadTask(bNeedSync).execute();
            } else {
                new StudentsSyncTask().execute();
            }

        }

    }

    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {

        public List<Child> items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tvName;
            public TextView tvRegistrationNo;
            public TextView tvClassSection;
            public TextView tvSchool;
            public CircularImageView civPicture;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = itemView.findViewById(R.id.tvName);
                tvRegistrationNo = itemView.findViewById(R.id.tvRegistrationNo);
                tvClassSection = itemView.findViewById(R.id.tvClassSection);
                tvSchool = itemView.findViewById(R.id.tvSchool);
                civPicture = itemView.findViewById(R.id.civPicture);

                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {

                // NO_POSITION occurs while the item is being removed or laid out, and such a tap
                // is ignored.
                int iPosition = getAdapterPosition();
                if (iPosition != RecyclerView.NO_POSITION) {

                    final Child objChild = items.get(iPosition);
                    // The placeholder has iStudent 0, so tapping it opens nothing; a real child
                    // goes to Student whole, as the "Child" extra.
                    if (objChild.iStudent > 0) {
                        Intent intent = new Intent(HomeChilds.this.getActivity(), Student.class);
                        intent.putExtra("Child", objChild);
                        startActivity(intent);
                    }

                }

            }

        }

        public ChildAdapter(List<Child> items) {
            this.items = items;
        }

        @Override
        public ChildAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vItem = inflater.inflate(R.layout.home_childs_item, parent, false);
            // The placeholder has its own view type and the empty layout, so its holder is never
            // reused for a child; onBindViewHolder returns early for it.
            if (viewType == 0) {
                vItem = inflater.inflate(R.layout.home_childs_empty, parent, false);
            }
            return new ViewHolder(vItem);

        }

        @Override
        public void onBindViewHolder(ChildAdapter.ViewHolder viewHolder, int position) {

            final Child objChild = items.get(position);
            if (objChild.iStudent == 0) {
                return;
            }

            viewHolder.tvName.setText(objChild.sName);
            viewHolder.tvRegistrationNo.setText("Registration No: " + objChild.sRegistrationNo);
            viewHolder.tvClassSection.setText("Class: " + objChild.sClass + " (" + objChild.sSection + ")");
            viewHolder.tvSchool.setText(objChild.sSchool);

            // The signature keys Glide's cache on the picture URL; any gender other than "Male",
            // compared case-insensitively, gets the female placeholder.
            GlideApp.with(getActivity())
                    .load(objChild.sPicture)
                    .signature(new ObjectKey(objChild.sPicture))
                    .thumbnail(0.3f)
                    .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                    .dontAnimate()
                    .into(viewHolder.civPicture);

            // The border colour encodes the status; any status not listed, including an empty one,
            // gets grey.
            if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#1e2830"));
            } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#00bb00"));
            } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#cc0000"));
            } else {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
            }
            
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the placeholder and selects the empty layout in onCreateViewHolder.
            return items.get(position).iStudent == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Inserts at the top, so loading the array [A, B, C] into an empty list shows C, B, A.
         */
        public void add(Child objChild) {
            items.add(0, objChild);
            notifyItemInserted(0);
        }

        public void add(int position, Child objChild) {
            items.add(position, objChild);
            notifyItemInserted(position);
        }

        /**
         * Uses indexOf, so a child not in the list gives -1 and ArrayList.remove throws.
         */
        public void remove(Child objChild) {
            int position = items.indexOf(objChild);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Matches on iStudent alone, so a child already listed is skipped even if its other fields
         * differ.
         */
        public boolean exists(Child objChild) {

            boolean bExists = false;

            for (int i = 0; i < items.size(); i++) {

                if (items.get(i).iStudent == objChild.iStudent) {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

    }

    public class StudentsLoadTask extends AsyncTask<Void, Void, String> {

        public boolean syncAfter;

        public StudentsLoadTask(boolean syncAfter) {
            // Built on the UI thread by setUserVisibleHint or a finished sync, so the Snackbar can
            // be touched here.
            this.syncAfter = syncAfter;
            // Resets the shared snackbar's text, duration and colours, so an error from an earlier
            // run does not carry over.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            HomeChilds.this.objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... parameters) {
            // Runs off the UI thread; the raw file text is passed to onPostExecute.
            return Common.readFile(cActivity, "students.json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            objSnackbar.show();

        }

        @Override
        public void onPostExecute(String sStudents) {

            try {

                // A null or empty cache adds nothing and just dismisses the Snackbar.
                if (sStudents != null && !sStudents.equalsIgnoreCase("")) {

                    int iStudent;
                    String sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture;
                    String sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo;

                    JSONArray jaStudents = new JSONArray(sStudents);
                    for (int iStudentIndex = 0; iStudentIndex < jaStudents.length(); iStudentIndex++) {

                        // The Id arrives as a string; a non-numeric value or any missing key
                        // throws, and children added before that entry stay in the list.
                        iStudent = Integer.valueOf(jaStudents.getJSONObject(iStudentIndex).getString("Id"));
                        sName = jaStudents.getJSONObject(iStudentIndex).getString("Name");
                        sRegistrationNo = jaStudents.getJSONObject(iStudentIndex).getString("RegistrationNo");
                        sClass = jaStudents.getJSONObject(iStudentIndex).getString("Class");
                        sSection = jaStudents.getJSONObject(iStudentIndex).getString("Section");
                        sSchool = jaStudents.getJSONObject(iStudentIndex).getString("School");
                        sGender = jaStudents.getJSONObject(iStudentIndex).getString("Gender");
                        sStatus = jaStudents.getJSONObject(iStudentIndex).getString("Status");
                        sPicture = jaStudents.getJSONObject(iStudentIndex).getString("Picture");

                        sPersonalInfo = jaStudents.getJSONObject(iStudentIndex).getJSONObject("PersonalInfo").toString();
                        sEmergencyInfo = jaStudents.getJSONObject(iStudentIndex).getJSONObject("EmergencyInfo").toString();
                        sFatherInfo = jaStudents.getJSONObject(iStudentIndex).getJSONObject("FatherInfo").toString();
                        sMotherInfo = jaStudents.getJSONObject(iStudentIndex).getJSONObject("MotherInfo").toString();

                        Child objChild = new Child(iStudent, sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo);
                        if (!objAdapter.exists(objChild)) {
                            // The placeholder is removed only when it is the sole item, just
                            // before the first real child goes in.
                            if (objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0) {
                                objAdapter.remove(0);
                            }
                            objAdapter.add(objChild);
                        }

                    }

                    // Scrolls to the bottom row, which holds the first array entry because add
                    // inserts at the top.
                    rvChilds.scrollToPosition(objAdapter.getItemCount() - 1);

                }

                objSnackbar.dismiss();

            } catch (Exception e) {

                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();

            }

            // Covers an empty cache, an empty array and a failed parse alike, so the list never
            // shows as blank.
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new Child());
            }

            // The sync runs even after a parse error, so a broken cache can be replaced from the
            // server.
            if (syncAfter) {
                new StudentsSyncTask().execute();
            }

        }

    }

    public class StudentsSyncTask extends AsyncTask<Void, Void, String> {

        public StudentsSyncTask() {

        }

        @Override
        public String doInBackground(Void... parameters) {

            ContentValues objPost = new ContentValues();
            // The request identifies the account only by the AccountId held in App.
            objPost.put("AccountId", App.sAccountId);

            return API.POST("students.php", objPost);
        }

        @Override
        public void onPostExecute(String sReply) {

            try {

                // A Status other than "OK" leaves both the cache and the list unchanged. A null or
                // malformed reply shows the error, and the placeholder if the list is empty.
                JSONObject joResult = new JSONObject(sReply);
                // A Status other than "OK" is ignored without any message.
                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    if (Common.writeFile(cActivity, "students.json", joResult.getJSONArray("Students").toString())) {
                        // Reloads without a follow-up sync, which prevents an endless load and
                        // sync cycle.
                        new StudentsLoadTask(false).execute();
                    }
                }

            } catch (Exception e) {

                // Only a throw reaches here, and the placeholder is added if the list is still
                // empty.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
                if (objAdapter.getItemCount() == 0) objAdapter.add(new Child());

            }

        }

    }

}
