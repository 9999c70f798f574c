/*
 * Lists the tokens the logged-in user raised today, inside the bottom-navigation shell of
 * BaseBNVActivity. getTodayToken builds a GET URL from saved login values and today's date. It
 * turns each JSON record into a map with lowercase keys and hands the list to TodayTokenAdp for
 * display. The first load and each swipe-to-refresh call it. A failed call offers a retry dialog
 * that calls it again. An "Unauthorised" reply clears the saved login id and returns to the login
 * screen.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmpTodayTaskActivity extends BaseBNVActivity {

    Context context = this;
    TodayTokenAdp adp;
    RecyclerView rvList;
    ImageView imgLogout;
    LinearLayout llNoData;
    TextView tvNoData;
    SwipeRefreshLayout srlView;
    /**
     * Rows of the latest response; each fetch replaces this list rather than adding to it.
     */
    ArrayList<HashMap<String, String>> todayTokenArray = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen layout is inflated into the inherited frameLayout, so the bottom navigation
        // from the base class stays around it.
        getLayoutInflater().inflate(R.layout.emp_todaytask_activity, frameLayout);

        // Tints the "today token" navigation icon and label with the accent colour to mark the
        // current tab.
        imgEmpTodayToken.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        tvEmpTodayToken.setTextColor(getResources().getColor(R.color.colorAccent));

        initView();
        imgLogout.setOnClickListener(clickListener);

        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTodayToken();
            }
        });
        // Initial load; later loads come from swipe-to-refresh or the retry dialog.
        getTodayToken();
    }

    private void initView() {
        rvList = findViewById(R.id.rvList);
        imgLogout = findViewById(R.id.imgLogout);
        srlView = findViewById(R.id.srlView);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
            }
        }
    };

    private void getTodayToken() {
        // The spinner is switched off in both the success and the failure callback, so every
        // request ends it.
        srlView.setRefreshing(true);
        // A fresh list keeps a refresh from stacking new rows on top of the old ones.
        todayTokenArray = new ArrayList<>();
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "TokenMasList?").buildUpon();
        builder.appendQueryParameter(Const.TokenID, "");
        builder.appendQueryParameter(Const.AssignedTo, "");
        // Only tokens raised by the saved login id are requested; empty parameters are still sent
        // so the query string always carries every key.
        builder.appendQueryParameter(Const.RaisedBy, Pref.getStringValue(context, Const.loginId, ""));
        builder.appendQueryParameter(Const.CustomerCode, "");
        // From and to creation dates are both today's date, formatted as "dd-MM-yyyy 00:00".
        builder.appendQueryParameter(Const.FromCreatedDate, new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + " 00:00");
        builder.appendQueryParameter(Const.ToCreatedDate, new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + " 00:00");
        builder.appendQueryParameter(Const.FromTokenDate, "");
        builder.appendQueryParameter(Const.ToTokenDate, "");
        builder.appendQueryParameter(Const.FromAssignDate, "");
        builder.appendQueryParameter(Const.ToAssignDate, "");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        builder.appendQueryParameter(Const.Status, "");
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                srlView.setRefreshing(false);
                try {
                    JSONObject response = new JSONObject(result);
                    // Only STATUS "1" (any case) counts as success; anything else goes to the
                    // error branch.
                    if (response.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = response.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object1 = jsonArray.optJSONObject(i);
                                Iterator<String> iter = object1.keys();
                                HashMap<String, String> hashMapdata = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key =
                                            iter.next();
                                    // Keys are lowercased and values trimmed, so a key such as
                                    // "Token_ID" is stored as "token_id", the form
                                    // onBindViewHolder reads.
                                    hashMapdata.put(key.toLowerCase(), object1.optString(key).trim());
                                }
                                todayTokenArray.add(hashMapdata);
                            }

                            // A new adapter is set on each successful load instead of updating the
                            // old one.
                            adp = new TodayTokenAdp(context, todayTokenArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            llNoData.setVisibility(View.GONE);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            // With an empty Data array, the empty-state view shows and the old
                            // rows are cleared, so stale tokens from an earlier load do not
                            // remain.
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context, response.optString("Message"));
                        }
                    } else {
                        // An "Unauthorised" message removes the saved login id. finishAffinity
                        // then closes this task's activities, so Back cannot return here after the
                        // login screen opens.
                        if (response.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("No token is made Today !");
                            rvList.setAdapter(null);
                            // A fallback text is passed along with the server Message for the
                            // error dialog.
                            Const.showErrorDialog(context, Const.notNullString(response.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    // Any parse failure shows one generic dialog and leaves the current list and
                    // empty-state view as they were.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String errormsg) {
                srlView.setRefreshing(false);
                // The retry action simply repeats the whole request, which turns the spinner back
                // on.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getTodayToken();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Binds one row per token map; it reads the lowercase keys produced by getTodayToken.
     */
    private class TodayTokenAdp extends RecyclerView.Adapter<TodayTokenAdp.RecyclerViewHolder> {
        Context context;
        ArrayList<HashMap<String, String>> arraylist;

        public TodayTokenAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_today_task, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TodayTokenAdp.RecyclerViewHolder holder, int position) {
            HashMap<String, String> item = arraylist.get(position);
            // token_date holds a date and a time joined by '+'. The first part goes to tvDate and
            // the second, when there is one, to tvTime.
            String[] dateTime = item.get("token_date").split("\\+");
            holder.tvTokenNo.setText(Const.notNullString(item.get("token_id"), "-"));
            holder.tvStatus.setText(Const.notNullString(item.get("status"), "-"));
            // Unlike the other fields, the customer name has no "-" fallback.
            holder.tvCustomerName.setText(item.get("partyname"));
            holder.tvAsignTo.setText(Const.notNullString(item.get("empname"), "-"));
            // split always returns at least one element, so index 0 is always present.
            holder.tvDate.setText(Const.notNullString(dateTime[0], "-"));
            // The length check covers a token_date with no '+', where only the date part exists.
            holder.tvTime.setText(Const.notNullString(dateTime.length > 1 ? dateTime[1] : "", "-"));
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Holds the six text views of a row so they are looked up once per view, not on every
         * bind.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvStatus, tvTokenNo, tvCustomerName, tvAsignTo, tvDate, tvTime;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvTokenNo = itemView.findViewById(R.id.tvTokenNo);
                tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
                tvAsignTo = itemView.findViewById(R.id.tvAsignTo);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvTime = itemView.findViewById(R.id.tvTime);
            }
        }
    }
}
