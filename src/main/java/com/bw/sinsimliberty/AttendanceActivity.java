/*
 * Loads one employee's attendance from EmpAttendanceList as soon as the screen opens and lists one
 * row per entry in a RecyclerView. The employee code comes from the "id" extra, and the company
 * code and token come from the login prefs. Each JSON row is flattened into a map with lower-cased
 * keys and trimmed values, which the inner adapter reads by fixed lower-case names. A successful
 * empty list, or a failed status, shows the no-data panel; "Unauthorised" returns to login, and a
 * network error offers a retry of the whole load.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attendance report of the employee whose code arrives as the "id" extra: one row a day with the
 * punch-in and punch-out time, newest first, from EmpAttendanceList.
 */
public class AttendanceActivity extends AppCompatActivity {

    Context context = this;
    Toolbar toolBar;
    RecyclerView rvList;
    LinearLayout llNoData;
    TextView tvNoData;
    /**
     * Rows of the current load. It is replaced with a new list on each request, so a retry does
     * not add to the rows of an earlier attempt.
     */
    ArrayList<HashMap<String, String>> attendanceArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_activity);
        toolBar = findViewById(R.id.toolBar);
        rvList = findViewById(R.id.rvList);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        // The layout manager must be set before an adapter can lay out rows.
        rvList.setLayoutManager(new LinearLayoutManager(context));
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The load runs on every creation, including after a rotation, because nothing is kept
        // across recreation.
        getAttendance();
    }

    private void getAttendance() {
        Const.showProgress(context);
        attendanceArray = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        // A missing "id" extra becomes an empty string, so the EmpCode parameter is always
        // present.
        params.put(Const.EmpCode, Const.notNullString(getIntent().getStringExtra("id"), ""));
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "EmpAttendanceList?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        // Each row's keys are lower-cased and its values trimmed; for example
                        // {"IN_TIME":" 09:30 ","Out_Time":"18:00"} becomes in_time "09:30" and
                        // out_time "18:00", matching the names the adapter reads.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject row = jsonArray.optJSONObject(i);
                            Iterator<String> keys = row.keys();
                            HashMap<String, String> map = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                map.put(key.toLowerCase(), row.optString(key).trim());
                            }
                            attendanceArray.add(map);
                        }
                        // A new adapter is set for each load rather than notifying the old one.
                        // The no-data panel appears only when Data has no rows, and tvNoData keeps
                        // whatever text it already has.
                        rvList.setAdapter(new AttendanceAdp(attendanceArray));
                        llNoData.setVisibility(attendanceArray.size() == 0 ? View.VISIBLE : View.GONE);
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // For any other status, the server Message or a default replaces the
                        // no-data text, and the adapter is removed so rows of an earlier load
                        // disappear.
                        llNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText(Const.notNullString(jsonObject.optString("Message"), "Attendance Not Available !"));
                        rvList.setAdapter(null);
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not valid JSON; the list is left as it was.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                Const.dismissProgress();
                // The retry calls getAttendance, which resets the list and shows the progress
                // dialog again.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getAttendance();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Holds the list it is given, not a copy, and shows only three keys of each map.
     */
    private class AttendanceAdp extends RecyclerView.Adapter<AttendanceAdp.RecyclerViewHolder> {
        ArrayList<HashMap<String, String>> arraylist;

        AttendanceAdp(ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
        }

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attendance, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // A key the row lacks gives null from the map, which is passed to notNullString with
            // "-" as the default text.
            HashMap<String, String> map = arraylist.get(position);
            holder.tvDate.setText(Const.notNullString(map.get("attendance_date"), "-"));
            holder.tvInTime.setText(Const.notNullString(map.get("in_time"), "-"));
            holder.tvOutTime.setText(Const.notNullString(map.get("out_time"), "-"));
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Looks up the three TextViews once per inflated row, so binding does not search the view
         * tree again.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate, tvInTime, tvOutTime;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvInTime = itemView.findViewById(R.id.tvInTime);
                tvOutTime = itemView.findViewById(R.id.tvOutTime);
            }
        }
    }
}
