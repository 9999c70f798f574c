/*
 * Shows the details of one service token and lets the signed-in user act on it: take it, start or
 * resume work, assign it to an engineer, or delete it. Token data comes either from a map passed
 * in the "hm" extra or, when that extra is missing, from the first record that inProgressTask
 * fetches for the status named in the "title" extra. The start button's label decides which action
 * a tap confirms, and alertDialog maps that choice to startToken or takeAsign. Those calls and
 * deleteToken all post to the same TokenMasInUpDe endpoint and report success through
 * showAlertDialog, which leaves the screen. The shared fields intentMap, selectedEngin,
 * enginListArray, enginArray and dialog carry state between the dialogs and the network callbacks.
 */
package com.bw.sinsimliberty;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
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

/**
 * Screen state is held in plain package-visible fields, filled by initView and the network
 * callbacks rather than passed between methods.
 */
public class TaskDetailActivity extends AppCompatActivity {

    Toolbar toolBar;
    ImageView imgEmergency, imgMenu;
    /**
     * Fetched only when a start or resume is confirmed, to check whether the GPS provider is on.
     */
    LocationManager locmanger;
    TextView tvDate, tvTime, tvName, tvTokenNo, tvMobileNo, tvAddress, tvCharge, tvProdName, tvTokenType,
            tvJobDescription, tvIsInWarranty, tvAssignedDate, tvNoData;
    Button btnStartToken;
    LinearLayout llDate, llTime, llToken, llCharge, llNoData;
    ScrollView svScroll;
    View viewLeft, viewRight;
    /**
     * Each entry is one server record, with keys lower-cased and values trimmed;
     * inProgressTaskArray feeds the detail views from its first entry only, and enginListArray
     * backs the engineer picker.
     */
    ArrayList<HashMap<String, String>> inProgressTaskArray, enginListArray;
    /**
     * Engineer display names, kept at the same index as enginListArray so a list position in the
     * picker maps straight to that engineer's record.
     */
    ArrayList<String> enginArray;
    /**
     * The engineer picker dialog, kept as a field so the final confirmation (case 4 in
     * alertDialog) can dismiss it together with itself.
     */
    Dialog dialog;
    /**
     * Employee code posted as AssignedTo by takeAsign: the user's own code for a self-take, or the
     * code picked in selectEnginDialog.
     */
    String selectedEngin = "";

    /**
     * The activity itself, captured once so anonymous listeners and callbacks can pass it to Const
     * helpers and dialogs.
     */
    Context context = this;

