/*
 * Shows a paged report of tokens assigned to the logged-in employee, filtered by a token date
 * range and by status. The user picks dates with date pickers and picks statuses either in a
 * selection dialog or with checkboxes, and all of these share the checkedhm map. Search resets
 * paging and calls getEnginReport, which posts the filters to the TokenMasList endpoint. Each
 * response's rows become lowercase-keyed maps that are appended to enginReportArray, which the
 * inner EnginReportAdp binds into cards. Scrolling to the bottom requests the next page until the
 * list holds TOT_RECORD rows, and an Unauthorised reply sends the user back to login.
 */
package com.bw.sinsimliberty;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the filter form, the paging state and the result list for a single screen. The click,
 * focus and scroll listeners, the request callback and the adapter all read and write these same
 * fields.
 */
public class EnginReportActivity extends AppCompatActivity {
    ImageView imgLogout;
    Button btnSearch, btnClear;
    EditText etStatus;
    LinearLayout llNoData, llHeader;
    LinearLayoutManager lm;
    RecyclerView rvList;

    EditText etFromDate, etToDate;

    CheckBox cbWaiting, cbHold, cbCompleted, cbInProgress;
    ArrayAdapter<String> adapter;
    /**
     * Selection state for the four status labels, keyed by the exact label text. The checkboxes,
     * the dialog rows, Done, and both clear actions all read or write it.
     */
    HashMap<String, Boolean> checkedhm = new HashMap<>();
    /**
     * One-based page number sent as PageNo. Search resets it to 1 and the scroll listener raises
     * it.
     */
    int pageCount = 1;
    /**
     * Row total the server reports as TOT_RECORD. The scroll listener stops paging once
     * enginReportArray holds this many rows.
     */
    int totalSize = 0;
    /**
     * True from the start of a request until its success or failure callback runs, so the scroll
     * listener sends no second page request in between.
     */
    boolean isLoading;
    /**
     * Labels listed in the status dialog. They match the checkedhm keys, so each row's text can
     * look up its own selection.
     */
    ArrayList<String> checkArray = new ArrayList<>();
    EnginReportAdp adp;
    TextView tvNoData;
    /**
     * Rows gathered across pages for the current search. Each Search replaces it with a new list,
     * and the adapter built for page 1 holds this same list object.
     */
    ArrayList<HashMap<String, String>> enginReportArray;
    /**
     * Scratch values that the scroll listener refreshes from the layout manager on every downward
     * scroll.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    Context context = this;
    Toolbar toolBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_report_activity);
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The to-date defaults to today, in the dd-MM-yyyy form that the pickers also write and
        // parse back.
        etToDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));

        // checkArray and checkedhm start with the same four labels, all unselected, so every
        // dialog row has an entry to look up.
        checkArray.add("Waiting");
        checkArray.add("Hold");
        checkArray.add("Completed");
        checkArray.add("In progress");
        checkedhm.put("Waiting", false);
        checkedhm.put("Hold", false);
        checkedhm.put("Completed", false);
        checkedhm.put("In progress", false);

        // One shared listener handles clicks on all six views by switching on the view id.
        imgLogout.setOnClickListener(clickListener);
        etFromDate.setOnClickListener(clickListener);
        etToDate.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        etStatus.setOnClickListener(clickListener);
        btnClear.setOnClickListener(clickListener);

        // Each date field and the status field open their picker both when they gain focus and
        // when clicked. The picker therefore opens whether a tap is the one that focuses the field
        // or lands on a field that already has focus.
        etFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    openFromDatePickerDialog();
            }
        });
        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    openToDatePickerDialog();
            }
        });
        etStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    openSelection(etStatus, checkArray, "Select Status");
            }
        });

        // Checking a box selects its status in checkedhm, the selection the status dialog shows
        // and Done writes out. Unchecking clears it.
        cbCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cbCompleted.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbCompleted.getText().toString(), true);
                } else {
                    cbCompleted.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbCompleted.getText().toString(), false);
                }
            }
        });
        cbHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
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
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cbWaiting.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbWaiting.getText().toString(), true);
                } else {
                    cbWaiting.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbWaiting.getText().toString(), false);
                }
            }
        });
        cbInProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cbInProgress.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkedhm.put(cbInProgress.getText().toString(), true);
                } else {
                    cbInProgress.setTextColor(getResources().getColor(R.color.black));
                    checkedhm.put(cbInProgress.getText().toString(), false);
                }
            }
        });

        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    // For example, 5 visible rows starting at position 40 in a list of 45 give 5 +
                    // 40 >= 45, so the end of the list has been reached.
                    visibleItemCount = lm.getChildCount();
                    totalItemCount = lm.getItemCount();
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();

                    // load the next page once the end of the list is reached
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Paging stops once the list holds as many rows as the server's
                        // TOT_RECORD. For example, with a total of 45 and 45 rows loaded, no
                        // further page is requested. pageCount is raised before the call so the
                        // request asks for the next page. No page is asked for while one is
                        // still loading.
                        if (!isLoading && totalSize != enginReportArray.size()) {
                            pageCount++;
                            getEnginReport();
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the views and gives rvList a LinearLayoutManager, which the scroll listener later
     * queries for positions. It must run before onCreate attaches any listeners, because those
     * listeners use these fields.
     */
    private void initView() {
        imgLogout = findViewById(R.id.imgLogout);
        btnClear = findViewById(R.id.btnClear);
        llNoData = findViewById(R.id.llNoData);
        toolBar = findViewById(R.id.toolBar);
        etStatus = findViewById(R.id.etStatus);
        llHeader = findViewById(R.id.llHeader);
        btnSearch = findViewById(R.id.btnSearch);
        tvNoData = findViewById(R.id.tvNoData);
        etToDate = findViewById(R.id.etToDate);
        etFromDate = findViewById(R.id.etFromDate);
        cbWaiting = findViewById(R.id.cbWaiting);
        cbInProgress = findViewById(R.id.cbInProgress);
        cbHold = findViewById(R.id.cbHold);
        cbCompleted = findViewById(R.id.cbCompleted);

        rvList = findViewById(R.id.rvList);

        lm = new LinearLayoutManager(context);
        rvList.setLayoutManager(lm);
    }

