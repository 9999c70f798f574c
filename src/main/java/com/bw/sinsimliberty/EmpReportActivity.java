/*
 * Lets a user filter a token report by status and by a token-date range, fetch the matching
 * records from a remote list endpoint, and view them as rows in a RecyclerView. onCreate finds the
 * views and builds capitalised status labels from a string array. Those labels go into checkArray,
 * which the selection dialog lists, and into checkedhm, which holds whether each label is
 * selected. The checkboxes, the selection dialog and the clear actions all read or write
 * checkedhm, and the dialog's Done button joins the selected labels into etStatus. Search sends
 * the date fields, etStatus and the stored login values as query parameters. Each JSON record in
 * the reply becomes a map with lower-cased keys, and ReportAdp turns each map into a row.
 */
package com.bw.sinsimliberty;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmpReportActivity extends AppCompatActivity {

    EditText etStatus, etFromDate, etToDate;
    Button btnSearch, btnClear;
    TextView tvNoData;
    RecyclerView rvList;
    ReportAdp adp;
    LinearLayout llHeader, llNoData;
    ImageView imgLogout;
    Toolbar toolBar;
    CheckBox cbCompleted, cbHold, cbWaiting, cbNew, cbInProgress;

    /**
     * Raw status array from resources; every loop that reads it starts at index 1, so entry 0
     * never becomes a selectable label.
     */
    String[] strings;
    /**
     * Maps each status label to whether it is selected. Its keys use the same capitalisation as
     * checkArray, so a lookup by a dialog list item finds its entry.
     */
    HashMap<String, Boolean> checkedhm = new HashMap<>();
    /**
     * Kept as a field so the search TextWatcher can reach the filter of the adapter built by the
     * latest openSelection call.
     */
    ArrayAdapter<String> adapter;
    Context context = this;
    ArrayList<String> checkArray = new ArrayList<>();

    /**
     * Replaced by a new list on each search, so a new result set never appends to the old one.
     */
    ArrayList<HashMap<String, String>> reportArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById only finds views in the
        // inflated content.
        setContentView(R.layout.emp_report_activity);

        initView();
        // toolBar is assigned inside initView, so this call has to follow it.
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each entry from index 1 is lower-cased and then gets its first letter upper-cased, so an
        // entry such as "HOLD" becomes "Hold". Entries must be non-empty, since substring(0, 1)
        // throws on an empty string.
        strings = getResources().getStringArray(R.array.tokenstatusarray);
        for (int i = 1; i < strings.length; i++) {
            checkArray.add(strings[i].toLowerCase().substring(0, 1).toUpperCase() + strings[i].toLowerCase().substring(1));
            checkedhm.put(strings[i].toLowerCase().substring(0, 1).toUpperCase() + strings[i].toLowerCase().substring(1), false);
        }
        // The to-date defaults to today in dd-MM-yyyy, the same format the date pickers parse by
        // splitting on "-".
        etToDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));

        etToDate.setOnClickListener(clickListener);
        etFromDate.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnClear.setOnClickListener(clickListener);
        etStatus.setOnClickListener(clickListener);

        // A tap on an unfocused field gives it focus, and this listener then opens the picker.
        // Taps on a field that already has focus reach clickListener instead, so the two listeners
        // are both needed.
        etFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    openFromDatePickerDialog();
                }
            }
        });
        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    openToDatePickerDialog();
                }
            }
        });
        etStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    openSelection(etStatus, checkArray, "Select Status");
                }
            }
        });

        // Each status checkbox selects its status in checkedhm when checked and clears it when
        // unchecked: the selection the status dialog shows and Done writes out.
        cbCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbCompleted.setTextColor(getResources().getColor(R.color.colorAccent));
                    // The key is the checkbox's own displayed text, so it selects a dialog entry
                    // only when that text equals a label built from the status array.
                    checkedhm.put(cbCompleted.getText().toString(), true);
                } else {
                    cbCompleted.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbCompleted.getText().toString(), false);
                }
            }
        });

        cbHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbHold.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbHold.getText().toString(), true);
                } else {
                    cbHold.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbHold.getText().toString(), false);
                }
            }
        });

        cbWaiting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbWaiting.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbWaiting.getText().toString(), true);
                } else {
                    cbWaiting.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbWaiting.getText().toString(), false);
                }
            }
        });
        cbNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbNew.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbNew.getText().toString(), true);
                } else {
                    cbNew.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbNew.getText().toString(), false);
                }
            }
        });
        cbInProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbInProgress.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbInProgress.getText().toString(), true);
                } else {
                    cbInProgress.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbInProgress.getText().toString(), false);
                }
            }
        });
    }

    /**
     * A single listener serves the date fields, the status field and the buttons, and dispatches
     * on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.etFromDate:
                    openFromDatePickerDialog();
                    break;
                case R.id.etToDate:
                    openToDatePickerDialog();
                    break;
                case R.id.etStatus:
                    openSelection(etStatus, checkArray, "Select Status");
                    break;
                case R.id.btnSearch:
                    getReport();
                    break;
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
                case R.id.btnClear:
                    clearForm();
                    break;
            }
        }
    };

    private void initView() {
        imgLogout = findViewById(R.id.imgLogout);
        toolBar = findViewById(R.id.toolBar);
        llNoData = findViewById(R.id.llNoData);
        llHeader = findViewById(R.id.llHeader);
        btnSearch = findViewById(R.id.btnSearch);
        btnClear = findViewById(R.id.btnClear);
        etStatus = findViewById(R.id.etStatus);
        tvNoData = findViewById(R.id.tvNoData);
        etToDate = findViewById(R.id.etToDate);
        etFromDate = findViewById(R.id.etFromDate);
        cbWaiting = findViewById(R.id.cbWaiting);
        cbHold = findViewById(R.id.cbHold);
        cbCompleted = findViewById(R.id.cbCompleted);
        cbNew = findViewById(R.id.cbNew);
        cbInProgress = findViewById(R.id.cbInProgress);
        rvList = findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Shows a progress indicator before the request, and both callbacks dismiss it. Every query
     * parameter is appended, even the blank ones, so the server receives each key. Only the
     * token-date range, status, company code and token carry values.
     */
    private void getReport() {
        Const.showProgress(context);

        reportArray = new ArrayList<>();
        Uri.Builder buildr = Uri.parse(Const.BaseUrl + "TokenMasList?").buildUpon();
        buildr.appendQueryParameter(Const.TokenID, "");
        buildr.appendQueryParameter(Const.AssignedTo, "");
        buildr.appendQueryParameter(Const.RaisedBy, "");
        buildr.appendQueryParameter(Const.CustomerCode, "");
        buildr.appendQueryParameter(Const.FromCreatedDate, "");
        buildr.appendQueryParameter(Const.ToCreatedDate, "");
        // The dd-MM-yyyy text gets " 00:00" appended, so both range bounds are sent at midnight.
        // An empty field is sent as a blank value.
        buildr.appendQueryParameter(Const.FromTokenDate, Const.isEmpty(etFromDate) ? "" : etFromDate.getText().toString() + " 00:00");
        buildr.appendQueryParameter(Const.ToTokenDate, Const.isEmpty(etToDate) ? "" : etToDate.getText().toString() + " 00:00");
        buildr.appendQueryParameter(Const.FromAssignDate, "");
        buildr.appendQueryParameter(Const.ToAssignDate, "");
        buildr.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        // Done joins the labels with ", ", and this replace removes the spaces, so "Hold, New" is
        // sent as "Hold,New".
        buildr.appendQueryParameter(Const.Status, Const.isEmpty(etStatus) ? "" : etStatus.getText().toString().replace(", ", ","));
        buildr.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callGetApi(context, buildr.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject obj = new JSONObject(result);
                    // A STATUS of "1" means the response carries data. Any other value falls
                    // through to the message checks below.
                    if (obj.optString("STATUS").equalsIgnoreCase("1")) {

                        JSONArray ja = obj.optJSONArray("Data");
                        if (ja.length() != 0) {
                            for (int j = 0; j < ja.length(); j++) {
                                JSONObject jo = ja.optJSONObject(j);
                                Iterator<String> iterator = jo.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    // Keys are lower-cased and values trimmed, because ReportAdp
                                    // looks up fields by lower-case names such as "token_date".
                                    // optString turns a JSON null into the text "null", which the
                                    // adapter checks for.
                                    hm.put(key.toLowerCase(), jo.optString(key).trim());
                                }
                                reportArray.add(hm);
                            }
                            // A new adapter is created for every successful search and bound to
                            // the list.
                            adp = new ReportAdp(context, reportArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();

                            llHeader.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                        } else {
                            llHeader.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            Const.showErrorDialog(context, Const.notNullString(obj.optString("Message"), "No Data Found !"));
                            rvList.setAdapter(null);
                        }
                    } else {
                        // On an "Unauthorised" message the stored login id is removed and
                        // LoginActivity is opened. finishAffinity closes this task's activities,
                        // so Back cannot return to the report.
                        if (obj.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            llHeader.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            Const.showErrorDialog(context, Const.notNullString(obj.optString("Message"), "No Data Found !"));
                            rvList.setAdapter(null);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure shows a generic error dialog; the progress indicator was
                    // already dismissed above.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                // The retry action calls getReport again and rebuilds the query from whatever the
                // fields hold at that moment.
                Runnable mRunnable = new Runnable() {
                    public void run() {
                        getReport();
                    }
                };
                Const.showErrorApiDialog(context, mRunnable);
            }
        });
    }

    /**
     * Resets every status in checkedhm to unselected and empties all three fields. With the
     * to-date cleared, the next search sends a blank ToTokenDate.
     */
    private void clearForm() {
        for (int i = 1; i < strings.length; i++) {
            checkedhm.put(strings[i].toLowerCase().substring(0, 1).toUpperCase() + strings[i].toLowerCase().substring(1), false);
        }
        etFromDate.setText("");
        etToDate.setText("");
        etStatus.setText("");
    }


    /**
     * Seeds the picker with today's date when the field is empty, otherwise with the date parsed
     * from the field. DatePicker months are 0-based, so for "07-11-yyyy" the code passes day 7 and
     * month 10.
     */
    private void openFromDatePickerDialog() {
        int day;
        int month;
        int year;
        if (Const.isEmpty(etFromDate)) {
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            month = Calendar.getInstance().get(Calendar.MONTH);
            year = Calendar.getInstance().get(Calendar.YEAR);
        } else {
            String date = etFromDate.getText().toString().trim();
            String[] dateArray = date.split("-");
            day = Integer.parseInt(dateArray[0]);
            month = Integer.parseInt(dateArray[1]) - 1;
            year = Integer.parseInt(dateArray[2]);
        }
        DatePickerDialog fromDatePickerDialog = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Day and month are padded to two digits, so day 5 becomes "05" and month index 2
                // becomes "03", keeping the dd-MM-yyyy format the parsers expect.
                String day = view.getDayOfMonth() + "";
                if ((view.getDayOfMonth() + "").length() == 1) {
                    day = "0" + view.getDayOfMonth();
                }
                String month = (view.getMonth() + 1) + "";
                if (((view.getMonth() + 1) + "").length() == 1) {
                    month = "0" + (view.getMonth() + 1);
                }
                etFromDate.setText(day + "-" + month + "-" + view.getYear());

                // When Const.compareDate returns false for the new from-date and the current
                // to-date, a non-empty to-date is set to the same date as the from-date. An empty
                // to-date is left empty.
                if (!(Const.compareDate(etFromDate.getText().toString(), etToDate.getText().toString()))) {
                    if (!(Const.isEmpty(etToDate))) {
                        etToDate.setText(day + "-" + month + "-" + view.getYear());
                    }
                }
            }
        }, year, month, day);

        // The upper bound is the current time minus ten seconds, so the picker offers no future
        // day.
        fromDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime() - 10000);
        fromDatePickerDialog.show();
    }


    /**
     * Parses the to-date field the same way as the from-date picker and writes its choice back in
     * the same padded dd-MM-yyyy form.
     */
    private void openToDatePickerDialog() {
        int day;
        int month;
        int year;
        if (Const.isEmpty(etToDate)) {
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            month = Calendar.getInstance().get(Calendar.MONTH);
            year = Calendar.getInstance().get(Calendar.YEAR);
        } else {
            String date = etToDate.getText().toString().trim();
            String[] dateArray = date.split("-");
            day = Integer.parseInt(dateArray[0]);
            month = Integer.parseInt(dateArray[1]) - 1;
            year = Integer.parseInt(dateArray[2]);
        }
        DatePickerDialog toDatePickerDialog = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String day = view.getDayOfMonth() + "";
                if ((view.getDayOfMonth() + "").length() == 1) {
                    day = "0" + view.getDayOfMonth();
                }
                String month = (view.getMonth() + 1) + "";
                if (((view.getMonth() + 1) + "").length() == 1) {
                    month = "0" + (view.getMonth() + 1);
                }
                etToDate.setText(day + "-" + month + "-" + view.getYear());
            }
        }, year, month, day);
        // The lower bound comes from Const.timeTomss applied to the from-date text; the upper
        // bound matches the from-date picker's.
        toDatePickerDialog.getDatePicker().setMinDate(Const.timeTomss(etFromDate.getText().toString()));
        toDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime() - 10000);
        toDatePickerDialog.show();
    }


    /**
     * Builds a new dialog on each call. Its list adapter reads and toggles checkedhm directly, so
     * a selection stays in the map after the dialog closes until Clear or clearForm resets it.
     */
    private void openSelection(EditText etSelection, ArrayList<String> selectionArray, String title) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_selection_dialog);
        Button btnDone = dialog.findViewById(R.id.btnDone);
        Button btnClose = dialog.findViewById(R.id.btnClear);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = dialog.findViewById(R.id.etSearch);
        ListView listView = dialog.findViewById(R.id.listView);

        tvTitle.setText(title);
        btnDone.setVisibility(View.VISIBLE);

        // Assigned to the field, so the search TextWatcher filters this dialog's list.
        adapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, selectionArray) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TypedValue typedValue;
                final View view = super.getView(position, convertView, parent);
                final TextView tv = (TextView) view;
                try {
                    // A label with no entry in checkedhm makes get return null, and unboxing it
                    // throws a NullPointerException. The catch then draws the row as unselected.
                    if (checkedhm.get(getItem(position))) {
                        view.setBackgroundColor(getResources().getColor(R.color.darkGray));
                        tv.setTextColor(Color.WHITE);
                    } else {
                        typedValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                        view.setBackgroundResource(typedValue.resourceId);
                        tv.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    typedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    view.setBackgroundResource(typedValue.resourceId);
                    tv.setTextColor(Color.BLACK);
                }
                // A click listener is attached on every bind and toggles both the row's colours
                // and the map entry at once. Done only copies the selection into etStatus; it is
                // not needed to keep the selection.
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // getItem resolves the position against the filtered list, so a click
                            // toggles the label shown in that row even while a search filter is
                            // active.
                            if (checkedhm.get(getItem(position))) {
                                TypedValue typedValue = new TypedValue();
                                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                                view.setBackgroundResource(typedValue.resourceId);
                                tv.setTextColor(Color.BLACK);
                                checkedhm.put(getItem(position), false);
                            } else {
                                view.setBackgroundColor(getResources().getColor(R.color.darkGray));
                                tv.setTextColor(Color.WHITE);
                                checkedhm.put(getItem(position), true);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                return view;
            }
        };

        listView.setAdapter(adapter);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the selected keys in HashMap iteration order, which need not follow the
                // array order. List.toString gives "[Hold, New]", and removing the brackets leaves
                // "Hold, New".
                ArrayList<String> selected = new ArrayList<String>();
                for (String key : checkedhm.keySet()) {
                    if (checkedhm.get(key)) {
                        selected.add(key);
                    }
                }
                etStatus.setText(selected.toString().replace("[", "").replace("]", ""));
                dialog.dismiss();
            }
        });

        // The dialog's clear button resets every label to unselected and empties the field passed
        // in as etSelection.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 1; i < strings.length; i++) {
                    checkedhm.put(strings[i].toLowerCase().substring(0, 1).toUpperCase() + strings[i].toLowerCase().substring(1), false);
                }
                etSelection.setText("");
                dialog.dismiss();
            }
        });

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. A finger lifted
                // within its width from the right edge counts as a tap on the clear icon.
                Drawable drawable = etSearch.getCompoundDrawables()[2];
                if (event.getAction() == MotionEvent.ACTION_UP && drawable != null && event.getX() >= (etSearch.getWidth() - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                    // Emptying the text also fires the TextWatcher, which refilters the list back
                    // to every label.
                    etSearch.setText("");
                    etSearch.setCompoundDrawables(null, null, null, null);
                    return true;
                }
                return false;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The tinted close icon appears only while the search text is non-empty.
                if (!charSequence.toString().equalsIgnoreCase("")) {
                    Drawable img = DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.ic_close));
                    DrawableCompat.setTint(img, Color.BLACK);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                } else {
                    etSearch.setCompoundDrawables(null, null, null, null);
                }
            }

            public void afterTextChanged(Editable editable) {
                // Runs ArrayAdapter's default filter, which matches case-insensitively on the
                // start of the label or of one of its words.
                adapter.getFilter().filter(editable.toString());
            }
        });
        dialog.show();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the system Back action.
        onBackPressed();
        return true;
    }

    /**
     * Binds each lower-cased record map to a report row. Most fields pass a "-" fallback to
     * Const.notNullString or test with Const.isNotNull.
     */
    private class ReportAdp extends RecyclerView.Adapter<ReportAdp.RecyclerViewHolder> {

        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        public ReportAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_engin_emp_report, parent, false);
            return new ReportAdp.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReportAdp.RecyclerViewHolder holder, int position) {
            HashMap<String, String> hm = arraylist.get(position);

            // Server date values are split on "+". Part 0 is shown as the date and part 1 as the
            // time.
            String[] tokenDateTime = hm.get("token_date").split("\\+");
            String[] assignedDateTime = hm.get("assigned_date").split("\\+");
            // A solved_date that is absent, or that came from a JSON null (optString gives
            // "null"), shows "-" for both date and time.
            if (hm.get("solved_date") == null || hm.get("solved_date").equalsIgnoreCase("null")) {
                holder.tvSolvedDate.setText("-");
                holder.tvSolvedTime.setText("-");
            } else {
                String[] solvedDateTime = hm.get("solved_date").split("\\+");
                holder.tvSolvedDate.setText(Const.notNullString(solvedDateTime[0], "-"));
                holder.tvSolvedTime.setText(Const.notNullString(solvedDateTime[1], "-"));
            }
            // An emergency value of "True" in any case shows "Yes"; any other value shows "No".
            holder.tvEmergency.setText(hm.get("emergency").equalsIgnoreCase("True") ? "Yes" : "No");
            holder.tvTokenNo.setText(hm.get("token_id"));
            holder.tvStatus.setText(hm.get("status"));

            holder.tvTokenDate.setText(Const.notNullString(tokenDateTime[0], "-"));
            // A token date without a "+" yields a one-element array, so the length check falls
            // back to "-" for the time.
            holder.tvTokenTime.setText(Const.notNullString(tokenDateTime.length > 1 ? tokenDateTime[1] : "", "-"));
            holder.tvCustomerName.setText(Const.notNullString(hm.get("partyname"), "-"));
            // A mobile number that passes Const.isNotNull is shown with a "+91 " prefix.
            holder.tvMobile.setText(Const.isNotNull(hm.get("party_mobile")) ? "+91 " + hm.get("party_mobile") : "-");

            holder.tvProdName.setText(Const.notNullString(hm.get("product_name"), "-"));
            holder.tvSerialNo.setText(Const.notNullString(hm.get("serial_no"), "-"));
            // A token_type of "C" shows as "Complain"; every other value shows as "Service".
            holder.tvTokenType.setText(Const.notNullString(hm.get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service", "-"));
            holder.tvWarranty.setText(Const.notNullString(hm.get("warranty"), "-"));
            holder.tvAssignedTO.setText(Const.notNullString(hm.get("empname"), "-"));
            holder.tvAssignedDate.setText(Const.notNullString(assignedDateTime[0], "-"));
            holder.tvReason.setText(Const.notNullString(hm.get("reason"), "-"));
            // The charge is parsed as a BigDecimal, trailing zeros are stripped, and toPlainString
            // avoids exponent form. "150.00" shows as "₹ 150", "12.50" as "₹ 12.5", and "1500.00",
            // which strips to 1.5E+3, as "₹ 1500".
            holder.tvCharge.setText(Const.isNotNull(hm.get("charge")) ? "\u20B9 " + new BigDecimal(hm.get("charge")).stripTrailingZeros().toPlainString() : "-");
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Caches the row's TextViews once per inflated view, so binding does no view lookups.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {

            TextView tvTokenNo, tvStatus, tvTokenType, tvSolvedDate, tvSolvedTime;
            TextView tvTokenDate, tvTokenTime, tvEmergency, tvCustomerName, tvMobile;
            TextView tvProdName, tvSerialNo, tvWarranty, tvAssignedTO, tvAssignedDate;
            TextView tvReason, tvCharge;

            public RecyclerViewHolder(View view) {
                super(view);
                tvTokenNo = view.findViewById(R.id.tvTokenNo);
                tvStatus = view.findViewById(R.id.tvStatus);
                tvTokenType = view.findViewById(R.id.tvTokenType);
                tvSolvedDate = view.findViewById(R.id.tvSolvedDate);
                tvSolvedTime = view.findViewById(R.id.tvSolvedTime);

                tvEmergency = view.findViewById(R.id.tvEmergency);
                tvTokenDate = view.findViewById(R.id.tvTokenDate);
                tvTokenTime = view.findViewById(R.id.tvTokenTime);
                tvCustomerName = view.findViewById(R.id.tvCustomerName);
                tvMobile = view.findViewById(R.id.tvMobile);

                tvProdName = view.findViewById(R.id.tvProdName);
                tvSerialNo = view.findViewById(R.id.tvSerialNo);
                tvWarranty = view.findViewById(R.id.tvWarranty);
                tvAssignedTO = view.findViewById(R.id.tvAssignedTO);
                tvAssignedDate = view.findViewById(R.id.tvAssignedDate);

                tvReason = view.findViewById(R.id.tvReason);
                tvCharge = view.findViewById(R.id.tvCharge);
            }
        }
    }
}
