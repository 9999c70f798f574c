/*
 * Shows a paged list of service tokens for one status and lets the user take, assign or resume a
 * token. getTaskList posts the current status and page number, appends the parsed rows to
 * taskListArray and binds TaskListAdp to that list. A swipe, a tab tap or a flagged return resets
 * to page 1 with a fresh list, and scrolling to the end asks for the next page while loaded rows
 * differ from the server total. For an operator on NEW, each task load is followed by
 * getEnginList, which fills the engineer names for the assign picker; the refresh spinner stays on
 * until that reply, and the assign button checks it. A confirmed take or resume posts an update
 * through takeAsignOrResume and removes the row on success.
 */
package com.bw.sinsimliberty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.bw.sinsimliberty.Utils.Const.*;

/**
 * Screen state is shared between the activity and its inner adapter, which reads status, srlView,
 * enginArray, enginListArray and totalSize directly.
 */
public class EnginEmpCatActivity extends AppCompatActivity {
    Context context = this;
    /**
     * Sent as the Status filter and used by the adapter to choose each row's buttons; it starts
     * from the "title" extra and the tabs switch it between NEW and WAITING.
     */
    String status = "";
    Toolbar toolBar;
    TextView tvTitle, tvNew, tvWaiting, tvNoData, tvNot;
    /**
     * pageCount is 1-based and sent as PageNo; totalSize is TOT_RECORD from the last successful
     * page, lowered by removeItem, and compared with the loaded row count to decide whether more
     * pages exist.
     */
    int totalItemCount, visibleItemCount, pastVisiblesItems, pageCount = 1, totalSize = 0;
    /**
     * taskListArray gets a new instance on every reset, so a pending reply can tell by identity
     * whether its list is still current. enginListArray holds full engineer records and enginArray
     * only their names, in the same order.
     */
    ArrayList<HashMap<String, String>> taskListArray, enginListArray;
    ArrayList<String> enginArray;
    RecyclerView rvList;
    LocationManager locmanger;
    LinearLayout llNoData, llTab;
    SwipeRefreshLayout srlView;
    LinearLayoutManager lm;
    TaskListAdp adp;