    /**
     * Routes clicks by view id: logout, the two date pickers, the status dialog, a new search, or
     * clearing the form.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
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
                    // Search starts a fresh result set: page 1 and a new empty list. With
                    // pageCount at 1, getEnginReport builds a new adapter instead of appending to
                    // the old list.
                    pageCount = 1;
                    enginReportArray = new ArrayList<>();
                    getEnginReport();
                    break;
                case R.id.btnClear:
                    clearForm();
                    break;
            }

        }
    };

    /**
     * Unselects every status in checkedhm and empties both date fields and the status text. The
     * next Search therefore sends empty date and status filters.
     */
    private void clearForm() {
        checkedhm.put("Waiting", false);
        checkedhm.put("Hold", false);
        checkedhm.put("Completed", false);
        checkedhm.put("In progress", false);
        etFromDate.setText("");
        etToDate.setText("");
        etStatus.setText("");
    }

    /**
     * Posts one page request built from the current filters and pageCount. The success callback
     * appends the returned rows, or shows the no-data state for an empty first page. The failure
     * callback offers a retry of the same page.
     */
    private void getEnginReport() {
        Const.showProgress(context);
        // isLoading is set before the call goes out and is cleared in both callbacks. This keeps
        // the scroll listener from queuing duplicate page requests.
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        // Filters that this screen does not offer are sent as empty strings.
        params.put(Const.TokenID, "");
        params.put(Const.AssignedTo, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.RaisedBy, "");
        params.put(Const.CustomerCode, "");
        // An empty date field sends an empty string. A filled one is converted by
        // Const.dateForChange before it is sent.
        params.put(Const.FromTokenDate, Const.isEmpty(etFromDate) ? "" : Const.dateForChange(etFromDate.getText().toString()));
        params.put(Const.ToTokenDate, Const.isEmpty(etToDate) ? "" : Const.dateForChange(etToDate.getText().toString()));
        params.put(Const.FromAssignDate, "");
        params.put(Const.ToAssignDate, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        // The status text is normalised before sending. For example, "Waiting, In progress" loses
        // the space after each comma and becomes "WAITING,IN PROGRESS".
        params.put(Const.Status, Const.isEmpty(etStatus) ? "" : Const.notNullString(etStatus.getText().toString().replace(", ", ",").toUpperCase(), ""));
        params.put(Const.PageNo, "" + pageCount);
        // TokenNo carries the stored login token, not a token filter. The Unauthorised branch
        // below handles the case where the server rejects it.
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "TokenMasList?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                isLoading = false;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a STATUS of "1" counts as success. Any other value goes to the message
                    // handling in the else branch.
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        // TOT_RECORD is refreshed on every successful page, so the scroll listener
                        // always compares against the latest total.
                        totalSize = jsonObject.optInt("TOT_RECORD");
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        if (dataArray.length() != 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = dataArray.optJSONObject(i);
                                Iterator<String> objectIdList = dataObject.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (objectIdList.hasNext()) {
                                    String objectNext = objectIdList.next();
                                    // Keys are lowercased and values trimmed, so the adapter looks
                                    // fields up by lowercase names such as "token_id" whatever
                                    // case the server uses.
                                    hm.put(objectNext.toLowerCase(), dataObject.optString(objectNext).trim());
                                }
                                enginReportArray.add(hm);
                            }
                            // Only the first page creates and attaches an adapter. Later pages add
                            // to the same list, so notifyDataSetChanged is enough to show them.
                            if (pageCount == 1) {
                                adp = new EnginReportAdp(context, enginReportArray);
                                rvList.setAdapter(adp);
                            }
                            adp.notifyDataSetChanged();
                            llHeader.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                        } else if (pageCount == 1) {
                            llHeader.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "No Data Found !"));
                            // Removing the adapter keeps rows from an earlier search off screen
                            // when nothing matches. An empty later page keeps the loaded rows.
                            rvList.setAdapter(null);
                        }
                    } else {
                        // A message of "Unauthorised" clears the stored login id and opens
                        // LoginActivity. finishAffinity closes this task's activities, so Back
                        // cannot return to the report.
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            // Any other failure status shows the server message, falling back to
                            // "No Data Found !", and removes the adapter so rows from an earlier
                            // search are not left on screen.
                            llHeader.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "No Data Found !"));
                            rvList.setAdapter(null);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response only shows a generic error. isLoading was already
                    // cleared above, so scrolling can still trigger a request later.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                Const.dismissProgress();
                isLoading = false;
                // The retry runnable calls getEnginReport again with the current pageCount, so the
                // same page is requested once more rather than the next one.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        getEnginReport();
                    }
                };
                Const.showErrorApiDialog(context, r);
            }
        });

    }

    /**
     * Opens a date picker for the from-date, starting on the field's current date or on today if
     * the field is empty.
     */
    private void openFromDatePickerDialog() {
        int mYear, mMonth, mDay;
        if (Const.isEmpty(etFromDate)) {
            final Calendar c = Calendar.getInstance();
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mMonth = c.get(Calendar.MONTH);
            mYear = c.get(Calendar.YEAR);
        } else {
            // Parses the dd-MM-yyyy text as day, month and year. Calendar months count from zero,
            // so "05-03-2024" opens on month index 2.
            String[] dateArray = etFromDate.getText().toString().trim().split("-");
            mDay = Integer.parseInt(dateArray[0]);
            mMonth = Integer.parseInt(dateArray[1]) - 1;
            mYear = Integer.parseInt(dateArray[2]);
        }

        DatePickerDialog dpd = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                String dayy;
                // Pads single-digit values to two characters. Day 7 gives 7 / 10 == 0 and becomes
                // "07", while day 12 stays "12".
                if (datepicker.getDayOfMonth() / 10 == 0)
                    dayy = "0" + datepicker.getDayOfMonth();
                else
                    dayy = datepicker.getDayOfMonth() + "";
                String monthh;
                // DatePicker months are zero-based, so March comes back as 2 and is written as
                // "03".
                if ((datepicker.getMonth() + 1) / 10 == 0)
                    monthh = "0" + (datepicker.getMonth() + 1);
                else
                    monthh = "" + (datepicker.getMonth() + 1);
                etFromDate.setText(dayy + "-" + monthh + "-" + datepicker.getYear());
                // keep the to-date from falling before the from-date
                if (!Const.compareDate(etFromDate.getText().toString(), etToDate.getText().toString()))
                    if (!Const.isEmpty(etToDate))
                        etToDate.setText(dayy + "-" + monthh + "-" + datepicker.getYear());
            }
        }, mYear, mMonth, mDay);
        // setMaxDate takes milliseconds, so the latest selectable moment is 10 seconds before now.
        // Future dates are blocked.
        dpd.getDatePicker().setMaxDate((new Date()).getTime() - 10000);
        dpd.show();

    }

    /**
     * Opens a date picker for the to-date, starting on the field's current date or on today,
     * bounded below by the from-date and above by now.
     */
    private void openToDatePickerDialog() {
        int mYear, mMonth, mDay;
        if (Const.isEmpty(etToDate)) {
            final Calendar c = Calendar.getInstance();
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mMonth = c.get(Calendar.MONTH);
            mYear = c.get(Calendar.YEAR);
        } else {
            // Reads the field in the same dd-MM-yyyy layout that onDateSet writes.
            String[] dateArray = etToDate.getText().toString().trim().split("-");
            mDay = Integer.parseInt(dateArray[0]);
            mMonth = Integer.parseInt(dateArray[1]) - 1;
            mYear = Integer.parseInt(dateArray[2]);
        }
        DatePickerDialog dpd = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                String dayy;
                if (datepicker.getDayOfMonth() / 10 == 0)
                    dayy = "0" + datepicker.getDayOfMonth();
                else
                    dayy = datepicker.getDayOfMonth() + "";
                String monthh;
                if ((datepicker.getMonth() + 1) / 10 == 0)
                    monthh = "0" + (datepicker.getMonth() + 1);
                else
                    monthh = "" + (datepicker.getMonth() + 1);
                // Writes the chosen date back in the same padded dd-MM-yyyy form as the
                // from-picker.
                etToDate.setText(dayy + "-" + monthh + "-" + datepicker.getYear());
            }
        }, mYear, mMonth, mDay);
        // The lower bound comes from the from-date text through Const.timeTomss, so the to-picker
        // cannot go earlier than the chosen from-date.
        dpd.getDatePicker().setMinDate(Const.timeTomss(etFromDate.getText().toString()));
        dpd.getDatePicker().setMaxDate((new Date()).getTime() - 10000);
        dpd.show();

    }

    /**
     * Shows a dialog listing the given labels. Tapping a row toggles its entry in checkedhm, Done
     * writes the selected labels into etStatus, and Clear unselects all four labels and empties
     * the given field. A search box filters the list as the user types.
     */
    private void openSelection(final EditText editText, final ArrayList<String> list, String title) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_selection_dialog);

        Button btnDone = dialog.findViewById(R.id.btnDone);
        Button btnClear = dialog.findViewById(R.id.btnClear);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = dialog.findViewById(R.id.etSearch);
        ListView listView = dialog.findViewById(R.id.listView);
        tvTitle.setText(title);
        btnDone.setVisibility(View.VISIBLE);
        // The adapter is stored in a field because the search TextWatcher reaches it to apply the
        // filter.
        adapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, list) {
            @NonNull
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Get the row view for the current item
                final View view = super.getView(position, convertView, parent);
                final TextView tv = (TextView) view;
                try {
                    // Each row's colours follow checkedhm: dark grey with white text when
                    // selected, otherwise the theme's selectable background with black text. If a
                    // label has no entry in checkedhm, unboxing the null throws, and the catch
                    // styles the row as unselected.
                    if (checkedhm.get(getItem(position))) {
                        view.setBackgroundColor(getResources().getColor(R.color.darkGray));
                        tv.setTextColor(Color.WHITE);
                    } else {
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        view.setBackgroundResource(outValue.resourceId);
                        tv.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    view.setBackgroundResource(outValue.resourceId);
                    tv.setTextColor(Color.BLACK);
                }

                // A tap flips the row's checkedhm entry and recolours that row at once, without
                // redrawing the whole list. getItem reads from the filtered list, so the key is
                // still the tapped label.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (checkedhm.get(getItem(position))) {
                                // un selected the item
                                TypedValue outValue = new TypedValue();
                                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                                view.setBackgroundResource(outValue.resourceId);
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
                // Gathers every label marked true in checkedhm. This includes labels set through
                // the checkboxes, not only those tapped in this dialog.
                ArrayList<String> values = new ArrayList<>();

                // Labels come out in HashMap iteration order, which need not match the order in
                // checkArray.
                for (String key : checkedhm.keySet()) {
                    if (checkedhm.get(key)) {
                        values.add(key);
                    }
                }
                // List.toString gives "[Waiting, Hold]". Stripping the brackets leaves "Waiting,
                // Hold", the comma-space form that getEnginReport later compacts.
                etStatus.setText(values.toString().replace("[", "").replace("]", ""));
                dialog.dismiss();
            }
        });
        // Resets all four statuses and empties the field passed in, then closes the dialog without
        // writing a selection.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedhm.put("Waiting", false);
                checkedhm.put("Hold", false);
                checkedhm.put("Completed", false);
                checkedhm.put("In progress", false);
                editText.setText("");
                dialog.dismiss();
            }
        });
        // Clears the search text when a tap is released over the close icon.
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // clear the search text when the close icon is tapped
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. The tap counts
                    // as a hit when its x lies within that drawable's width from the field's right
                    // edge.
                    if (etSearch.getCompoundDrawables()[2] != null) {
                        if (event.getX() >= (etSearch.getWidth() - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                            etSearch.setText("");
                            etSearch.setCompoundDrawables(null, null, null, null);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The close icon appears only while the search box has text, and the touch handler
                // above checks for exactly this icon.
                if (!s.toString().equalsIgnoreCase("")) {
                    Drawable img = androidx.core.graphics.drawable.DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.ic_close));
                    DrawableCompat.setTint(img, Color.BLACK);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                } else {
                    etSearch.setCompoundDrawables(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering runs after each change, so the visible rows always match the current
                // search text.
                adapter.getFilter().filter(editable.toString());
            }
        });

        dialog.show();
    }

    /**
     * The toolbar's up arrow behaves like the Back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Binds each result row map into a card layout. It keeps a reference to enginReportArray, so
     * pages appended later appear after notifyDataSetChanged without building a new adapter.
     */
    private class EnginReportAdp extends RecyclerView.Adapter<EnginReportAdp.RecyclerViewHolder> {
        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        /**
         * Stores the list it is given without copying it. The activity keeps appending to that
         * same list as new pages arrive.
         */
        public EnginReportAdp(Context context, ArrayList<HashMap<String, String>> arrayList) {
            this.arraylist = arrayList;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_engin_emp_report, parent, false);
            return new RecyclerViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            HashMap<String, String> data = arraylist.get(position);
            // The string "null" is treated like a missing value, because org.json's optString
            // turns a JSON null into that text. When no solve date is set, both the date and time
            // cells show "-".
            if (data.get("solve_date") != null && !data.get("solve_date").equalsIgnoreCase("null")) {
                holder.tvSolvedDate.setText(Const.notNullString(data.get("solve_date"), "-"));
                holder.tvSolvedTime.setText(Const.notNullString(data.get("solve_time"), "-"));
            } else {
                holder.tvSolvedDate.setText("-");
                holder.tvSolvedTime.setText("-");
            }
            // Only an emergency value of "true" (case-insensitive) shows "Yes". Any other value
            // shows "No".
            holder.tvEmergency.setText(data.get("emergency").equalsIgnoreCase("true") ? "Yes" : "No");
            holder.tvTokenNo.setText(data.get("token_id"));
            holder.tvStatus.setText(Const.notNullString(data.get("status"), "-"));
            holder.tvTokenDate.setText(Const.notNullString(data.get("token_date"), "-"));
            holder.tvTokenTime.setText(Const.notNullString(data.get("token_time"), "-"));
            holder.tvCustomerName.setText(Const.notNullString(data.get("party_name"), "-"));
            // The mobile number gets a "+91 " prefix when Const.isNotNull accepts it; otherwise
            // the cell shows "-".
            holder.tvMobile.setText(Const.isNotNull(data.get("party_mobile")) ? "+91 " + data.get("party_mobile") : "-");
            holder.tvProdName.setText(Const.notNullString(data.get("product_name"), "-"));
            holder.tvSerialNo.setText(Const.notNullString(data.get("serial_no"), "-"));
            // Warranty shows "-" when the row has no such key at all, otherwise its value with "-"
            // as the fallback.
            holder.tvWarranty.setText(data.containsKey("warranty") ? Const.notNullString(data.get("warranty"), "-") : "-");
            // A token type of "C" is shown as "Complain", and every other value is shown as
            // "Service".
            holder.tvTokenType.setText(Const.notNullString(data.get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service", "-"));
            holder.tvAssignedTO.setText(Const.notNullString(data.get("emp_name"), "-"));
            holder.tvAssignedDate.setText(Const.notNullString(data.get("assign_date"), "-"));
            holder.tvReason.setText(Const.notNullString(data.get("reason"), "-"));
            // BigDecimal with stripTrailingZeros and toPlainString drops a redundant fractional
            // part without switching to exponent notation. For example, "150.00" shows as "₹ 150"
            // and "12.50" as "₹ 12.5".
            holder.tvCharge.setText(Const.isNotNull(data.get("charges")) ? "₹ " + new BigDecimal(data.get("charges")).stripTrailingZeros().toPlainString() : "-");
        }

        @Override
        public int getItemCount() {
            // The row count is read live from the shared list, so rows appended by later pages are
            // counted once the adapter is notified.
            return arraylist.size();
        }

        /**
         * Caches the card's views once per inflated layout, so onBindViewHolder only sets their
         * text.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvTokenNo, tvStatus, tvTokenDate, tvTokenTime, tvEmergency, tvTokenType;
            TextView tvCustomerName, tvMobile;
            TextView tvProdName, tvSerialNo, tvWarranty;
            TextView tvAssignedTO, tvAssignedDate;
            View viewAssignTo;
            TextView tvSolvedDate, tvSolvedTime;
            TextView tvReason, tvCharge;

            public RecyclerViewHolder(View mView) {
                super(mView);
                tvTokenNo = mView.findViewById(R.id.tvTokenNo);
                tvStatus = mView.findViewById(R.id.tvStatus);
                tvTokenDate = mView.findViewById(R.id.tvTokenDate);
                tvTokenTime = mView.findViewById(R.id.tvTokenTime);
                tvEmergency = mView.findViewById(R.id.tvEmergency);
                tvTokenType = mView.findViewById(R.id.tvTokenType);

                tvCustomerName = mView.findViewById(R.id.tvCustomerName);
                tvMobile = mView.findViewById(R.id.tvMobile);

                tvProdName = mView.findViewById(R.id.tvProdName);
                tvSerialNo = mView.findViewById(R.id.tvSerialNo);
                viewAssignTo = mView.findViewById(R.id.viewAssignTo);
                tvWarranty = mView.findViewById(R.id.tvWarranty);

                tvAssignedTO = mView.findViewById(R.id.tvAssignedTO);
                tvAssignedDate = mView.findViewById(R.id.tvAssignedDate);

                tvSolvedDate = mView.findViewById(R.id.tvSolvedDate);
                tvSolvedTime = mView.findViewById(R.id.tvSolvedTime);
                tvReason = mView.findViewById(R.id.tvReason);
                tvCharge = mView.findViewById(R.id.tvCharge);
            }
        }
    }
}
