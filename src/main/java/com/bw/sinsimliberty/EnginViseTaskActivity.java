/*
 * Lists the employees of the login company from EmpMasList and leads on to one employee's tasks.
 * The title comes from the launching intent, or "User List" when none is given, and the same extra
 * decides where a tap goes. When the title is "IN PROGRESS" the tap opens TaskDetailActivity with
 * the employee code; any other title opens EnginEmpCatActivity. The list loads once in onCreate
 * and again on each swipe refresh, not on resume.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnginViseTaskActivity extends AppCompatActivity {

    Context context = this;
    Toolbar toolBar;
    TextView tvTitle, tvNoData;
    SwipeRefreshLayout srlView;
    LinearLayout llNoData;
    RecyclerView rvList;
    EnginListAdp adp;
    /**
     * Rebuilt on every request; the adapter keeps a reference to whichever list it was built with.
     */
    ArrayList<HashMap<String, String>> enginListArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_vise_task_activity);
        initView();

        // The same title extra is read again on each row tap and passed on to the next screen.
        if (getIntent().hasExtra("title")) {
            tvTitle.setText(getIntent().getStringExtra("title"));
        } else {
            tvTitle.setText("User List");
        }

        // The toolbar must become the action bar before getSupportActionBar can return it to
        // enable the up arrow.
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getEnginList();
            }
        });

        getEnginList();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tvTitle);
        toolBar = findViewById(R.id.toolBar);
        srlView = findViewById(R.id.srlView);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        rvList = findViewById(R.id.rvList);

        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Shows one employee name per row and sends taps on to the next screen, chosen by the incoming
     * title.
     */
    private class EnginListAdp extends RecyclerView.Adapter<EnginListAdp.RecyclerViewHolder> {
        Context context;
        ArrayList<HashMap<String, String>> arraylist;

        public EnginListAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_vise, parent, false);
            return new RecyclerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            HashMap<String, String> hm = arraylist.get(position);

            // The key is lowercase because getEnginList lowercases every field name.
            holder.tvName.setText(Const.notNullString(hm.get("emp_name1"), "-"));

            holder.llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A literal compare with equals is false for a missing title, so that case
                    // goes to EnginEmpCatActivity.
                    if ("IN PROGRESS".equals(getIntent().getStringExtra("title"))){
                        Intent intent = new Intent(context, TaskDetailActivity.class);
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("empcode", hm.get("emp_code"));
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, EnginEmpCatActivity.class);
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("empcode", hm.get("emp_code"));
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            LinearLayout llClick;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                llClick = itemView.findViewById(R.id.llClick);
            }
        }
    }

    /**
     * Empty EmpCode and RoleCode leave those filters open, so every employee of the login company
     * is requested.
     */
    private void getEnginList() {
        srlView.setRefreshing(true);
        // The list is replaced before the request is sent, but the adapter on screen still holds
        // the previous list until a reply arrives.
        enginListArray = new ArrayList<>();
        Uri.Builder uri = Uri.parse(Const.BaseUrl + "EmpMasList?").buildUpon();
        uri.appendQueryParameter(Const.EmpCode, "");
        uri.appendQueryParameter(Const.RoleCode, "");
        uri.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        uri.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        Const.callGetApi(context, uri.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                srlView.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // STATUS "1" marks success; an empty Data array shows the no-data panel
                    // instead of rows.
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                Iterator<String> sub_keys_ = jsonObject1.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (sub_keys_.hasNext()) {
                                    String item = sub_keys_.next();
                                    hm.put(item.toLowerCase(), jsonObject1.optString(item).trim());
                                }
                                enginListArray.add(hm);
                            }
                            adp = new EnginListAdp(context, enginListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            llNoData.setVisibility(View.GONE);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            rvList.setAdapter(null);
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        // An Unauthorised reply clears the stored login and clears the task back
                        // to the login screen.
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        llNoData.setVisibility(View.VISIBLE);
                        // Here the server's Message itself becomes the no-data text.
                        tvNoData.setText(jsonObject.optString("Message"));
                        rvList.setAdapter(null);
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                srlView.setRefreshing(false);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getEnginList();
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

}
