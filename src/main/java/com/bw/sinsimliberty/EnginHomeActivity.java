/*
 * Runs an employee's daily attendance screen. Punching in posts to the attendance API and starts
 * TrackerService; punching out cancels the 21:00 StopTracking alarm and broadcasts StopTracking.
 * Shared preferences carry state between launches: isPunch holds "dd-MMM-yyyy , HH:mm" of the
 * punch-in, and locFrom holds latitude, longitude, metres and date joined by plus signs. onCreate
 * and onResume use these to restore the screen and to drop a punch from an earlier day. When the
 * service has stopped, they push the last location to Firebase and the travel API, then restart
 * tracking. Most actions are gated on connectivity and on Const.compareTime against an 08:59 PM
 * cutoff.
 */
package com.bw.sinsimliberty;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bw.sinsimliberty.Class.DBHelper;
import com.bw.sinsimliberty.Class.StopTracking;
import com.bw.sinsimliberty.Class.TrackerService;
import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnginHomeActivity extends AppCompatActivity {

    /**
     * Held as a field so that the anonymous listeners and callbacks below can pass the activity
     * wherever a Context is needed.
     */
    Context context = this;
    ImageView imgPartyList, imgLogout, imgNew, imgPunchOut, imgReport, imgInProgress, imgHold, imgWaiting, imgCompleted;
    RelativeLayout rlPunchInUi;
    Button btnPunchIn;
    TextView tvName;
    DBHelper db;
    /**
     * Kept in a field so that the retry dialog shown by onResume when offline can rerun onResume
     * later.
     */
    Runnable runnable;
    /**
     * Time in milliseconds of the last back press. It starts at 0, so the first press always shows
     * the toast.
     */
    long backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_home_activity);

        // The auto-start prompt shows at most once per resolving intent list. The loop breaks at
        // the first intent the package manager can resolve, so only one dialog opens. After the
        // user taps ALLOW, autoStartPer is set and this block is skipped on later launches.
        if (!Pref.getBooleanValue(context, Const.autoStartPer, false)) {
            for (Intent intent : Const.AUTO_START_INTENTS) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    alertPermission();
                    break;
                }
            }
        }

        initView();

        imgPunchOut.setOnClickListener(clickListener);
        btnPunchIn.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);
        imgNew.setOnClickListener(clickListener);
        imgPartyList.setOnClickListener(clickListener);
        imgHold.setOnClickListener(clickListener);
        imgWaiting.setOnClickListener(clickListener);
        imgCompleted.setOnClickListener(clickListener);
        imgInProgress.setOnClickListener(clickListener);
        imgReport.setOnClickListener(clickListener);

        // A stored punch is only honoured if its date part, before " , ", equals today's
        // dd-MMM-yyyy. In that case the punch-in panel is hidden and the punch-out icon shown.
        if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))) {
            String format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
            String punch = Pref.getStringValue(context, Const.isPunch, "");
            if (punch.split(" , ")[0].equalsIgnoreCase(format)) {
                rlPunchInUi.setVisibility(View.GONE);
                imgPunchOut.setVisibility(View.VISIBLE);
                // While Const.compareTime returns false for the cutoff, the 21:00 alarm is
                // re-armed, because the activity may be recreated after it was set. Otherwise the
                // punch-out sheet is forced and cannot be cancelled.
                if (!Const.compareTime("08:59 PM")) {
                    rlPunchInUi.setClickable(false);
                    setReminder();
                } else {
                    punchOutDialog(true);
                }
            } else {
                // A punch from an earlier day is discarded, so the panel stays visible and a new
                // punch-in can be posted.
                Pref.removeValue(context, Const.isPunch);
            }
        }
    }

    private void initView() {

        db = new DBHelper(context);
        tvName = findViewById(R.id.tvName);
        imgPartyList = findViewById(R.id.imgPartyList);
        rlPunchInUi = findViewById(R.id.rlPunchInUi);
        btnPunchIn = findViewById(R.id.btnPunchIn);
        imgLogout = findViewById(R.id.imgLogout);
        imgNew = findViewById(R.id.imgNew);
        imgReport = findViewById(R.id.imgReport);
        imgPunchOut = findViewById(R.id.imgPunchOut);
        imgInProgress = findViewById(R.id.imgInProgress);
        imgHold = findViewById(R.id.imgHold);
        imgWaiting = findViewById(R.id.imgWaiting);
        imgCompleted = findViewById(R.id.imgCompleted);

        tvName.setText(Pref.getStringValue(context, Const.loginName, ""));
        // The punch-in button gets a background drawable built by Const.setBackgoundBorder in the
        // primary colour. The punch-out sheet buttons are styled the same way.
        btnPunchIn.setBackgroundDrawable(Const.setBackgoundBorder(0, 60, getResources().getColor(R.color.colorPrimary), 0));

    }

    /**
     * Builds a Calendar for today at 21:00:00. Today's date is formatted as dd-MM-yyyy and split
     * into its parts: the year comes from index 2, the month from index 1 minus one because
     * Calendar months are zero-based, and the day from index 0.
     */
    private void setReminder() {
        Calendar calendar = Calendar.getInstance();
        String format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        calendar.set(
                Integer.parseInt(format.split("-")[2]),
                Integer.parseInt(format.split("-")[1]) - 1,
                Integer.parseInt(format.split("-")[0]),
                21,
                0,
                (int) 0);

        // The request code 0 and the StopTracking component must match the PendingIntent built in
        // punchOutDialog. Otherwise alarmManager.cancel there would not find this alarm.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, new Intent(context, StopTracking.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 19 the plain set() call may be delivered late, so setExact is used to fire
        // StopTracking at 21:00.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and has only an ALLOW button. The button flag is
     * saved even when Const.addAutoStartup throws, so the prompt never returns after being
     * accepted.
     */
    private void alertPermission() {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Permission");
        alertDialog.setMessage("Please allow App to run in the background, else our location services can't be accessed when you are in distress");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ALLOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Const.addAutoStartup(context);
                    Pref.setBooleanValue(context, Const.autoStartPer, true);
                } catch (Exception e) {
                    Pref.setBooleanValue(context, Const.autoStartPer, true);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * One listener serves every tile and button, dispatching on the view id. The four
     * EnginEmpCatActivity tiles differ only in the "title" extra: NEW, WAITING, HOLD or COMPLETED.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnPunchIn:
                    // Punch-in needs a connection. After the cutoff the tap does nothing and shows
                    // no message.
                    if (Const.isInternetConnected(context)) {
                        if (!Const.compareTime("08:59 PM")) {
                            // startLocationService does the actual punch-in. It posts the punch
                            // only once the tracker service has been started and no punch is
                            // stored yet.
                            startLocationService();
                        }
                    } else {
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.imgPunchOut:
                    punchOutDialog(false);
                    break;

                case R.id.imgPartyList:
                    startActivity(new Intent(context, PartyListActivity.class));
                    break;

                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;

                case R.id.imgNew:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "NEW"));
                    break;

                case R.id.imgWaiting:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "WAITING"));
                    break;

                case R.id.imgInProgress:
                   startActivity(new Intent(context, EnginStatusActivity.class));
                    break;

                case R.id.imgHold:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "HOLD"));
                    break;

                case R.id.imgCompleted:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "COMPLETED"));
                    break;

                case R.id.imgReport:
                    startActivity(new Intent(context, EnginReportActivity.class));
                    break;
            }
        }
    };

    /**
     * isDismiss is true when the sheet is forced after the cutoff. In that case Cancel is
     * disabled, the sheet cannot be dismissed, and punching out also clears notification 13.
     */
    private void punchOutDialog(boolean isDismiss) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.SheetDialog);
        dialog.setContentView(R.layout.layout_punch_out);

        Button btnPunchOut = dialog.findViewById(R.id.btnPunchOut);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        TextView tvNameTwo = dialog.findViewById(R.id.tvNameTwo);
        TextView tvTime = dialog.findViewById(R.id.tvTime);

        if (isDismiss) {
            btnCancel.setEnabled(false);
            dialog.setCancelable(false);
        }
        tvNameTwo.setText(Pref.getStringValue(context, Const.loginName, ""));

        // Shows the elapsed time between the stored punch-in HH:mm (index 1 of the isPunch split)
        // and the current HH:mm. For example, 09:15 to 17:45 gives whatever
        // Const.diffBetweenTwoTime24 returns for those values, and "00:00" is shown when it
        // returns nothing.
        if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String punchInTime = Pref.getStringValue(context, Const.isPunch, "").split(" , ")[1];
            tvTime.setText(Const.notNullString(Const.diffBetweenTwoTime24(punchInTime, currentDateandTime), "00:00"));
        }

        btnPunchOut.setBackgroundDrawable(Const.setBackgoundBorder(0, 60, getResources().getColor(R.color.colorPrimary), 0));
        btnCancel.setBackgroundDrawable(Const.setBackgoundBorder(0, 60, getResources().getColor(R.color.darkGray), 0));

        btnPunchOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Const.isInternetConnected(context)) {

                    Const.showProgress(context);
                    if (isDismiss){
                        try {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            assert notificationManager != null;
                            notificationManager.cancel(13);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The alarm is cancelled before the broadcast, so StopTracking does not fire a
                    // second time at 21:00 after a manual punch-out.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StopTracking.class), 0);
                    assert alarmManager != null;
                    alarmManager.cancel(pendingIntent);
                    Intent intent = new Intent(context, StopTracking.class);
                    sendBroadcast(intent);
                    // The screen is only switched back after 1500 ms, while the progress indicator
                    // stays up. Then the punch-in panel slides up from one panel height below into
                    // place, and the punch-out icon is hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            rlPunchInUi.setVisibility(View.VISIBLE);
                            rlPunchInUi.setClickable(true);
                            TranslateAnimation anim = new TranslateAnimation(0, 0, rlPunchInUi.getHeight(), 0);
                            anim.setDuration(700);
                            anim.setFillAfter(true);
                            rlPunchInUi.startAnimation(anim);
                            imgPunchOut.setVisibility(View.GONE);
                            Const.dismissProgress();
                        }
                    }, 1500);

                } else {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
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
     * Posts the company code, employee code and token to the attendance endpoint. The view passed
     * in is the panel that slides away on success and is passed again on retry.
     */
    private void punchINOut(View view) {
        Const.showProgress(context);
        Map<String, String> params = new HashMap<>();
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.EmpCode, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        String url = Const.BaseUrl + "AttendanceInUpDe?";
        Const.callPostApi(context, url, params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // STATUS "1" means the punch was accepted. The panel slides down by its own
                    // height and fillAfter keeps it off-screen. Then the punch time is stored as
                    // "dd-MMM-yyyy , HH:mm", which onCreate, onResume and punchOutDialog split on
                    // " , ".
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        view.setClickable(false);
                        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
                        anim.setDuration(700);
                        anim.setFillAfter(true);
                        view.startAnimation(anim);
                        Pref.setStringValue(context, Const.isPunch, new SimpleDateFormat("dd-MMM-yyyy , HH:mm", Locale.getDefault()).format(new Date()));
                        imgPunchOut.setVisibility(View.VISIBLE);
                        setReminder();
                    } else {
                        // An "Unauthorised" reply clears the stored login id and opens
                        // LoginActivity. finishAffinity closes this activity and the others below
                        // it in the task, so back does not return here.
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
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String response) {
                Const.dismissProgress();
                // On a network failure, the error dialog's retry reruns the same request with the
                // same view.
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        punchINOut(view);
                    }
                };
                Const.showErrorApiDialog(context, retryRunnable);
            }
        });
    }

    /**
     * Sends the last recorded distance and the DB rows to the travel endpoint. It relies on
     * locFrom having at least four plus-separated parts, and only onResume's flow reaches it,
     * where locFrom was checked to be non-empty. For example, a distance part of "2500" becomes
     * 2.5 km, sent as "2.50".
     */
    private void updateLocation() {

        // The DB records are sent as the JSON array's string form in the Location parameter.
        JSONArray jsonArray = db.getAllRecord(false);
        String dis = Pref.getStringValue(context, Const.locFrom, "").split("\\+")[2];
        String travelDate = Pref.getStringValue(context, Const.locFrom, "").split("\\+")[3];
        float kmDis = Float.parseFloat(dis) / 1000;

        Map<String, String> params = new HashMap<>();
        params.put(Const.EmpCode, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.TravelDate, travelDate);
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        params.put(Const.Kilometers, String.format(Locale.US, "%.2f", kmDis));
        params.put(Const.Location, Const.notNullString(jsonArray.toString(), ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        String url = Const.BaseUrl + "TravelMasInUpDe?";
        Const.callPostApi(context, url, params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                // Both callbacks only close the progress shown by loginToFirebaseUpdate. Nothing
                // is retried on failure.
                Const.dismissProgress();
            }

            @Override
            public void onFailerResponse(String response) {
                Const.dismissProgress();
            }
        });
        // Tracking restarts right after the request is queued, without waiting for the response. A
        // punch is already stored, so this starts the service without posting another punch-in.
        startLocationService();
    }

    /**
     * Checks location permission, then whether location is switched on, then whether the tracker
     * is already running, in that order. A missing permission is requested with code 11, which
     * onRequestPermissionsResult handles. If the service is already running, nothing happens, not
     * even a punch-in post.
     */
    private void startLocationService() {
        if (Const.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Const.isLocationEnabled(context)) {
                if (!Const.isMyServiceRunning(context, TrackerService.class)) {
                    Intent intent = new Intent(context, TrackerService.class);
                    startService(intent);

                    if (!Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))) {
                        punchINOut(rlPunchInUi);
                    }
                }
            } else {
                Const.displayLocationSettingsRequest(EnginHomeActivity.this);
            }

        } else {
            ActivityCompat.requestPermissions(
                    EnginHomeActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    11);
        }
    }

    /**
     * Signs in to Firebase with the email and password from string resources. On success it writes
     * latitude, longitude, km and today's date under "<company code>/<employee code>"; setValue
     * replaces whatever was at that path.
     */
    private void loginToFirebaseUpdate() {
        Const.showProgress(context);
        final String email = getString(R.string.firebase_email);
        String password = getString(R.string.firebase_password);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            String reff = Pref.getStringValue(context, Const.loginCompCode, "") +"/"+ Pref.getStringValue(context, Const.loginEmpCode, "");
                            DatabaseReference presenceRef = FirebaseDatabase.getInstance().getReference(reff);
                            // Write the latest location to the database
                            Map<String, String> map = new HashMap<>();
                            map.put("latitude", Pref.getStringValue(context, Const.locFrom, "").split("\\+")[0]);
                            map.put("longitude", Pref.getStringValue(context, Const.locFrom, "").split("\\+")[1]);
                            String dis = Pref.getStringValue(context, Const.locFrom, "").split("\\+")[2];
                            float kmDis = Float.parseFloat(dis) / 1000;
                            map.put("km", String.format("%.2f", kmDis));
                            map.put("date", new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
                            presenceRef.setValue(map);
                        } else {
                            Log.d("onComplete", "firebase auth failed");
                        }
                        // Runs whether or not Firebase sign-in succeeded, so the server post does
                        // not depend on Firebase. It also dismisses the progress shown at the
                        // start of this method.
                        updateLocation();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 11 matches the request in startLocationService. When permission is granted
            // before the cutoff, the start is retried, so a punch-in tap continues without a
            // second tap.
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!Const.compareTime("08:59 PM")) {
                        startLocationService();
                    }
                } else {
                    Toast.makeText(context, "Location Permission Required", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs only when online and before the cutoff, with a punch stored and the tracker stopped. If
     * locFrom is dated today, the last location is pushed before tracking restarts. If it is older
     * or empty, tracking just restarts.
     */
    @Override
    protected void onResume() {

        if (Const.isInternetConnected(context)) {
            if (!Const.compareTime("08:59 PM")) {
                if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))) {
                    String format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
                    String punch = Pref.getStringValue(context, Const.isPunch, "");
                    if (punch.split(" , ")[0].equalsIgnoreCase(format)) {
                        if (!Const.isMyServiceRunning(context, TrackerService.class)) {
                            if (Const.isNotNull(Pref.getStringValue(context, Const.locFrom, ""))) {
                                // Index 3 of locFrom is the travel date. It is compared with today
                                // in the same dd-MMM-yyyy format.
                                String tDate = Pref.getStringValue(context, Const.locFrom, "").split("\\+")[3];
                                if (tDate.equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()))) {
                                    loginToFirebaseUpdate();
                                } else {
                                    startLocationService();
                                }
                            } else {
                                startLocationService();
                            }
                        }
                    } else {
                        // A punch-in left over from an earlier day is removed, as in onCreate, so
                        // that starting the service posts today's punch-in.
                        Pref.removeValue(context, Const.isPunch);
                        startLocationService();
                    }
                }
            }

        } else {
            // When offline, the error dialog's retry calls onResume again, so the checks rerun
            // once the connection is back.
            runnable = new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            };
            Const.showErrorApiDialog(context, runnable);
        }
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!Const.compareTime("08:59 PM")) {
            if (Const.isInternetConnected(context)) {
                if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))) {
                    if (Const.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (Const.isLocationEnabled(context)) {
                            if (!Const.isMyServiceRunning(context, TrackerService.class)) {
                                Intent intent = new Intent(context, TrackerService.class);
                                startService(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 1000 ms of the previous one exits. The timestamp is updated on
        // every press, so each press restarts the one-second window.
        if (backPressed + 1000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Press BACK again to exit.", Toast.LENGTH_SHORT).show();
        }
        backPressed = System.currentTimeMillis();
    }


}
