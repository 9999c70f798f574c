/*
 * Shows the one in-progress service token assigned to the logged-in employee and lets them
 * complete, hold or cancel it. getTokenStatus loads the first "IN PROGRESS" record into the views
 * and shows the action buttons. Each button opens openReasonDialog; its OK leads to a Yes/No
 * alertDialog, then changeToken posts the new status and getTokenStatus reloads. Completing also
 * needs an SMS OTP that matches the code saved in Pref before its five-minute expiry, plus a
 * location taken from the tracker's saved point or from a single GPS fix. The dialog widgets,
 * partyLatLong and isDraw are fields shared between these steps, and any "Unauthorised" reply
 * sends the user back to LoginActivity.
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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bw.sinsimliberty.Class.CaptureSignatureView;
import com.bw.sinsimliberty.Class.DBHelper;
import com.bw.sinsimliberty.Class.SingleShotLocationProvider;
import com.bw.sinsimliberty.Class.TrackerService;
import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
import java.text.ParseException;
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

public class EnginStatusActivity extends AppCompatActivity {
    Context context = this;

    //toolBar
    Toolbar toolBar;
    ImageView imgLogout;

    View viewLeft, viewRight;
    ArrayList<Location> locationArrayList;
    LinearLayout llDate, llToken, llTime, llCharge, llButtons, llComplete, llHold, llCancel, llNoData;
    TextView tvDate, tvTime, tvName, tvTokenNo, tvMobileNo, tvAddress, tvTokenType, tvProdName,
            tvJobDescription, tvIsInWarranty, tvCharge, tvAssignedDate, tvNoData;
    ImageView imgEmergency;
    /**
     * tokenStatusArray is rebuilt on every getTokenStatus call and holds at most one map: the
     * first returned token, with lower-cased keys and trimmed values. changeToken and the Complete
     * click read it at index 0.
     */
    ArrayList<HashMap<String, String>> tokenStatusArray, changeTokenArray;
    DBHelper db;
    ScrollView svScroll;


    LocationManager locmanger;
    /**
     * These hold values as text, and only the getDistanceFromMapApi response writes them. totalKm
     * is always in kilometres, while distance and duration keep the raw "text" strings from the
     * response.
     */
    String totalKm= "0", distance= "0", duration= "0";
    /**
     * Holds "latitude, longitude" joined by a comma and a space. changeToken sends it only for
     * COMPLETED, splits it on ", " for the local record, and clears it after a successful update.
     */
    String partyLatLong= "";

    //reason dialog
    CaptureSignatureView mSig;
    Button btnSendOtp, btnOk;
    TextView tvOtpMobile;
    EditText etReason, etCharges, etOtp;
    Dialog dialog;
    /**
     * The last generated code. It is copied into Pref under Const.Otp only after the SMS call
     * succeeds, and validation always reads the Pref copy, not this field.
     */
    String OTP= "";
    /**
     * Set when the signature view is touched and cleared by the Clear button. changeToken attaches
     * the signature image only while it is true.
     */
    boolean isDraw= false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_status_activity);

        // Must run before anything below, because it assigns toolBar, the layouts and the text
        // views that the next lines use.
        initView();

        //init toolBar
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The two side views get the same colour pair with opposite orientations, so their
        // gradients mirror each other.
        viewLeft.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{getResources().getColor(R.color.gradient), getResources().getColor(R.color.darkGray)}));
        viewRight.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{getResources().getColor(R.color.gradient), getResources().getColor(R.color.darkGray)}));

        // Date and token cells get rounded right corners, and time and charge cells get rounded
        // left corners. See the two helper methods for the radius layout.
        llDate.setBackgroundDrawable(setBackgoundRightBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llToken.setBackgroundDrawable(setBackgoundRightBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llTime.setBackgroundDrawable(setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));
        llCharge.setBackgroundDrawable(setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.gray), getResources().getColor(R.color.gray)));

        llComplete.setBackgroundDrawable(Const.setBackgoundBorder(0, 20, getResources().getColor(R.color.colorPrimary), 0));
        llHold.setBackgroundDrawable(Const.setBackgoundBorder(0, 20, getResources().getColor(R.color.colorPrimary), 0));
        llCancel.setBackgroundDrawable(Const.setBackgoundBorder(0, 20, getResources().getColor(R.color.colorPrimary), 0));


        //set onClickListener
        llComplete.setOnClickListener(clickListener);
        llHold.setOnClickListener(clickListener);
        llCancel.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);

        // Fills the token panel and decides whether the buttons or the no-data message are
        // visible. The buttons stay hidden until a record has loaded.
        getTokenStatus();
    }


    /**
     * Each button maps to a dialog mode used throughout: 1 is complete, 2 is hold, 3 is cancel.
     * The same number is later passed to alertDialog.
     */
    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.llComplete:
                    // Publishes the loaded token record to Const.hmMap before the completion
                    // dialog opens. get(0) is reached only after a record has loaded, because
                    // llButtons is made visible only on that path.
                    Const.hmMap= tokenStatusArray.get(0);
                    openReasonDialog(1);
                    break;

                case R.id.llHold:
                    openReasonDialog(2);
                    break;

                case R.id.llCancel:
                    openReasonDialog(3);
                    break;

                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
            }

        }
    };


    /**
     * Looks up every view in the activity layout and creates the DBHelper. It only caches
     * references and never touches views in the reason dialog, which does not exist yet.
     */
    private void initView() {
        db= new DBHelper(context);
        locationArrayList= new ArrayList<>();

        //toolBar
        imgLogout= findViewById(R.id.imgLogout);


        llNoData= findViewById(R.id.llNoData);
        viewLeft= findViewById(R.id.viewLeft);
        viewRight= findViewById(R.id.viewRight);
        tvNoData= findViewById(R.id.tvNoData);

        imgEmergency= findViewById(R.id.imgEmergency);

        llCancel= findViewById(R.id.llCancel);
        llHold= findViewById(R.id.llHold);
        llComplete= findViewById(R.id.llComplete);

        //toolBar
        toolBar= findViewById(R.id.toolBar);

        llDate= findViewById(R.id.llDate);
        svScroll= findViewById(R.id.svScroll);
        llToken= findViewById(R.id.llToken);
        llTime= findViewById(R.id.llTime);
        llButtons= findViewById(R.id.llButtons);
        llCharge= findViewById(R.id.llCharge);

        tvDate= findViewById(R.id.tvDate);
        tvTime= findViewById(R.id.tvTime);
        tvName= findViewById(R.id.tvName);
        tvTokenNo= findViewById(R.id.tvTokenNo);
        tvMobileNo= findViewById(R.id.tvMobileNo);
        tvAddress= findViewById(R.id.tvAddress);
        tvTokenType= findViewById(R.id.tvTokenType);
        tvProdName= findViewById(R.id.tvProdName);
        tvCharge= findViewById(R.id.tvCharge);
        tvJobDescription= findViewById(R.id.tvJobDescription);
        tvIsInWarranty= findViewById(R.id.tvIsInWarranty);
        tvAssignedDate= findViewById(R.id.tvAssignedDate);
    }


    /**
     * Posts one token update whose fields depend on status. The value is "COMPLETED", "HOLD" or
     * "NEW", and Cancel uses "NEW". It reads etReason, etCharges and mSig from the open reason
     * dialog, so it must only run while that dialog exists.
     */
    private void changeToken(final String status) {
        changeTokenArray= new ArrayList<>();

        Map<String, String> map= new HashMap<>();
        map.put(Const.TransType, "U");
        // The view shows "-" when no token id was loaded. That placeholder is sent as an empty
        // string, never as a literal dash.
        map.put(Const.TokenID, tvTokenNo.getText().toString().equalsIgnoreCase("-")? "" : tvTokenNo.getText().toString());
        map.put(Const.TokenDate, "");
        map.put(Const.TokenTime, "");
        // Customer code and location (the Location entry below) are sent only when completing.
        // Hold and cancel leave both blank.
        map.put(Const.CustomerCode, status.equalsIgnoreCase("COMPLETED")? Const.notNullString(tokenStatusArray.get(0).get("party_code"), "") : "");
        map.put(Const.MachineNo, "");
        map.put(Const.Reason, Const.notNullString(etReason.getText().toString(), ""));
        // For NEW, the status sent by Cancel, the assignee is blank. Every other status sends the
        // logged-in employee's code.
        map.put(Const.AssignedTo,  status.equalsIgnoreCase("NEW")? "" : Pref.getStringValue(context, Const.loginEmpCode, ""));
        map.put(Const.AssignedDate, "");

        map.put(Const.AssignedTime, "");
        // With only three possible statuses, the solved date and time are filled only for
        // COMPLETED. They use the device clock in the default locale, for example "dd-MMM-yyyy"
        // and "HH:mm".
        map.put(Const.SolvedDate, status.equalsIgnoreCase("NEW")|| status.equalsIgnoreCase("HOLD")? "" : new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
        map.put(Const.SolvedTime, status.equalsIgnoreCase("NEW")|| status.equalsIgnoreCase("HOLD")? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        map.put(Const.SerialNo, "");
        // Charges are sent only on completion. The value is trimmed first; any leading zeros are
        // already removed by the watcher in openReasonDialog.
        map.put(Const.Charge, status.equalsIgnoreCase("HOLD")|| status.equalsIgnoreCase("NEW")? "" : Const.notNullString(etCharges.getText().toString().trim(), ""));
        map.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        map.put(Const.ProductCode, "");
        // The signature is encoded to Base64 only for a completion where the pad was actually
        // touched. An untouched pad sends an empty string instead of a blank image.
        map.put(Const.EncodedImage, status.equalsIgnoreCase("HOLD")|| status.equalsIgnoreCase("NEW")|| !isDraw? "" : Const.bitmapToBase64(mSig.getBitmap()));
        map.put(Const.ProductImage, "");
        map.put(Const.MobileNo, "");
        map.put(Const.Emergency, "");
        map.put(Const.Kilometers, "");
        map.put(Const.Location, status.equalsIgnoreCase("COMPLETED")? Const.notNullString(partyLatLong, "") : "");
        map.put(Const.Status, status);
        // TokenNo carries the stored login token, not the service token id. Every API call in this
        // class sends it.
        map.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl+"TokenMasInUpDe?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject jsonObject= new JSONObject(result);
                    // Success needs STATUS "1", a non-empty Data array, and P_RETURN_ID "1" in its
                    // first element. Each earlier failure shows the server's message instead.
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray= jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            JSONObject object= jsonArray.optJSONObject(0);
                            if (object.optString("P_RETURN_ID").equalsIgnoreCase("1")) {
                                // The wording says CANCEL for "NEW" because Cancel is sent with
                                // status "NEW".
                                Toast.makeText(context, status.equalsIgnoreCase("NEW")? "Token CANCEL Successfully !" : "Token "+status+" Successfully !", Toast.LENGTH_LONG).show();
                                if (status.equalsIgnoreCase("COMPLETED")) {
                                    if (Const.isNotNull(partyLatLong)) {
                                        // Saves today's date, latitude, longitude and customer
                                        // name locally, taken from partyLatLong split on ", ". For
                                        // example, "12.5, 77.1" gives "12.5" and "77.1".
                                        db.insertRecord(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()),
                                                partyLatLong.split(", ")[0],
                                                partyLatLong.split(", ")[1],
                                                Const.notNullString(tvName.getText().toString(), ""));
                                    }
                                }
                                // Cleared so that a later completion cannot reuse this token's
                                // coordinates.
                                partyLatLong= "";
                            } else {
                                Const.dismissProgress();
                                Toast.makeText(context, object.optString("P_MESSAGE"), Toast.LENGTH_LONG).show();
                            }

                            // Whether or not P_RETURN_ID was "1", the dialog closes and the token
                            // reloads. The progress shown by the caller stays up until
                            // getTokenStatus dismisses it at the end of its own response.
                            dialog.dismiss();
                            getTokenStatus();
                        } else {
                            Const.dismissProgress();
                            Toast.makeText(context, jsonObject.optString("Message"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Const.dismissProgress();
                        // An "Unauthorised" reply clears the saved login id and starts
                        // LoginActivity. finishAffinity closes this task's activities, so Back
                        // cannot return to this screen.
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);

                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    Const.dismissProgress();
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String volleyError) {
                Const.dismissProgress();
                // The retry re-shows progress and repeats the same status. It rereads the dialog
                // fields, so any edits made in the meantime are sent.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Const.showProgress(context);
                        changeToken(status);
                    }
                };
                Const.showErrorApiDialog(context, task);
            }
        });
    }


    /**
     * Yes/No confirmation. On Yes, pos 1 gets a location and completes, pos 2 holds, and any other
     * value cancels by sending "NEW". Every Yes path shows progress first, and changeToken's
     * response or retry handles it from there.
     */
    private void alertDialog(Context context, String message, final int pos) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        alertDialogBuilder.setTitle(R.string.appname);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                if (pos == 1) {
                    Const.showProgress(context);
                    // Completion prefers the point the running TrackerService saved under
                    // Const.locFrom. A single fresh GPS fix is requested only when the service is
                    // not running or nothing is saved.
                    if (Const.isMyServiceRunning(context, TrackerService.class)) {
                        if (!Pref.getStringValue(context, Const.locFrom, "").equalsIgnoreCase("")) {
                            String previousLatLong= Pref.getStringValue(context, Const.locFrom, "");
                            // The saved point uses "+" between its two parts. For example,
                            // "12.5+77.1" becomes "12.5, 77.1", the format that changeToken and
                            // the local record expect.
                            partyLatLong= previousLatLong.split("\\+")[0]+", "+previousLatLong.split("\\+")[1];
                            changeToken("COMPLETED");
                        } else {
                            comTaskWithLoc();
                        }
                    } else {
                        comTaskWithLoc();
                    }
                } else if (pos == 2) {
                    Const.showProgress(context);
                    changeToken("HOLD");
                } else {
                    Const.showProgress(context);
                    changeToken("NEW");
                }
            }
        });
        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The message view and buttons can only be styled after show(), which creates the dialog's
        // views. That is why these calls come after it.
        alertDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        alertDialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        alertDialog.show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.averageaans));
        (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)).setTextColor(Color.BLACK);
        (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setTextColor(Color.BLACK);
    }

    /**
     * Requests one location fix and completes the token with it. The callback arrives later, so
     * partyLatLong is set just before changeToken reads it.
     */
    private void comTaskWithLoc() {
        SingleShotLocationProvider.requestSingleUpdate(context,
            new SingleShotLocationProvider.LocationCallback() {
                @Override public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                    // With no location, changeToken is never called, so no update is sent.
                    if (location != null) {
                        partyLatLong= location.latitude+", "+location.longitude;
                        changeToken("COMPLETED");
                    }
                }
            });
    }


    /**
     * Corner radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left. Top-left (0,
     * r) and bottom-left (r, 0) each have a zero radius and draw square, so only the right corners
     * are rounded.
     */
    private GradientDrawable setBackgoundRightBorder(int borderLineWidth, int boderRadius, int fillColor, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(borderLineWidth, strokeColor);
        gradientDrawable.setCornerRadii(new float[]{0, boderRadius, boderRadius, boderRadius, boderRadius, boderRadius, boderRadius, 0 });
        return gradientDrawable;
    }

    /**
     * Here top-right (r, 0) and bottom-right (0, r) each have a zero radius, so only the left
     * corners are rounded.
     */
    private GradientDrawable setBackgoundLeftBorder(int borderLineWidth, int boderRadius, int fillColor, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(borderLineWidth, strokeColor);
        gradientDrawable.setCornerRadii(new float[]{boderRadius, boderRadius, boderRadius, 0, 0, boderRadius, boderRadius, boderRadius });
        return gradientDrawable;
    }



    //Get the current in-progress token
    private void getTokenStatus() {
        // Shows progress that both callbacks dismiss. The success path dismisses it after every
        // branch, including the JSON error. The array is replaced at once, so stale data cannot be
        // read while the request is in flight.
        Const.showProgress(context);
        tokenStatusArray= new ArrayList<>();

        Map<String, String> param= new HashMap<>();
        param.put(Const.TokenID, "");
        // Asks only for tokens assigned to the logged-in employee with status "IN PROGRESS", in
        // the logged-in company. All other filters are left blank.
        param.put(Const.AssignedTo, Pref.getStringValue(context, Const.loginEmpCode, ""));
        param.put(Const.RaisedBy, "");
        param.put(Const.CustomerCode, "");
        param.put(Const.FromTokenDate, "");
        param.put(Const.ToTokenDate, "");
        param.put(Const.FromAssignDate, "");
        param.put(Const.ToAssignDate, "");
        param.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        param.put(Const.Status, "IN PROGRESS");
        param.put(Const.PageNo, "");
        param.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl+"TokenMasList?", param, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject jsonObject= new JSONObject(result);
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray= jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            JSONObject object= jsonArray.optJSONObject(0);
                            // Keys are lower-cased, so every lookup below uses lower-case names
                            // whatever case the server uses.
                            Iterator<String> iterator= object.keys();
                            HashMap<String, String> map= new HashMap<>();
                            while (iterator.hasNext()) {
                                String key= iterator.next();
                                map.put(key.toLowerCase(), object.optString(key).trim());
                            }
                            tokenStatusArray.add(map);

                            HashMap<String, String> hashMap= tokenStatusArray.get(0);
                            // The text "null" counts as missing, just like an absent key. The time
                            // is appended only when it is present, for example "05-Mar-2024,
                            // 10:30".
                            if (hashMap.get("assign_date")!= null&&!hashMap.get("assign_date").equalsIgnoreCase("null")) {
                                if (Const.isNotNull(hashMap.get("assign_time"))) {
                                    tvAssignedDate.setText(Const.notNullString(hashMap.get("assign_date")+", "+hashMap.get("assign_time"), "-"));
                                } else {
                                    tvAssignedDate.setText(Const.notNullString(hashMap.get("assign_date"), "-"));
                                }
                            } else {
                                tvAssignedDate.setText("-");
                            }
                            // The emergency icon shows only when the value is the text "true", in
                            // any case.
                            if (hashMap.get("emergency").equalsIgnoreCase("true")) {
                                imgEmergency.setVisibility(View.VISIBLE);
                            } else {
                                imgEmergency.setVisibility(View.GONE);
                            }
                            tvName.setText(Const.notNullString(hashMap.get("party_name"), "-"));
                            tvDate.setText(Const.notNullString(hashMap.get("token_date"), "-"));
                            tvTime.setText(Const.notNullString(hashMap.get("token_time"), "-"));
                            tvTokenNo.setText(Const.notNullString(hashMap.get("token_id"), "-"));
                            // An empty string is used here instead of "-", so the Send OTP check
                            // and the dialog's mobile label both see no number.
                            tvMobileNo.setText(Const.isNotNull(hashMap.get("party_mobile"))? hashMap.get("party_mobile") : "");
                            tvAddress.setText(Const.notNullString(hashMap.get("party_address"), "-"));
                            // BigDecimal drops trailing zeros without using scientific notation.
                            // For example, "150.00" shows as "₹ 150" and "1.50" as "₹ 1.5".
                            tvCharge.setText(Const.isNotNull(hashMap.get("charges"))? "₹ "+new BigDecimal(hashMap.get("charges")).stripTrailingZeros().toPlainString() : "-");
                            tvProdName.setText(Const.notNullString(hashMap.get("product_name"), "-"));
                            // Token type "C" in any case shows as Complain, and every other value
                            // shows as Service.
                            tvTokenType.setText(Const.notNullString(hashMap.get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service", "-"));
                            tvJobDescription.setText(Const.notNullString(hashMap.get("reason"), "-"));
                            tvIsInWarranty.setText(hashMap.containsKey("warranty")? Const.notNullString(hashMap.get("warranty"), "-") : "-");

                            svScroll.setVisibility(View.VISIBLE);
                            llButtons.setVisibility(View.VISIBLE);
                            llNoData.setVisibility(View.GONE);
                        } else {
                            svScroll.setVisibility(View.GONE);
                            llButtons.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("You have not any current token !");
                        }
                    } else {
                        if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);

                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            svScroll.setVisibility(View.GONE);
                            llButtons.setVisibility(View.GONE);
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("You have not any current token !");
                        }
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(EnginStatusActivity.this.context, "Something want wrong");
                }
                Const.dismissProgress();
            }

            @Override
            public void onFailerResponse(String volleyError) {
                Const.dismissProgress();
                // On network failure the user may retry, which calls this method again and shows
                // progress again.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        getTokenStatus();
                    }
                };
                Const.showErrorApiDialog(context, task);
            }
        });
    }




    /**
     * Builds a new reason dialog each time, in mode 1 (complete), 2 (hold) or 3 (cancel). The
     * widgets are stored in fields, and changeToken reads them later.
     */
    private void openReasonDialog(final int pos) {
        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_hold_complete_reason);
        // The dialog cannot be dismissed by tapping outside it. It closes only through its Cancel
        // button or after changeToken gets a response.
        dialog.setCancelable(false);

        etReason = dialog.findViewById(R.id.etReason);
        etCharges = dialog.findViewById(R.id.etCharges);
        etOtp = dialog.findViewById(R.id.etOtp);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        Button btnClear = dialog.findViewById(R.id.btnClear);
        tvOtpMobile = dialog.findViewById(R.id.tvOtpMobile);
        btnOk = dialog.findViewById(R.id.btnOk);
        btnSendOtp = dialog.findViewById(R.id.btnSendOtp);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        RelativeLayout rlSignature = dialog.findViewById(R.id.rlSignature);

        etReason.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etReason.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Clears any earlier code and expiry, so a code sent for a previous dialog cannot verify
        // this one.
        Pref.removeValue(context, Const.Otp);
        Pref.removeValue(context, Const.checkTime);
        tvOtpMobile.setText("OPT (" + Const.notNullString(tvMobileNo.getText().toString(), "") + ")");

        // A new signature view is added for each dialog, so an old drawing never carries over.
        mSig= new CaptureSignatureView(context, null);
        rlSignature.addView(mSig, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mSig.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the signature view still handle the touch and draw. The
                // listener only records that drawing happened.
                isDraw= true;
                return false;
            }
        });

        // Hold and cancel hide the charge, signature and OTP sections. In those modes only the
        // reason is entered.
        if (pos == 3 | pos == 2) {
            dialog.findViewById(R.id.llCharge).setVisibility(View.GONE);
            dialog.findViewById(R.id.llSignature).setVisibility(View.GONE);
            dialog.findViewById(R.id.llOtp).setVisibility(View.GONE);
            if (pos == 3) {
                tvTitle.setText("Cancel Token");
            } else {
                tvTitle.setText("Hold Token");
            }
        } else {
            // Completion shows charge and signature explicitly. The OTP section keeps whatever
            // visibility the layout gives it.
            dialog.findViewById(R.id.llCharge).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.llSignature).setVisibility(View.VISIBLE);
            tvTitle.setText("Complete Token");
        }

        etCharges.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Removes one leading zero per change. setText fires the watcher again, so "007"
                // becomes "07" and then "7".
                if (s.toString().startsWith("0")) {
                    etCharges.setText(etCharges.getText().toString().substring(1));
                }
            }
        });

        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Checks every edit against the stored code. A match before the saved expiry locks
                // the field. A match after expiry discards the code and re-enables Send OTP.
                if (Const.isNotNull(s.toString())) {
                    if (Pref.getStringValue(context, Const.Otp, "").equalsIgnoreCase(s.toString())) {
                        // checkTime gets the current time first and the stored expiry second. Both
                        // use the same "dd-MM-yyyy hh:mm a" pattern, so the comparison works to
                        // the minute.
                        if (checkTime(
                                new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(new Date()),
                                Pref.getStringValue(context, Const.checkTime, ""))) {
                            // Removing the key listener and focus freezes the verified code, so it
                            // cannot be edited after verification.
                            etOtp.setKeyListener(null);
                            etOtp.setFocusableInTouchMode(false);
                            etOtp.setFocusable(false);
                            Const.showErrorDialog(context, "Otp verification successfully !");
                        } else {
                            Pref.removeValue(context, Const.Otp);
                            Pref.removeValue(context, Const.checkTime);
                            // A new EditText's key listener restores normal typing after an
                            // expired code.
                            etOtp.setKeyListener(new EditText(context).getKeyListener());
                            etOtp.setFocusableInTouchMode(true);
                            etOtp.setFocusable(true);
                            btnSendOtp.setEnabled(true);
                            Const.showErrorDialog(context, "Otp valid up to 5 minutes, Please send a new Otp.");
                        }
                    }
                }
            }
        });

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs a mobile number. getTokenStatus leaves this view empty when the
                // token has none.
                if (Const.isNotNull(tvMobileNo.getText().toString()))
                    sendOTP();
                else
                    Const.showErrorDialog(context, "Customer Mobile number not found !");
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDraw= false;
                mSig.ClearCanvas();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hold and cancel go straight to confirmation. Completion first checks the OTP,
                // then internet, then whether GPS is on, then the location permission.
                if (pos == 2 | pos == 3) {
                    if (pos == 3) {
                        alertDialog(context, "Are you sure you want to Cancel Token ?", 3);
                    } else {
                        alertDialog(context, "Are you sure you want to Hold Token ?", 2);
                    }
                } else {
                    if (Const.isEmpty(etOtp)) {
                        Toast.makeText(context, "Please complete otp verification", Toast.LENGTH_SHORT).show();
                    } else if (!etOtp.getText().toString().equalsIgnoreCase(Pref.getStringValue(context, Const.Otp, ""))) {
                        Toast.makeText(context, "Please enter valid otp", Toast.LENGTH_SHORT).show();
                    } else {
                        locmanger = (LocationManager) getSystemService(LOCATION_SERVICE);
                        boolean gpsEnabled = locmanger.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (Const.isInternetConnected(context)) {
                            if (gpsEnabled){
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // Request code 11 asks for fine location. The confirmation is
                                    // not shown on this tap, so OK has to be pressed again after
                                    // granting.
                                    ActivityCompat.requestPermissions(EnginStatusActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                                } else {
                                    alertDialog(context, "Are you sure you want to Complete Token ?", 1);
                                }
                            } else {
                                // When GPS is off, Const.displayLocationSettingsRequest is called
                                // instead of showing the confirmation.
                                Const.displayLocationSettingsRequest(EnginStatusActivity.this);
                            }
                        } else {
                            Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }
    /**
     * Generates a code, posts it with the customer number to SendSms, and on success records the
     * code and its expiry in Pref. The button is disabled until the code expires and the OTP
     * watcher enables it again.
     */
    private void sendOTP() {
        Const.showProgress(context);
        OTP= Const.getRandomNumber();

        Map<String, String> map= new HashMap<>();
        map.put("OTP", OTP);
        map.put("mobileNo", tvMobileNo.getText().toString());

        Const.callPostApi(context, Const.BaseUrl+"SendSms?", map, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    if (jsonObject.optString("status").equalsIgnoreCase("success")) {
                        // The expiry is saved before the code. Both are needed before the OTP
                        // watcher can report success.
                        checkMinutes();
                        Pref.setStringValue(context, Const.Otp, OTP);
                        Toast.makeText(context, "OTP send to "+tvMobileNo.getText().toString(), Toast.LENGTH_SHORT).show();
                        btnSendOtp.setEnabled(false);
                    } else {
                        Const.showErrorDialog(context, "Otp not sent, Please try again.");
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String volleyError) {
                Const.dismissProgress();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        sendOTP();
                    }
                };
                // A retry generates a new code instead of resending the failed one.
                Const.showErrorApiDialog(context, task);
            }
        });

    }

    /**
     * Saves an expiry five minutes from now, formatted to the minute. For example, a send at 10:58
     * AM stores "… 11:03 AM".
     */
    private void checkMinutes() {
        Date time;
        Calendar calendar= Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        time= calendar.getTime();
        Pref.setStringValue(context, Const.checkTime, new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(time));
    }

    /**
     * Returns false only when fromTime (the expiry) is earlier than toTime (now). A code typed at
     * 11:03 with expiry 11:03 gives a diff of 0 and passes. If either string fails to parse,
     * isPass stays true.
     */
    private boolean checkTime(String toTime, String fromTime) {
        boolean isPass= true;
        try{
            SimpleDateFormat format= new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            Date d1= null, d2= null;
            d1= format.parse(toTime);
            d2= format.parse(fromTime);

            // Get msec from each, and subtract.
            long diff= d2.getTime() - d1.getTime();
            if (diff < 0) {
                isPass= false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isPass;
    }



    //Distance
    private void getDistanceFromMapApi(String location) {
        // Stores location as partyLatLong and asks the directions endpoint in Const.GoogleMapApi
        // for a driving route to it. The reply fills distance, duration and totalKm
        // asynchronously, so none of them change when this method returns.
        partyLatLong= location;

        Uri.Builder builder= Uri.parse(Const.GoogleMapApi).buildUpon();
        builder.appendQueryParameter("origin", "".replaceAll("\\+", ","));
        builder.appendQueryParameter("destination", location);
        builder.appendQueryParameter("mode", "driving");
        builder.appendQueryParameter("key", getResources().getString(R.string.google_maps_key));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    // Only the first leg of the first route is read. Its "text" fields hold a
                    // number followed by a unit, separated by a space.
                    if (jsonObject.optString("status").equalsIgnoreCase("OK")) {
                        JSONArray routes= jsonObject.optJSONArray("routes");
                        JSONObject routeA= routes.optJSONObject(0);
                        JSONArray legs= routeA.optJSONArray("legs");
                        JSONObject routeB= legs.optJSONObject(0);
                        JSONObject distanceObj= routeB.optJSONObject("distance");
                        JSONObject durationObj= routeB.optJSONObject("duration");

                        distance= distanceObj.optString("text");
                        duration= durationObj.optString("text");

                        // The unit decides the kilometre value. "12.4 km" gives "12.4", "850 m"
                        // gives 850/1000 formatted as "0.85", and any other unit gives "0".
                        totalKm= distanceObj.optString("text").split(" ")[1];
                        if (totalKm.equalsIgnoreCase("km")) {
                            totalKm= distanceObj.optString("text").split(" ")[0];
                        } else if (totalKm.equalsIgnoreCase("m")) {
                            totalKm= String.format("%.2f", (Double.parseDouble(distanceObj.optString("text").split(" ")[0])) / 1000);
                        } else {
                            totalKm= "0";
                        }
                        Log.v("000", "----> "+totalKm +" KM , "
                                +distance+" , "+duration);
                    } else {
                        // When the status is not OK, distance holds a message instead of a
                        // measurement, and totalKm and duration keep their earlier values.
                        distance= "Rout Not Found";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailerResponse(String volleyError) {
                distance= "Something Want Wrong";
            }
        });
    }



    @Override
    protected void onRestart() {
        // Reloads the token whenever the activity comes back from the background. The token may
        // have changed while it was stopped.
        getTokenStatus();
        super.onRestart();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the Back button.
        onBackPressed();
        return true;
    }
}