    /**
     * Token fields as handed over by the list screen; startToken, takeAsign and deleteToken read
     * token_id from it, and it is set only when the "hm" extra is present.
     */
    HashMap<String, String> intentMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initView must run before anything touches the views, including setSupportActionBar,
        // which needs the toolbar reference.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail_activity);
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Two sources of data: a ready map from the caller, or a server fetch keyed by the "title"
        // extra when no map was passed.
        if (getIntent().hasExtra("hm"))
        {
            // The map must contain the "emergency", "token_type" and "status" keys, because
            // equalsIgnoreCase is called on those values directly.
            intentMap = (HashMap<String, String>) getIntent().getSerializableExtra("hm");
            // The server can send the literal text "null" for an unassigned token, so that string
            // is treated the same as a missing value.
            if (intentMap.get("assign_date") != null && !intentMap.get("assign_date").equalsIgnoreCase("null"))
            {
                tvAssignedDate.setText(Const.notNullString(intentMap.get("assign_date") + ", " + intentMap.get("assign_time"), "-"));
            } else {
                tvAssignedDate.setText("-");
            }
            // Only the text "True", in any case, shows the emergency badge; every other value
            // hides it.
            if (intentMap.get("emergency").equalsIgnoreCase("True"))
            {
                imgEmergency.setVisibility(View.VISIBLE);
            } else {
                imgEmergency.setVisibility(View.GONE);
            }

            tvName.setText(Const.notNullString((intentMap.get("party_name")), "-"));
            tvDate.setText(Const.notNullString(intentMap.get("token_date"), "-"));
            tvTime.setText(Const.notNullString(intentMap.get("token_time"), "-"));
            tvTokenNo.setText(Const.notNullString(intentMap.get("token_id"), "-"));
            // The number is shown with the India country code in front, but only when
            // Const.isNotNull accepts the stored value.
            tvMobileNo.setText(Const.isNotNull(intentMap.get("party_mobile")) ? "+91 " + intentMap.get("party_mobile") : "-");
            tvAddress.setText(Const.notNullString(intentMap.get("party_address"), "-"));
            // BigDecimal drops trailing zeros without switching to exponent form: "250.00" shows
            // as "₹ 250", "1500.50" as "₹ 1500.5", and "1000.00" as "₹ 1000" rather than "1E+3".
            tvCharge.setText(Const.isNotNull(intentMap.get("charges")) ? "₹ " + new BigDecimal(intentMap.get("charges")).stripTrailingZeros().toPlainString() : "-");
            tvProdName.setText(Const.notNullString(intentMap.get("product_name"), "-"));
            // Only "C" means a complaint; any other token type is shown as a service.
            tvTokenType.setText(intentMap.get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service");
            tvJobDescription.setText(Const.notNullString(intentMap.get("reason"), "-"));
            // A missing warranty key becomes an empty string, so the dash placeholder is used.
            tvIsInWarranty.setText(Const.notNullString(intentMap.containsKey("warranty") ? intentMap.get("warranty") : "", "-"));

            // The label set here also picks the action later: HOLD tokens offer a resume, NEW
            // tokens offer a self-take, and any other status keeps the layout's own label, which
            // the click handler treats as a start.
            if (intentMap.get("status").equalsIgnoreCase("HOLD"))
            {
                btnStartToken.setText("Resume Token");
            } else if (intentMap.get("status").equalsIgnoreCase("NEW"))
            {
                btnStartToken.setText("Take Assign");
            }
        } else {
            inProgressTask();
        }

        // The two side views get mirrored gradients, so both fade in the same direction relative
        // to the centre.
        viewLeft.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{getResources().getColor(R.color.gradient), getResources().getColor(R.color.darkGray)}));
        viewRight.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getResources().getColor(R.color.gradient), getResources().getColor(R.color.darkGray)}));
        // Date and token boxes are given a right-side border and time and charge boxes a left-side
        // border, using the same colours for each.
        llDate.setBackgroundDrawable(Const.setBackgoundRightBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llToken.setBackgroundDrawable(Const.setBackgoundRightBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llTime.setBackgroundDrawable(Const.setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llCharge.setBackgroundDrawable(Const.setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));

        btnStartToken.setOnClickListener(onClickListener);
        imgMenu.setOnClickListener(onClickListener);

        // Operators only assign NEW tokens to engineers; for them the label set here replaces any
        // label chosen from the token status above.
        if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator"))
        {
            // This path reads the "title" extra directly, so operator launches are expected to
            // always carry it.
            if (getIntent().getStringExtra("title").equalsIgnoreCase("NEW"))
            {
                // Loads engineers in the background; until the reply arrives enginArray is empty,
                // so an early tap reports that no engineer is available.
                getEnginList();
                btnStartToken.setText("Take assign to Engineer");
                btnStartToken.setVisibility(View.VISIBLE);
            } else {
                btnStartToken.setVisibility(View.GONE);
            }
        } else {
            // For other roles a completed token has no action. With no map and no title the button
            // is shown; with no map but a title its visibility is left as the layout sets it.
            if (getIntent().hasExtra("hm"))
            {
                if (intentMap.get("status").equalsIgnoreCase("COMPLETED"))
                {
                    btnStartToken.setVisibility(View.GONE);
                } else {
                    btnStartToken.setVisibility(View.VISIBLE);
                }
            } else if (!getIntent().hasExtra("title")) {
                btnStartToken.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * One listener serves both the action button and the overflow menu icon, and switches on the
     * view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.btnStartToken:
                    // The button text is the only record of which action applies, so these strings
                    // must match the labels set in onCreate exactly, ignoring case.
                    if (btnStartToken.getText().toString().equalsIgnoreCase("Take Assign"))
                    {
                        alertDialog(context, "Are you sure you want to Take this Token ?", 1);
                    } else if (btnStartToken.getText().toString().equalsIgnoreCase("Resume Token"))
                    {
                        alertDialog(context, "Are you sure you want to Resume work on this Token ?", 2);
                    } else if (btnStartToken.getText().toString().equalsIgnoreCase("Take Assign to Engineer"))
                    {
                        // An empty engineer list, whether the fetch is still running or returned
                        // nothing, stops the picker from opening.
                        if (enginArray.size() != 0)
                        {
                            selectEnginDialog();
                        } else {
                            Const.showErrorDialog(context, "Engineer not available !");
                        }

                    } else {
                        // Any label not matched above, including the layout's default, is treated
                        // as a start, confirmation case 3.
                        alertDialog(context, "Are you sure you want to Start work on this Token ?", 3);
                    }
                    break;

                case R.id.imgMenu:
                    openPopupMenu();
                    break;
            }
        }
    };

    /**
     * Binds every view field from the task detail layout; these lookups must come before the view
     * fields are first used.
     */
    private void initView() {
        toolBar = findViewById(R.id.toolBar);
        llDate = findViewById(R.id.llDate);
        svScroll = findViewById(R.id.svScroll);
        imgMenu = findViewById(R.id.imgMenu);


        imgEmergency = findViewById(R.id.imgEmergency);

        llTime = findViewById(R.id.llTime);
        llToken = findViewById(R.id.llToken);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        llCharge = findViewById(R.id.llCharge);

        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);
        tvName = findViewById(R.id.tvName);
        tvTokenNo = findViewById(R.id.tvTokenNo);
        tvMobileNo = findViewById(R.id.tvMobileNo);
        tvAddress = findViewById(R.id.tvAddress);
        tvTokenType = findViewById(R.id.tvTokenType);
        btnStartToken = findViewById(R.id.btnStartToken);

        tvProdName = findViewById(R.id.tvProdName);
        tvCharge = findViewById(R.id.tvCharge);
        tvJobDescription = findViewById(R.id.tvJobDescription);
        tvIsInWarranty = findViewById(R.id.tvIsInWarranty);
        tvAssignedDate = findViewById(R.id.tvAssignedDate);

        viewRight = findViewById(R.id.viewRight);
        viewLeft = findViewById(R.id.viewLeft);
    }


    /**
     * Shows a Yes/No confirmation, where p selects what Yes does: 1 takes the token for the
     * current user, 2 resumes it, 3 starts it, and any other value (4 from the engineer picker)
     * assigns it to selectedEngin.
     */
    private void alertDialog(Context context, String message, int p) {
        // The "Yes" listener passed to the builder is a placeholder; the real handler is attached
        // to the button after show().
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        builder.setTitle(R.string.appname);
        builder.setMessage(message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        // getWindow() returns a window once create() has run, so styling can be applied before
        // show().
        alert.getWindow().setWindowAnimations(R.style.DialogAnimation);
        alert.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        alert.show();
        // The message view and buttons exist only after show(), so the font and colour changes
        // must follow it.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.averageaans));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

        // Overridden after show() so the dialog stays open when a check fails
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A self-take overwrites selectedEngin with the user's own employee code before
                // takeAsign posts it.
                if (p == 1)
                {
                    alert.dismiss();
                    selectedEngin = Pref.getStringValue(context, Const.loginEmpCode, "");
                    takeAsign();
                } else if (p == 2 | p == 3)
                {
                    // Starting or resuming work needs network access, an enabled GPS provider and
                    // fine location permission; each failed check leaves this dialog open, so Yes
                    // can be pressed again.
                    locmanger = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnabled = locmanger.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // Internet is checked first, so an offline device only gets the toast, even
                    // when GPS is also off.
                    if (Const.isInternetConnected(context))
                    {
                        if (gpsEnabled)
                        {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            {
                                // Request code 11 asks for permission; the dialog stays open, so
                                // once permission is granted the user presses Yes again to
                                // continue.
                                ActivityCompat.requestPermissions(TaskDetailActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                            } else {
                                alert.dismiss();
                                // Both start and resume send the status "IN PROGRESS"; p only
                                // changes the success message.
                                startToken("IN PROGRESS", p);
                            }
                        } else {

                            // GPS is off, so the device's location settings prompt is shown
                            // through the Const helper.
                            Const.displayLocationSettingsRequest(TaskDetailActivity.this);
                        }

                    } else {
                        Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The engineer picker is dismissed too, since this case only arises from its
                    // OK button, which creates the dialog field first.
                    alert.dismiss();
                    dialog.dismiss();
                    takeAsign();
                }
            }
        });
    }

    /**
     * Asks before deleting; only Yes calls deleteToken, and No closes the dialog through the
     * framework default because no listener is given.
     */
    private void alertDeleteToken()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        builder.setTitle("Alert");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("Are you sure you want to Delete this Token ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteToken();
            }
        });
        builder.setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.averageaans));
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setTextColor(Color.BLACK);
        negativeButton.setTextColor(Color.BLACK);
    }

    /**
     * Posts a status update for the current token, assigning it to the logged-in employee and
     * setting the given status. Empty strings fill every field the update leaves alone, so the
     * request always sends the same set of keys.
     */
    private void startToken(String status, int p) {
        Const.showProgress(context);
        Map<String, String> map = new HashMap<>();
        // Transaction type "U" marks an update on TokenMasInUpDe; deleteToken sends "D" to the
        // same endpoint.
        map.put(Const.TransType, "U");
        map.put(Const.TokenID, Const.notNullString(intentMap.get("token_id"), ""));
        map.put(Const.TokenDate, "");
        map.put(Const.TokenTime, "");
        map.put(Const.CustomerCode, "");
        map.put(Const.MachineNo, "");
        map.put(Const.Reason, "");
        map.put(Const.AssignedTo, Pref.getStringValue(context, Const.loginEmpCode, ""));
        map.put(Const.AssignedDate, "");
        map.put(Const.AssignedTime, "");
        map.put(Const.SolvedDate, "");
        map.put(Const.SolvedTime, "");
        map.put(Const.SerialNo, "");
        map.put(Const.Charge, "");
        map.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        map.put(Const.ProductCode, "");
        map.put(Const.EncodedImage, "");
        map.put(Const.ProductImage, "");
        map.put(Const.MobileNo, "");

        map.put(Const.Emergency, "");
        map.put(Const.Kilometers, "");
        map.put(Const.Location, "");
        map.put(Const.Status, status);
        map.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        // Replies are handled in layers: STATUS "1" with a non-empty Data array and a first entry
        // whose P_RETURN_ID is "1" counts as success; any other layer shows that layer's message.
        Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result)
            {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1"))
                    {
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        if (dataArray.length() != 0)
                        {
                            JSONObject dataObj = dataArray.optJSONObject(0);
                            if (dataObj.optString("P_RETURN_ID").equalsIgnoreCase("1"))
                            {
                                showAlertDialog(p == 2 ? "Token Resume Successfully !" :"Token Start Successfully !");
                            }
                            else {
                                showAlertDialog(dataObj.optString("P_MESSAGE"));
                            }
                        } else {
                            showAlertDialog(jsonObject.optString("Message"));
                        }
                    } else {
                        // An "Unauthorised" reply ends the session: the stored login id is removed
                        // and the login screen is opened.
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                        {
                            Pref.removeValue(TaskDetailActivity.this.context, Const.loginId);
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            // finishAffinity closes every activity in this task, so Back cannot
                            // return to screens behind the login.
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                // A network failure offers a retry that repeats the same call with the same status
                // and action code.
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startToken(status, p);
                    }
                };
                Const.showErrorApiDialog(TaskDetailActivity.this.context, retryRunnable);
            }
        });

    }

    /**
     * Sends a delete for the current token; only the token id, company code and session token
     * carry values, and every other field is empty.
     */
    private void deleteToken()
    {
        Const.showProgress(context);
        Map<String, String> map = new HashMap<>();
        map.put(Const.TransType, "D");
        map.put(Const.TokenID, Const.notNullString(intentMap.get("token_id"), ""));
        map.put(Const.TokenDate, "");
        map.put(Const.TokenTime, "");
        map.put(Const.CustomerCode, "");
        map.put(Const.MachineNo, "");
        map.put(Const.Reason, "");
        map.put(Const.AssignedTo, "");
        map.put(Const.AssignedDate, "");
        map.put(Const.AssignedTime,"");
        map.put(Const.SolvedDate, "");
        map.put(Const.SolvedTime, "");
        map.put(Const.SerialNo, "");
        map.put(Const.Charge, "");
        map.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        map.put(Const.ProductCode, "");
        map.put(Const.EncodedImage, "");
        map.put(Const.ProductImage, "");
        map.put(Const.MobileNo, "");

        map.put(Const.Emergency, "");
        map.put(Const.Kilometers, "");
        map.put(Const.Location, "");
        map.put(Const.Status, "");
        map.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result)
            {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1"))
                    {
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        if (dataArray.length() != 0)
                        {
                            JSONObject dataObj = dataArray.optJSONObject(0);
                            if (dataObj.optString("P_RETURN_ID").equalsIgnoreCase("1"))
                            {
                                // Both branches prefer the server's P_MESSAGE, falling back to a
                                // fixed text when Const.notNullString rejects it.
                                showAlertDialog(Const.notNullString(dataObj.optString("P_MESSAGE"), "Token Deleted Successfully"));
                            }
                            else {
                                showAlertDialog(Const.notNullString(dataObj.optString("P_MESSAGE"), "Something want wrong !"));
                            }
                        } else {
                            showAlertDialog(Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    } else {
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                        {
                            Pref.removeValue(TaskDetailActivity.this.context, Const.loginId);
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        deleteToken();
                    }
                };
                Const.showErrorApiDialog(TaskDetailActivity.this.context, retryRunnable);
            }
        });
    }

    /**
     * Reports the result of an action, then leaves the screen: before going back it stores true
     * under the preference key "TaskDetailActivity".
     */
    private void showAlertDialog(String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_Dialog).create();
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setTitle(R.string.appname);
        dialog.setMessage(message);
        // The OK handler and the dismiss listener do the same thing, so leaving the dialog by OK,
        // by Back or by tapping outside all end up going back.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Pref.setBooleanValue(context, "TaskDetailActivity", true);
                onBackPressed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Pref.setBooleanValue(context, "TaskDetailActivity", true);
                onBackPressed();
            }
        });
        dialog.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Buttons exist only after show(), so the text colour is set last.
        positive.setTextColor(Color.BLACK);
    }

    /**
     * Assigns the current token to selectedEngin, stamping the assignment with the device's
     * current date and time.
     */
    private void takeAsign()
    {
        Const.showProgress(context);
        Map<String, String> map = new HashMap<>();
        map.put(Const.TransType, "U");
        map.put(Const.TokenID, Const.notNullString(intentMap.get("token_id"), ""));
        map.put(Const.TokenDate, "");
        map.put(Const.TokenTime, "");
        map.put(Const.CustomerCode, "");
        map.put(Const.MachineNo, "");
        map.put(Const.Reason, "");
        // This must already hold the target employee code: alertDialog sets it for a self-take,
        // and selectEnginDialog for an operator assignment.
        map.put(Const.AssignedTo, selectedEngin);
        // Date is day, abbreviated month name and four-digit year joined by hyphens; the time uses
        // 24-hour HH:mm. Locale.getDefault() means the month name follows the device language.
        map.put(Const.AssignedDate, new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
        map.put(Const.AssignedTime, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

        map.put(Const.SolvedDate, "");
        map.put(Const.SolvedTime, "");
        map.put(Const.SerialNo, "");
        map.put(Const.Charge, "");
        map.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        map.put(Const.ProductCode, "");
        map.put(Const.EncodedImage, "");
        map.put(Const.ProductImage, "");
        map.put(Const.MobileNo, "");

        map.put(Const.Emergency, "");
        map.put(Const.Kilometers, "");
        map.put(Const.Location, "");
        map.put(Const.Status, "");
        map.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result)
            {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1"))
                    {
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        if (dataArray.length() != 0)
                        {
                            JSONObject dataObj = dataArray.optJSONObject(0);
                            if (dataObj.optString("P_RETURN_ID").equalsIgnoreCase("1"))
                            {
                                showAlertDialog("Token Assign Successfully !");
                            }
                            else {
                                showAlertDialog(dataObj.optString("P_MESSAGE"));
                            }
                        } else {
                            showAlertDialog(jsonObject.optString("Message"));
                        }
                    } else {
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                        {
                            Pref.removeValue(TaskDetailActivity.this.context, Const.loginId);
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        takeAsign();
                    }
                };
                Const.showErrorApiDialog(TaskDetailActivity.this.context, retryRunnable);
            }
        });

    }

    /**
     * Fetches tokens that match the "title" status and fills the detail views from the first one
     * returned, or shows the no-data panel when there are none.
     */
    private void inProgressTask() {
        Const.showProgress(context);
        inProgressTaskArray = new ArrayList<>();
        // All filters travel as query parameters on a GET; empty values are sent rather than
        // omitted.
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "TokenMasList?").buildUpon();
        builder.appendQueryParameter(Const.TokenID, "");
        // Operators query the employee given in the "empcode" extra (empty if absent). Other roles
        // query nobody for NEW tokens, since those are not yet assigned, and themselves for any
        // other status.
        builder.appendQueryParameter(Const.AssignedTo, Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator") ? Const.notNullString(getIntent().getStringExtra("empcode"), ""): getIntent().getStringExtra("title").equalsIgnoreCase("NEW") ? "" : Pref.getStringValue(context, Const.loginEmpCode, ""));
        builder.appendQueryParameter(Const.RaisedBy, "");
        builder.appendQueryParameter(Const.CustomerCode, "");
        builder.appendQueryParameter(Const.FromCreatedDate, "");
        builder.appendQueryParameter(Const.ToCreatedDate, "");
        builder.appendQueryParameter(Const.FromTokenDate, "");
        builder.appendQueryParameter(Const.ToTokenDate, "");
        builder.appendQueryParameter(Const.FromAssignDate, "");
        builder.appendQueryParameter(Const.ToAssignDate, "");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        // The "title" extra names the token status to list; a null title adds a parameter with no
        // value.
        builder.appendQueryParameter(Const.Status, getIntent().getStringExtra("title"));
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        if (dataArray.length() != 0) {
                            // Each record is copied into a string map with lower-cased keys, so
                            // later lookups use names such as "token_date" whatever case the
                            // server used.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject1 = dataArray.optJSONObject(i);
                                Iterator<String> iterator = jsonObject1.keys();
                                HashMap<String, String> hashMap1 = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    hashMap1.put(key.toLowerCase(), jsonObject1.optString(key).trim());
                                }
                                inProgressTaskArray.add(hashMap1);
                            }

                            // token_date and assigned_date hold date and time separated by '+';
                            // "A+B" splits into ["A", "B"]. The '+' is escaped because split takes
                            // a regex. A token_date without the separator shows no time.
                            String tokenDate = inProgressTaskArray.get(0).get("token_date");
                            String[] s = tokenDate.split("\\+");
                            String assignData = inProgressTaskArray.get(0).get("assigned_date");
                            String[] split = assignData.split("\\+");
                            // The server's field names differ from the intent map's: partyname,
                            // charge and customer_comment here against party_name, charges and
                            // reason there.
                            tvName.setText(inProgressTaskArray.get(0).get("partyname"));
                            tvDate.setText(Const.notNullString(s[0], "-"));
                            tvTime.setText(Const.notNullString(s.length > 1 ? s[1] : "", "-"));
                            tvTokenNo.setText(Const.notNullString(inProgressTaskArray.get(0).get("token_id"), "-"));
                            tvMobileNo.setText(Const.isNotNull(inProgressTaskArray.get(0).get("party_mobile")) ? "+91 " + inProgressTaskArray.get(0).get("party_mobile") : "-");
                            tvAddress.setText(Const.notNullString(inProgressTaskArray.get(0).get("party_address"), "-"));
                            // Same formatting as in onCreate: "250.00" is shown as "₹ 250".
                            tvCharge.setText(Const.isNotNull(inProgressTaskArray.get(0).get("charge")) ? "₹ " + new BigDecimal(inProgressTaskArray.get(0).get("charge")).stripTrailingZeros().toPlainString() : "-");
                            tvProdName.setText(Const.notNullString(inProgressTaskArray.get(0).get("product_name"), "-"));
                            // Only "C" is shown as a complaint; any other type is shown as a
                            // service.
                            tvTokenType.setText(inProgressTaskArray.get(0).get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service");
                            tvJobDescription.setText(Const.notNullString(inProgressTaskArray.get(0).get("customer_comment"), "-"));
                            // Unlike the intent path, date and time are joined with a space rather
                            // than a comma.
                            tvAssignedDate.setText(Const.notNullString(split[0] + " " + split[1], "-"));
                            tvIsInWarranty.setText(Const.notNullString(inProgressTaskArray.get(0).get("warranty"), "-"));
                        } else {
                            // An empty list hides the details and says that no token with the
                            // requested status exists, naming that status.
                            svScroll.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("Currently " + getIntent().getStringExtra("title") + " Token Not Available !");
                        }
                    } else {
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                        {
                            Pref.removeValue(TaskDetailActivity.this.context, Const.loginId);
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            // Other server errors are shown both in the no-data panel and in an
                            // error dialog.
                            svScroll.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText(jsonObject.optString("Message"));
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        inProgressTask();
                    }
                };
                Const.showErrorApiDialog(TaskDetailActivity.this.context, retryRunnable);
            }
        });
    }

    /**
     * Loads the company's employees for the operator's picker, rebuilding both engineer lists from
     * scratch on every call, retries included.
     */
    private void getEnginList() {
        Const.showProgress(context);
        enginListArray = new ArrayList<>();
        enginArray = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        // An empty EmpCode is sent as the filter value for this list request.
        map.put(Const.EmpCode, "");
        map.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        map.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "EmpMasList?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result)
            {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1"))
                    {
                        JSONArray dataArray = jsonObject.optJSONArray("Data");
                        // An empty Data array leaves both lists empty, which the click handler
                        // reports as no engineer available.
                        if (dataArray.length() != 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject1 = dataArray.optJSONObject(i);
                                Iterator<String> iterator = jsonObject1.keys();
                                HashMap<String, String> hashMap1 = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    hashMap1.put(key.toLowerCase(), jsonObject1.optString(key).trim());
                                }
                                enginListArray.add(hashMap1);
                            }

                            // Names are added in record order, so index i in enginArray always
                            // matches record i in enginListArray.
                            for (int i = 0; i < enginListArray.size(); i++) {
                                enginArray.add(enginListArray.get(i).get("emp_name"));
                            }
                        }
                    } else {
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised"))
                        {
                            Pref.removeValue(TaskDetailActivity.this.context, Const.loginId);
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getEnginList();
                    }
                };
                Const.showErrorApiDialog(TaskDetailActivity.this.context, retryRunnable);
            }
        });

    }

    /**
     * Builds a single-choice list of engineer names; OK moves on to the final confirmation, and
     * Cancel closes the picker without assigning.
     */
    private void selectEnginDialog() {
        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_select_engin);

        // Clearing the choice on every open stops a code picked in an earlier, cancelled picker,
        // or a self-take code, from carrying over.
        selectedEngin = "";
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        ListView lvEngin = (ListView) dialog.findViewById(R.id.lvEngin);
        // The adapter shows the names in enginArray; the row layout supplies the single-choice
        // look.
        lvEngin.setAdapter(new ArrayAdapter(this, R.layout.layout_single_choice, enginArray));
        lvEngin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Depends on enginArray and enginListArray sharing indices: row i maps to record
                // i's emp_code.
                selectedEngin = enginListArray.get(i).get("emp_code");
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does nothing but show a toast until a row has been tapped.
                if (!Const.isNotNull(selectedEngin))
                {
                    Toast.makeText(context, "Please select Engineer", Toast.LENGTH_SHORT).show();
                } else {
                    // Case 4 reaches the final branch of alertDialog, which closes this picker and
                    // calls takeAsign.
                    alertDialog(context, "Are you sure you want to Take this Token ?", 4);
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
     * The toolbar's up arrow behaves exactly like Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Opens the overflow menu at the menu icon; it holds a single "Delete" entry.
     */
    private void openPopupMenu() {
        // The theme wrapper applies the PopupMenu style to the menu.
        Context wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, imgMenu);
        popup.getMenu().add("Delete");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                // A title of "Edit" opens EmpAddTokenActivity in edit mode with the same token
                // map; any other title, including "Delete", asks to confirm deletion.
                if (menuItem.getTitle().toString().equalsIgnoreCase("Edit"))
                {
                    Intent intent = new Intent(context, EmpAddTokenActivity.class);
                    intent.putExtra("edit", true);
                    intent.putExtra("hm", intentMap);
                    startActivity(intent);
                } else {
                    alertDeleteToken();
                }
                return true;
            }
        });
        popup.show();
    }
}
