/*
 * Shows an employee's travel report for a chosen date range and sums the kilometres. The user
 * picks dates in dialogs, then a search posts the range with the employee code from the launching
 * intent and the stored company code and token. Reply rows fill a list, and each row's button
 * hands that day to the route map screen through the shared Const.hmMap. An "Unauthorised" reply
 * sends the user back to login, other failures show the empty panel with a dialog, and a network
 * failure offers a retry of the same search.
 */
package com.bw.sinsimliberty;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackReportActivity extends AppCompatActivity {

    Toolbar toolBar;

    LinearLayout llTotal,llNoData;
    EditText etFromDate, etToDate;
    Button btnSearch, btnClear;
    RecyclerView rvList;
    TrackReportAdp adp;
    /**
     * Rows of the last successful search, each keyed "location", "kilometers" and "travel_date"; a
     * new list replaces it at the start of every search.
     */
    ArrayList<HashMap<String, String>> arrayhmReport;
    TextView tvTotalKm;
    /**
     * Running kilometre sum for the current rows; it is reset to 0 before each request so repeated
     * searches do not add onto each other.
     */
    double totalKm = 0;

    /**
     * Assigned during construction, so listeners and the adapter share this activity as their
     * context.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_report_activity);
        initView();
    }

    private void initView() {
        toolBar = findViewById(R.id.toolBar);
        llTotal = findViewById(R.id.llTotal);
        etFromDate = findViewById(R.id.etFromDate);
        etToDate = findViewById(R.id.etToDate);
        btnSearch = findViewById(R.id.btnSearch);
        btnClear = findViewById(R.id.btnClear);
        rvList = findViewById(R.id.rvList);
        tvTotalKm = findViewById(R.id.tvTotalKm);
        llNoData = findViewById(R.id.llNoData);

        // The list needs a layout manager before any adapter can lay out rows.
        rvList.setLayoutManager(new LinearLayoutManager(context));
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        etFromDate.setOnClickListener(clickListener);
        etToDate.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnClear.setOnClickListener(clickListener);

        // The To field defaults to today in dd-MM-yyyy, the same day-month-year pattern the
        // pickers write and later split on "-".
        etToDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));

        // Gaining focus is routed into the click listener, so reaching the field by focus opens
        // the same date dialog as tapping it.
        etFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true){
                    etFromDate.performClick();
                }
            }
        });

        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true){
                    etToDate.performClick();
                }
            }
        });

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id; a view not listed here does nothing.
            switch (view.getId()) {
                case R.id.btnSearch:
                    getTrackReport();
                    break;
                case R.id.etFromDate:
                    openFromDatePickerDialog();
                    break;
                case R.id.etToDate:
                    openToDatePickerDialog();
                    break;
                // After clearing, a search sends empty strings for both bounds through the
                // fallback below.
                case R.id.btnClear:
                    etFromDate.setText("");
                    etToDate.setText("");
                    break;
            }
        }
    };

    private void getTrackReport(){
            Const.showProgress(context);
            // Fresh list and total for this search; the previous adapter stays on screen until a
            // non-empty successful reply replaces it.
            arrayhmReport = new ArrayList<>();
            totalKm = 0;
            Map<String, String> map = new HashMap<>();

            // The employee code is read from the "id" extra, so the screen must be started with
            // that extra.
            map.put(Const.EmpCode,getIntent().getStringExtra("id"));

            map.put(Const.CompCode, (Pref.getStringValue(context, Const.loginCompCode,""))) ;

            // A missing bound falls back to the other date
            map.put(Const.FromDate, (Const.isEmpty(etFromDate) ? (Const.isEmpty(etToDate) ? "" : Const.dateForChange(etToDate.getText().toString())) : Const.dateForChange(etFromDate.getText().toString()))) ;

            // Mirror of the From rule: if only From is filled, both bounds carry that one day and
            // the search covers a single day.
            map.put(Const.ToDate, (Const.isEmpty(etToDate) ? (Const.isEmpty(etFromDate) ? "" : Const.dateForChange(etFromDate.getText().toString())) : Const.dateForChange(etToDate.getText().toString())));

            map.put(Const.TokenNo,(Pref.getStringValue(context, Const.loginToken,""))) ;

            // Posts the parameter map to EmpTravelList; the result arrives in one of the two
            // callbacks below, each of which first dismisses the progress dialog.
            Const.callPostApi(context, Const.BaseUrl + "EmpTravelList?", map, new VolleyCallback() {
                        @Override
                        public void onSuccessResponse(String result) {
                            Const.dismissProgress();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // A STATUS of "1" (case-insensitive) is the success case; anything
                                // else goes to the Unauthorised or error branch.
                                if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                                    // An empty Data array counts as no data even though the status
                                    // was successful.
                                    if(jsonArray.length() != 0)
                                    {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject data = jsonArray.optJSONObject(i);

                                            HashMap<String, String> map = new HashMap<>();

                                            map.put("location", data.optString("LOCATION"));
                                            map.put("kilometers", data.optString("KILOMETERS"));
                                            map.put("travel_date", data.optString("TRAVEL_DATE"));

                                            // A kilometre value that notNullString rejects counts
                                            // as 0; for rows of 12.5, 7 and such a value the total
                                            // is 19.5, shown as "19.50 Km".
                                            totalKm = totalKm + Double.parseDouble(Const.notNullString(map.get("kilometers"),"0"));

                                            arrayhmReport.add(map);
                                        }
                                        // A new adapter is bound to this search's list each time
                                        // rather than refilling an old one.
                                        adp = new TrackReportAdp(context, arrayhmReport);
                                        rvList.setAdapter(adp);
                                        adp.notifyDataSetChanged();

                                        // Formats with the default locale and two decimals.
                                        tvTotalKm.setText((String.format("%.2f",totalKm) + " Km"));

                                        rvList.setVisibility(View.VISIBLE);
                                        llTotal.setVisibility(View.VISIBLE);
                                        llNoData.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        // No rows: the list and total are hidden, the empty panel
                                        // is shown, and the server's Message is displayed.
                                        rvList.setVisibility(View.GONE);
                                        llTotal.setVisibility(View.GONE);
                                        llNoData.setVisibility(View.VISIBLE);
                                        Const.showErrorDialog(context,jsonObject.optString("Message"));
                                    }
                                }
                                else {
                                    // On an "Unauthorised" message the stored login id is removed
                                    // and login opens; finishAffinity closes this activity and
                                    // those below it in the task, so back does not return here.
                                    if(jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                                    {
                                        Pref.removeValue(context,Const.loginId);
                                        startActivity(new Intent(context,LoginActivity.class));
                                        finishAffinity();
                                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                                    }
                                    else
                                    {
                                        rvList.setVisibility(View.GONE);
                                        llTotal.setVisibility(View.GONE);
                                        llNoData.setVisibility(View.VISIBLE);
                                        Const.showErrorDialog(context,Const.notNullString(jsonObject.optString("Message"),"Something want wrong !"));
                                    }
                                }
                            } catch (JSONException e) {
                                // A reply that is not valid JSON only shows a dialog; list and
                                // panel visibility stay as they were.
                                Const.showErrorDialog(context, "Something want wrong");
                            }
                        }

                        @Override
                        public void onFailerResponse(String errorCode) {
                            Const.dismissProgress();
                // The retry reruns the whole search, reading the date fields as they stand when
                // the user taps it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                                getTrackReport();
                    }
                };
                            Const.showErrorApiDialog(context, runnable);
                        }
                    }
            );
        }


    private void openFromDatePickerDialog() {
        int dAY, MONTH, YEAR;
        // The picker opens on the field's current date, or on today when the field is empty.
        if (Const.isEmpty(etFromDate)) {
            dAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            MONTH = Calendar.getInstance().get(Calendar.MONTH);
            YEAR = Calendar.getInstance().get(Calendar.YEAR);
        } else {
            String s = etFromDate.getText().toString().trim();
            // The text is split on "-" as day-month-year; the field stores a 1-based month while
            // DatePickerDialog takes a 0-based one, so month 11 in the text opens at index 10.
            String[] dateAry = s.split("-");
            dAY = Integer.parseInt(dateAry[0]);
            MONTH = (Integer.parseInt(dateAry[1]) - 1);
            YEAR = Integer.parseInt(dateAry[2]);
        }

        DatePickerDialog DialogDate = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                //Set Date
                String myDate = "";
                String myMonth = "";
                Integer NO = 1;

                // Day and month are padded to two digits so the text keeps the dd-MM-yyyy shape,
                // e.g. day 7 and month index 2 become "07" and "03".
                NO = datePicker.getDayOfMonth();
                if (NO.toString().length() == 1) {
                    myDate = "0" + NO;
                } else {
                    myDate = NO + "";
                }
                //Set Month
                NO = datePicker.getMonth() + 1;
                if (NO.toString().length() == 1) {
                    myMonth = "0" + NO;
                } else {
                    myMonth = NO + "";
                }
                //Set Year
                etFromDate.setText(myDate + "-" + myMonth + "-" + datePicker.getYear());

                // To is left alone when compareDate accepts the new pair or To is empty; otherwise
                // To is overwritten with the day just picked, giving a one-day range.
                if ((Const.compareDate(etFromDate.getText().toString(), etToDate.getText().toString()) == true || Const.isEmpty(etToDate) == true)) {

                } else {
                    etToDate.setText(myDate + "-" + myMonth + "-" + datePicker.getYear());
                }
            }
        }, YEAR, MONTH, dAY);
        // The latest selectable moment is now minus ten seconds, which rules out future days while
        // leaving today selectable.
        DialogDate.getDatePicker().setMaxDate(new Date().getTime() - 10000);
        DialogDate.show();
    }

    private void openToDatePickerDialog() {
        int dAY, MONTH, YEAR;

        // Same opening rule as the From picker: the field's date, or today when empty.
        if (Const.isEmpty(etToDate)) {
            dAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            MONTH = Calendar.getInstance().get(Calendar.MONTH);
            YEAR = Calendar.getInstance().get(Calendar.YEAR);
        } else {
            String s = etToDate.getText().toString().trim();
            String[] dateAry = s.split("-");
            dAY = Integer.parseInt(dateAry[0]);
            MONTH = (Integer.parseInt(dateAry[1]) - 1);
            YEAR = Integer.parseInt(dateAry[2]);
        }

        DatePickerDialog DialogDate = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                //Set Date
                String myDate = "";
                String myMonth = "";
                Integer NO = 1;

                // Same two-digit padding as the From picker, so both fields share one format.
                NO = datePicker.getDayOfMonth();
                if (NO.toString().length() == 1) {
                    myDate = "0" + NO;
                } else {
                    myDate = NO + "";
                }
                //Set Month
                NO = datePicker.getMonth() + 1;
                if (NO.toString().length() == 1) {
                    myMonth = "0" + NO;
                } else {
                    myMonth = NO + "";
                }
                //Set Year
                etToDate.setText(myDate + "-" + myMonth + "-" + datePicker.getYear());
            }
        }, YEAR, MONTH, dAY);
        // The earliest selectable day comes from the From field via Const.timeTomss, so To cannot
        // be picked before From; the listener itself does no range check.
        DialogDate.getDatePicker().setMinDate(Const.timeTomss(etFromDate.getText().toString()));
        DialogDate.getDatePicker().setMaxDate(new Date().getTime() - 10000);
        DialogDate.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Adapter over the list passed in; it keeps that reference, so the row count always follows
     * that list.
     */
    private class TrackReportAdp extends RecyclerView.Adapter<TrackReportAdp.RecyclerViewHolder> {

        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        private TrackReportAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public TrackReportAdp.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_track_report, parent, false);
            return new TrackReportAdp.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackReportAdp.RecyclerViewHolder holder, final int position) {

            // Held final so the click listener below captures this position's row.
            final HashMap<String, String> map = arraylist.get(position);
            // Missing date shows "-" and missing kilometres "0", matching the total's fallback.
            holder.tvDate.setText(Const.notNullString(map.get("travel_date"),"-"));

            holder.tvKm.setText(Const.notNullString(map.get("kilometers"),"0") + " Km");

            holder.btnDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location value is expected to be a JSON array string of points; if
                    // parsing fails, data stays an empty array and the not-available message is
                    // shown.
                    if(Const.isNotNull(map.get("location"))) {
                        JSONArray data = new JSONArray();
                        try {
                            data = (new JSONArray(map.get("location")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A route needs at least two points
                        if(data.length() > 1) {
                            // The row is handed over through the shared Const.hmMap field rather
                            // than intent extras, so it is set before the map screen starts.
                            Const.hmMap = map;
                            startActivity(new Intent(context, RouteMapActivity.class));
                        }
                        else
                        {
                            Const.showErrorDialog(context,"Location detail not available on this date.");
                        }
                    }
                    else
                    {
                        // Shown when the row has no usable location value at all.
                        Const.showErrorDialog(context,"Location detail not available on this date.");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Caches the row's views once per holder so binding does not look them up again.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate, tvKm;
            ImageButton btnDetail;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                tvDate = itemView.findViewById(R.id.tvDate);
                btnDetail = itemView.findViewById(R.id.btnDetail);
                tvKm = itemView.findViewById(R.id.tvKm);
            }
        }

    }
}