    /**
     * Tab handler for the operator's NEW/WAITING strip: it restarts paging, highlights the tapped
     * tab, clears the other, switches status and reloads.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The page counter and list are reset before the request so the first page builds a
            // new adapter and any reply for the old list is ignored.
            pageCount = 1;
            taskListArray = new ArrayList<>();
            switch (v.getId()) {
                case R.id.tvNew:
                    tvNew.setTextColor(Color.WHITE);
                    tvWaiting.setTextColor(Color.BLACK);
                    // The selected tab gets the Const.setBackgoundLeftBorder drawable in the
                    // primary colour and white text; the other tab loses its background and turns
                    // black.
                    tvNew.setBackgroundDrawable(Const.setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    tvWaiting.setBackgroundDrawable(null);
                    status = "NEW";
                    getTaskList();
                    break;
                case R.id.tvWaiting:
                    tvNew.setTextColor(Color.BLACK);
                    tvWaiting.setTextColor(Color.WHITE);
                    tvWaiting.setBackgroundDrawable(Const.setBackgoundRightBorder(0, 40, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    tvNew.setBackgroundDrawable(null);
                    status = "WAITING";
                    getTaskList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_emp_cat_activity);
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The "title" extra picks the starting status. WAITING gets the title "Pending Tokens";
        // any other value is title-cased, so "COMPLETED" becomes "completed", then "C" plus
        // "ompleted", then "Completed Tokens".
        if (getIntent().hasExtra("title")) {
            status = getIntent().getStringExtra("title");
            if (status.equalsIgnoreCase("WAITING")) {
                tvTitle.setText("Pending Tokens");

                // Only operators see the tab strip, and the tab listeners are attached only here,
                // with WAITING drawn as selected to match the starting status.
                if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
                    llTab.setVisibility(View.VISIBLE);

                    tvNew.setOnClickListener(clickListener);
                    tvWaiting.setOnClickListener(clickListener);
                    tvNew.setTextColor(Color.BLACK);
                    tvWaiting.setTextColor(Color.WHITE);
                    tvWaiting.setBackgroundDrawable(Const.setBackgoundRightBorder(0, 40, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    tvNew.setBackgroundDrawable(null);
                } else {
                    status = getIntent().getStringExtra("title");
                }
            } else {
                tvTitle.setText(getIntent().hasExtra("title") ? (status.toLowerCase().substring(0, 1).toUpperCase() + status.toLowerCase().substring(1)) + " Tokens" : "Token List");
            }
        }

        // The refresh spinner cycles through these three colours while a request runs.
        srlView.setColorSchemeResources(android.R.color.holo_red_dark,
                R.color.colorPrimary,
                R.color.colorAccent);
        // Pull-to-refresh starts over at page 1 with a new list, which also makes the reply
        // rebuild the adapter.
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageCount = 1;
                taskListArray = new ArrayList<>();
                getTaskList();
            }
        });

        // Loads the next page on downward scrolls only. With 10 rows, 6 children laid out and the
        // first visible at 4, 6 + 4 >= 10 triggers it, unless a request is running or every row in
        // totalSize is already loaded.
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleItemCount = lm.getChildCount();
                    totalItemCount = lm.getItemCount();
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!srlView.isRefreshing()) {
                            // Before any reply both totalSize and the list size are 0, so no extra
                            // page is requested until the first page has arrived.
                            if (totalSize != taskListArray.size()) {
                                pageCount++;
                                getTaskList();
                            }
                        }
                    }
                }
            }
        });

        // The first page is loaded once the scroll and refresh listeners are in place.
        taskListArray = new ArrayList<>();
        getTaskList();
    }

    /**
     * Looks up every view field and attaches lm to the list; onCreate calls this first because the
     * toolbar and all later code use these fields.
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        toolBar = (Toolbar) findViewById(R.id.toolBar);
        llNoData = (LinearLayout) findViewById(R.id.llNoData);
        llTab = (LinearLayout) findViewById(R.id.llTab);
        tvNew = (TextView) findViewById(R.id.tvNew);
        tvWaiting = (TextView) findViewById(R.id.tvWaiting);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        srlView = (SwipeRefreshLayout) findViewById(R.id.srlView);
        tvNot = (TextView) findViewById(R.id.tvNot);
        rvList = (RecyclerView) findViewById(R.id.rvList);
        // The same layout manager is read by the scroll listener to find the last visible row.
        lm = new LinearLayoutManager(context);
        rvList.setLayoutManager(lm);

        // The tab strip's background comes from Const.setBackgoundBorder in the primary colour.
        llTab.setBackgroundDrawable(Const.setBackgoundBorder(2, 40, 0, getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * Requests one page of tokens for status and pageCount from TokenMasList. Turning the spinner
     * on here also marks a request in flight for the scroll listener and the operator's assign
     * button.
     */
    private void getTaskList() {
        srlView.setRefreshing(true);
        Map<String, String> hm = new HashMap<>();
        // Filters this screen does not use are sent as empty strings.
        hm.put(TokenID, "");
        // Only an Engineer viewing a status other than NEW is limited to their own emp code; an
        // Engineer on NEW and every other role send an empty AssignedTo.
        hm.put(AssignedTo, status.equals("NEW") || !Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("Engineer") ? "" : Pref.getStringValue(context, Const.loginEmpCode, ""));
        hm.put(RaisedBy, "");
        hm.put(CustomerCode, "");
        hm.put(FromTokenDate, "");
        hm.put(ToTokenDate, "");
        hm.put(FromAssignDate, "");
        hm.put(ToAssignDate, "");
        hm.put(CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        hm.put(Status, status);
        hm.put(PageNo, pageCount + "");
        hm.put(TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        // The list instance current when the request starts; the reply compares it by reference to
        // detect a reset in between.
        final ArrayList<HashMap<String, String>> requestedList = taskListArray;
        Const.callPostApi(context, Const.BaseUrl + "TokenMasList?", hm, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // A reply for a list that a tab switch has since replaced is dropped.
                if (requestedList != taskListArray) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        // optInt yields 0 if TOT_RECORD is missing, which then ends further paging
                        // once the loaded count reaches 0 again.
                        totalSize = jsonObject.optInt("TOT_RECORD");
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            // Each JSON row becomes a map with lowercased keys and trimmed string
                            // values, so the adapter reads keys such as "token_id" whatever case
                            // the server uses.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                Iterator<String> iterator = obj.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    hm.put(key.toLowerCase(), obj.optString(key).trim());
                                }
                                taskListArray.add(hm);
                            }

                            // Page 1 binds a new adapter to taskListArray; later pages append to
                            // that same list, which the adapter already holds, so
                            // notifyDataSetChanged is enough.
                            if (pageCount == 1) {
                                adp = new TaskListAdp(context, taskListArray);
                                rvList.setAdapter(adp);
                            }
                            adp.notifyDataSetChanged();

                            llNoData.setVisibility(View.GONE);
                        } else if (pageCount == 1) {
                            // Only an empty first page means no tokens. An empty later page keeps
                            // the loaded rows.
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("No Token Found !");
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context, jsonObject.optString("Message"));
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // Any other failure status shows the empty view and the server message, or
                        // a fallback text when the message is empty.
                        llNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("No Token Found !");
                        rvList.setAdapter(null);
                        Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
                // Also runs after a parse error. For an operator on NEW the spinner is left on
                // until the engineer list replies; in every other case it stops here.
                if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator") && status.equalsIgnoreCase("NEW")) {
                    getEnginList();
                } else {
                    srlView.setRefreshing(false);
                }
            }

            // On a failed call the spinner stops and a retry dialog offers to rerun getTaskList
            // with the same page and list.
            @Override
            public void onFailerResponse(String result) {
                srlView.setRefreshing(false);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getTaskList();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Reloads all engineers from EmpMasList with an empty EmpCode filter. Both lists are replaced
     * first, so until the reply the assign button sees an empty enginArray, or a running spinner.
     */
    private void getEnginList() {
        enginListArray = new ArrayList<>();
        enginArray = new ArrayList<>();
        Map<String, String> hm = new HashMap<>();
        hm.put(EmpCode, "");
        hm.put(CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        hm.put(TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        Const.callPostApi(context, Const.BaseUrl + "EmpMasList?", hm, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // The spinner stops before parsing, so the assign button becomes usable even if
                // this reply fails to parse.
                srlView.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                Iterator<String> iterator = obj.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    hm.put(key.toLowerCase(), obj.optString(key).trim());
                                }
                                enginListArray.add(hm);
                            }

                            // Names are copied in list order, so a position picked in the dialog
                            // indexes the matching record in enginListArray.
                            for (int i = 0; i < enginListArray.size(); i++) {
                                enginArray.add(enginListArray.get(i).get("emp_name"));
                            }
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } catch (JSONException e) {
                }
            }

            // A failed call stops the spinner and offers a retry of getEnginList alone.
            @Override
            public void onFailerResponse(String result) {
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

    /**
     * On return to this screen the list reloads from page 1 only when the boolean pref
     * "TaskDetailActivity" is true; removing it first makes that happen once per flag.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Pref.getBooleanValue(context, "TaskDetailActivity", false)) {
            Pref.removeValue(context, "TaskDetailActivity");
            pageCount = 1;
            taskListArray = new ArrayList<>();
            getTaskList();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * After the normal back handling, requests in Const.queue tagged "volly" are cancelled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Const.queue(context).cancelAll("volly");
    }

    /**
     * Binds token rows to the list it is given and runs the per-row actions: engineer pick,
     * confirmation and update request.
     */
    private class TaskListAdp extends RecyclerView.Adapter<TaskListAdp.RecyclerViewHolder> {
        ArrayList<HashMap<String, String>> arraylist;
        Context context;
        /**
         * Emp code sent as AssignedTo: the picked engineer for operators, the user's own code for
         * everyone else.
         */
        String selectedEngin = "";
        /**
         * Holds the engineer picker so the confirmation's Yes can dismiss it.
         */
        Dialog dialog;

        public TaskListAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_task, viewGroup, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // Row controls depend on role and status. Operators get "Take Assign to Engineer" on
            // NEW and kilometres on COMPLETED. Others get "Take Assign" on NEW, "Resume Token" on
            // HOLD, kilometres on COMPLETED, and never the assignee row.
            HashMap<String, String> hm = arraylist.get(position);
            if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
                if (status.equalsIgnoreCase("NEW")) {
                    holder.btnTakeAssign.setVisibility(View.VISIBLE);
                    holder.llAssignTo.setVisibility(View.GONE);
                    holder.btnTakeAssign.setText("Take Assign to Engineer");
                } else if (status.equalsIgnoreCase("COMPLETED")) {
                    holder.llKilometers.setVisibility(View.VISIBLE);
                    // A missing kilometres value is shown as "0".
                    holder.tvKilometers.setText(Const.notNullString(hm.get("kilometers"), "0"));
                }
            } else {
                if (status.equalsIgnoreCase("NEW") || status.equalsIgnoreCase("HOLD")) {
                    holder.btnTakeAssign.setVisibility(View.VISIBLE);
                    holder.btnTakeAssign.setText(status.equalsIgnoreCase("NEW") ? "Take Assign" : "Resume Token");
                } else if (status.equalsIgnoreCase("COMPLETED")) {
                    holder.llKilometers.setVisibility(View.VISIBLE);
                    holder.tvKilometers.setText(Const.notNullString(hm.get("kilometers"), "0"));
                }
                holder.llAssignTo.setVisibility(View.GONE);
            }

            // The emergency icon shows only when the "emergency" value is "true", in any letter
            // case.
            if (hm.get("emergency").equalsIgnoreCase("true")) {
                holder.imgEmergency.setVisibility(View.VISIBLE);
            } else {
                holder.imgEmergency.setVisibility(View.GONE);
            }

            // Token type "C" reads as Complain; every other value reads as Service.
            if (hm.get("token_type").equalsIgnoreCase("C")) {
                holder.tvTokenType.setText("Complain");
            } else {
                holder.tvTokenType.setText("Service");
            }
            holder.tvName.setText(Const.notNullString(hm.get("party_name"), "-"));
            // Mobile numbers get a "+91 " prefix and charges a rupee sign; empty values show "-".
            holder.tvMobile.setText(Const.isNotNull(hm.get("party_mobile")) ? "+91 " + hm.get("party_mobile") : "-");
            holder.tvAsignTo.setText(Const.notNullString(hm.get("emp_name"), "-"));
            holder.tvTokenNo.setText(Const.notNullString(hm.get("token_id"), "-"));
            holder.tvCharge.setText(Const.isNotNull(hm.get("charges")) ? "₹ " + hm.get("charges") : "-");
            // With both date and time present the text is "date, time"; with one of them, that one
            // alone; with neither, notNullString on the empty date gives "-".
            if (Const.isNotNull(hm.get("token_time"))) {
                if (Const.isNotNull(hm.get("token_date"))) {
                    holder.tvDate.setText(Const.notNullString(hm.get("token_date") + ", " + hm.get("token_time"), "-"));
                } else {
                    holder.tvDate.setText(Const.notNullString(hm.get("token_time"), "-"));
                }
            } else {
                holder.tvDate.setText(Const.notNullString(hm.get("token_date"), "-"));
            }

            // Operators must wait for the spinner to stop and need a non-empty engineer list
            // before the picker opens; other users take the token for themselves.
            holder.btnTakeAssign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
                        if (srlView.isRefreshing()) {
                            Toast.makeText(context, "Please wait some time..", Toast.LENGTH_SHORT).show();
                        } else if (enginArray.size() != 0) {
                            selectEnginDialog(hm.get("token_id"), position);
                        } else {
                            Const.showErrorDialog(context, "Engineer not found !");
                        }
                    } else {
                        // For non-operators the assignee is always the logged-in user's own emp
                        // code.
                        selectedEngin = Pref.getStringValue(context, Const.loginEmpCode, "");

                        // Resuming a HOLD token needs internet, GPS and fine-location permission.
                        // When permission is missing it is requested with code 11, and the request
                        // itself does not open the confirmation.
                        if (status.equalsIgnoreCase("HOLD")) {
                            locmanger = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            boolean gpsEnabled = locmanger.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            if (Const.isInternetConnected(context)) {
                                if (gpsEnabled) {
                                    if (ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(EnginEmpCatActivity.this, new String[]{ACCESS_FINE_LOCATION}, 11);
                                    } else {
                                        alertDialog(context, "Are you sure you want to Resume work on this Token ?", hm.get("token_id"), position);
                                    }
                                } else {
                                    // With GPS off, Const.displayLocationSettingsRequest is called
                                    // instead of asking to confirm.
                                    Const.displayLocationSettingsRequest(EnginEmpCatActivity.this);
                                }
                            } else {
                                Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            alertDialog(context, "Are you sure you want to Take this Token ?", hm.get("token_id"), position);
                        }
                    }
                }
            });

            // Tapping the row body opens TaskDetailActivity with the current status and the row's
            // map as extras.
            holder.llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, TaskDetailActivity.class);
                    i.putExtra("title", status);
                    i.putExtra("hm", hm);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Builds the operator's engineer picker from enginArray. selectedEngin is cleared first so
         * OK needs a fresh pick in this dialog.
         */
        private void selectEnginDialog(String tokenid, int pos) {
            dialog = new Dialog(context, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
            dialog.setContentView(R.layout.layout_select_engin);
            selectedEngin = "";

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ListView lvEngin = (ListView) dialog.findViewById(R.id.lvEngin);
            lvEngin.setAdapter(new ArrayAdapter<>(context, R.layout.layout_single_choice, enginArray));
            lvEngin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position indexes enginListArray, whose order matches the names
                    // shown, to get the emp_code.
                    selectedEngin = enginListArray.get(position).get("emp_code");
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK only asks to confirm; the picker stays open until Yes is tapped.
                    if (!Const.isNotNull(selectedEngin)) {
                        Toast.makeText(context, "Please select Engineer", Toast.LENGTH_SHORT).show();
                    } else {
                        alertDialog(context, "Are you sure you want to Take this Token ?", tokenid, pos);
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Shows a Yes/No confirmation. Yes closes it, also closes the picker for operators, and
         * sends the update for the given token and row position.
         */
        private void alertDialog(Context context, String msg, String tokenid, int pos) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
            builder.setTitle(R.string.appname);
            builder.setMessage(msg);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
                        // Only the operator path opened the picker, so only then is there a picker
                        // to close.
                        TaskListAdp.this.dialog.dismiss();
                    }
                    takeAsignOrResume(tokenid, pos);
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            alertDialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
            alertDialog.show();
            // The message view and buttons are styled after show() because AlertDialog builds them
            // then, and getButton returns null before that.
            TextView txtmsg = (TextView) alertDialog.findViewById(android.R.id.message);
            txtmsg.setTypeface(ResourcesCompat.getFont(context, R.font.averageaans));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        }

        /**
         * Posts an update (TransType "U") to TokenMasInUpDe carrying the token id, selectedEngin,
         * company and login token, with the other fields empty. A HOLD token is sent with Status
         * "IN PROGRESS" and no assign time; otherwise the current date and time go in AssignedDate
         * and AssignedTime with an empty Status.
         */
        private void takeAsignOrResume(String token, int pos) {
            Const.showProgress(context);
            Map<String, String> hm = new HashMap<>();
            hm.put(TransType, "U");
            hm.put(TokenID, token);
            hm.put(TokenDate, "");
            hm.put(TokenTime, "");
            hm.put(CustomerCode, "");
            hm.put(MachineNo, "");
            hm.put(Reason, "");
            hm.put(AssignedTo, selectedEngin);
            // The date uses the pattern dd-MMM-yyyy and the time HH:mm in 24-hour form, both in
            // the device's default locale.
            hm.put(AssignedDate, status.equalsIgnoreCase("HOLD") ? "" : new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
            hm.put(AssignedTime, status.equalsIgnoreCase("HOLD") ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            hm.put(SolvedDate, "");
            hm.put(SolvedTime, "");
            hm.put(SerialNo, "");
            hm.put(Charge, "");
            hm.put(CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
            hm.put(ProductCode, "");
            hm.put(EncodedImage, "");
            hm.put(ProductImage, "");
            hm.put(MobileNo, "");
            hm.put(Emergency, "");
            hm.put(Kilometers, "");
            hm.put(Location, "");
            hm.put(Status, status.equalsIgnoreCase("HOLD") ? "IN PROGRESS" : "");
            hm.put(TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

            Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", hm, new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Const.dismissProgress();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("Data");

                            if (jsonArray.length() != 0) {
                                // The update counts as done only when the first Data row has
                                // P_RETURN_ID "1"; otherwise that row's P_MESSAGE is shown.
                                if (jsonArray.optJSONObject(0).optString("P_RETURN_ID").equalsIgnoreCase("1")) {
                                    Const.showErrorDialog(context, status.equalsIgnoreCase("HOLD") ? "Token Resume Successfully !" : "Token Assign Successfully !");
                                    // The range change rebinds the rows after pos so their click
                                    // listeners pick up their new positions.
                                    if (removeItem(pos)) {
                                        notifyItemRemoved(pos);
                                        notifyItemRangeChanged(pos, getItemCount());
                                    }
                                } else {
                                    Const.showErrorDialog(context, jsonArray.optJSONObject(0).optString("P_MESSAGE"));
                                }
                            } else {
                                Const.showErrorDialog(context, jsonObject.optString("Message"));
                            }
                        } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    } catch (JSONException e) {
                        Const.showErrorDialog(context, "Something want wrong");
                    }
                }

                // A failed call hides the progress and offers a retry with the same token and row
                // position.
                @Override
                public void onFailerResponse(String result) {
                    Const.dismissProgress();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            takeAsignOrResume(token, pos);
                        }
                    };
                    Const.showErrorApiDialog(context, runnable);
                }
            });
        }

        /**
         * Removes row i if it exists: with 3 rows, i = 2 passes (3 >= 3) and i = 3 fails.
         * totalSize drops by one so the paging check still matches the loaded count.
         */
        private boolean removeItem(int i) {
            if (arraylist.size() >= i + 1) {
                arraylist.remove(i);
                totalSize--;
                // With the last row gone, the empty view shows and the adapter is detached.
                if (arraylist.size() == 0) {
                    llNoData.setVisibility(View.VISIBLE);
                    rvList.setAdapter(null);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Copies the given rows into a new list, so afterwards the adapter no longer shares
         * taskListArray.
         */
        public void setFilter(ArrayList<HashMap<String, String>> list) {
            arraylist = new ArrayList<>();
            arraylist.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Caches the row views that onBindViewHolder fills for each token.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llClick, llKilometers, llAssignTo;
            TextView tvDate, tvTokenNo, tvKilometers, tvTokenType, tvName, tvMobile, tvCharge, tvAsignTo;
            Button btnTakeAssign;
            ImageView imgEmergency;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                llClick = (LinearLayout) itemView.findViewById(R.id.llClick);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvTokenNo = (TextView) itemView.findViewById(R.id.tvTokenNo);
                llKilometers = (LinearLayout) itemView.findViewById(R.id.llKilometers);
                tvKilometers = (TextView) itemView.findViewById(R.id.tvKilometers);
                tvTokenType = (TextView) itemView.findViewById(R.id.tvTokenType);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                llAssignTo = (LinearLayout) itemView.findViewById(R.id.llAssignTo);
                btnTakeAssign = (Button) itemView.findViewById(R.id.btnTakeAssign);
                tvMobile = (TextView) itemView.findViewById(R.id.tvMobile);
                imgEmergency = (ImageView) itemView.findViewById(R.id.imgEmergency);
                tvCharge = (TextView) itemView.findViewById(R.id.tvCharge);
                tvAsignTo = (TextView) itemView.findViewById(R.id.tvAsignTo);
            }
        }
    }
}
