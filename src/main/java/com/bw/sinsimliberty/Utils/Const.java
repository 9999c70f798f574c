/*
 * Holds the static state the screens share: the backend address, the preference and parameter key
 * names, the token row passed between screens, one Volley queue and one progress dialog. Requests
 * go through callGetApi or callPostApi into send, which tags them, turns caching off and adds them
 * to the queue for the current application context. Replies and errors reach the caller only
 * through its VolleyCallback. The rest are stand-alone helpers for dialogs, text checks, date and
 * time formats, device state and drawing.
 */
package com.bw.sinsimliberty.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bw.sinsimliberty.Class.CustomDialog;
import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.LoginActivity;
import com.bw.sinsimliberty.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Shared constants and helpers: the backend's address and parameter names, the preference keys,
 * the Volley calls every screen makes, the common dialogs and the date, time and drawing helpers.
 */
public class Const {

    /** Backend address; it must end with "/". The stand-in of stubs/ listens here on this machine. */
    public static String BaseUrl = "http://127.0.0.1:8085/api/";
    /**
     * The address ends with "?", so a query string can be appended to it directly.
     */
    public static String GoogleMapApi = "https://maps.googleapis.com/maps/api/directions/json?";

    /**
     * Name of the shared preferences file that the keys below are stored under.
     */
    public static final String PREF_FILE = "field_service_pref";

    // Preference keys
    public static final String loginId = "loginId";
    public static final String loginName = "loginName";
    public static final String loginPassword = "loginPassword";
    public static final String loginRoleName = "loginRoleName";
    public static final String loginCompCode = "loginCompCode";
    public static final String loginEmpCode = "loginEmpCode";
    public static final String loginPartyCode = "loginPartyCode";
    public static final String loginToken = "loginToken";
    public static final String isPunch = "isPunch";
    public static final String locFrom = "locFrom";
    public static final String autoStartPer = "autoStartPer";
    public static final String Otp = "Otp";
    public static final String checkTime = "checkTime";

    // API parameter names
    public static final String UserName = "UserName";
    public static final String Password = "Password";
    public static final String UDID = "UDID";
    public static final String DeviceType = "DeviceType";
    public static final String TokenNo = "TokenNo";
    public static final String CompCode = "CompCode";
    public static final String ProdGrpCode = "ProdGrpCode";
    public static final String Status = "Status";
    public static final String ProductCode = "ProductCode";
    public static final String ProductName = "ProductName";
    public static final String PurchaseCode = "PurchaseCode";
    public static final String PartyCode = "PartyCode";
    public static final String EmpCode = "EmpCode";
    public static final String RoleCode = "RoleCode";
    public static final String TokenID = "TokenID";
    public static final String AssignedTo = "AssignedTo";
    public static final String RaisedBy = "RaisedBy";
    public static final String CustomerCode = "CustomerCode";
    public static final String FromCreatedDate = "FromCreatedDate";
    public static final String ToCreatedDate = "ToCreatedDate";
    public static final String FromTokenDate = "FromTokenDate";
    public static final String ToTokenDate = "ToTokenDate";
    public static final String FromAssignDate = "FromAssignDate";
    public static final String ToAssignDate = "ToAssignDate";
    public static final String PageNo = "PageNo";
    public static final String TransType = "TransType";
    public static final String TokenDate = "TokenDate";
    public static final String TokenTime = "TokenTime";
    public static final String CreatedDate = "CreatedDate";
    public static final String MachineNo = "MachineNo";
    public static final String Reason = "Reason";
    public static final String AssignedDate = "AssignedDate";
    public static final String AssignedTime = "AssignedTime";
    public static final String SolvedDate = "SolvedDate";
    public static final String SolvedTime = "SolvedTime";
    public static final String SerialNo = "SerialNo";
    public static final String Charge = "Charge";
    public static final String EncodedImage = "EncodedImage";
    public static final String ProductImage = "ProductImage";
    public static final String MobileNo = "MobileNo";
    public static final String Emergency = "Emergency";
    public static final String Kilometers = "Kilometers";
    public static final String Location = "Location";
    public static final String ServiceCount = "ServiceCount";
    public static final String Warranty = "Warranty";
    public static final String TokenType = "TokenType";
    public static final String CustomerComment = "CustomerComment";
    public static final String TravelDate = "TravelDate";
    public static final String FromDate = "FromDate";
    public static final String ToDate = "ToDate";
    public static final String FeedbackID = "FeedbackID";
    public static final String FeedbackRating = "FeedbackRating";
    public static final String FeedBackComment = "FeedBackComment";

    /** A token row handed from one screen to the next. */
    public static HashMap<String, String> hmMap;

    /** Vendor screens that let an app start by itself after a reboot. */
    public static final Intent[] AUTO_START_INTENTS = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"))
    };

    /**
     * At most one queue exists at a time, bound to the application context recorded in
     * queueContext.
     */
    private static RequestQueue requestQueue;
    private static Context queueContext;
    /**
     * The one progress dialog that showProgress opens and dismissProgress closes.
     */
    private static CustomDialog progress;

    /**
     * The application context is used instead of the caller's, so the queue does not hold on to an
     * Activity. A different application context, as a new test run brings, stops the old queue and
     * builds a fresh one.
     */
    public static RequestQueue queue(Context context) {
        Context app = context.getApplicationContext();
        if (requestQueue == null || queueContext != app) {
            if (requestQueue != null) requestQueue.stop();
            requestQueue = Volley.newRequestQueue(app);
            queueContext = app;
        }
        return requestQueue;
    }

    public static void callGetApi(Context context, String url, final VolleyCallback callback) {
        // The error is handed over as its String.valueOf text, so callers never see the Volley
        // error object itself.
        send(context, new StringRequest(com.android.volley.Request.Method.GET, url,
                callback::onSuccessResponse, error -> callback.onFailerResponse(String.valueOf(error))));
    }

    public static void callPostApi(Context context, String url, final Map<String, String> params, final VolleyCallback callback) {
        send(context, new StringRequest(com.android.volley.Request.Method.POST, url,
                callback::onSuccessResponse, error -> callback.onFailerResponse(String.valueOf(error))) {
            @Override
            protected Map<String, String> getParams() {
                // Volley asks for these pairs when it builds the request body and sends them
                // form-encoded.
                return params;
            }
        });
    }

    private static void send(Context context, StringRequest request) {
        // The shared tag lets every request made here be cancelled together through the queue's
        // cancelAll with that tag.
        request.setTag("volly");
        // Without caching, every call reaches the server and never returns an earlier reply.
        request.setShouldCache(false);
        queue(context).add(request);
    }

    public static void showProgress(Context context) {
        // Closing any earlier dialog first keeps at most one progress dialog open; it cannot be
        // cancelled, so it stays until dismissProgress runs.
        dismissProgress();
        progress = new CustomDialog(context);
        progress.setCancelable(false);
        progress.show();
    }

    public static void dismissProgress() {
        // The field is cleared even when the dialog was no longer showing, so a later call never
        // touches a stale dialog.
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
    }

    public static void showErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        builder.setTitle(R.string.appname);
        builder.setMessage(message);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public static void showErrorApiDialog(Context context, final Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        builder.setTitle(R.string.appname);
        builder.setMessage("Unable to reach the server. Please check your internet connection.");
        // The dialog cannot be cancelled, so the user has to choose Retry, which runs the given
        // action, or Cancel, which only closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Retry", (dialog, which) -> retry.run());
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /** Asks first, then forgets the stored login and starts again at the login screen. */
    public static void LogoutDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        builder.setTitle(R.string.appname);
        builder.setMessage("Are you sure you want to logout ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only these login keys are removed; isPunch, locFrom and the other preference
                // keys are kept.
                for (String key : new String[]{loginId, loginName, loginPassword, loginRoleName, loginCompCode, loginEmpCode, loginPartyCode, loginToken}) {
                    Pref.removeValue(context, key);
                }
                // NEW_TASK allows a context that is not an Activity, and CLEAR_TASK drops the
                // existing screens, so back does not lead into the signed-out app.
                context.startActivity(new Intent(context, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /** False for null, blank and the text "null" in any case. */
    public static boolean isNotNull(String value) {
        // Example: " NULL " trims to "NULL", matches "null" ignoring case, and gives false.
        return value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("null");
    }

    public static String notNullString(String value, String defaultValue) {
        // A value that passes the check is returned as it is, without trimming.
        return isNotNull(value) ? value : defaultValue;
    }

    /**
     * True for a field holding only spaces.
     */
    public static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    /** True when the field does NOT hold a 10-digit mobile number. */
    public static boolean isValidMobile(EditText editText) {
        return !editText.getText().toString().trim().matches("[0-9]{10}");
    }

    /** True once the time of day is past time, given as "hh:mm a" (for example "08:59 PM"). */
    public static boolean compareTime(String time) {
        try {
            Calendar limit = Calendar.getInstance();
            limit.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(time));
            Calendar now = Calendar.getInstance();
            // Only hour and minute are compared, as minutes since midnight. Example: "08:59 PM"
            // gives 20*60+59 = 1259, so at 21:00 (1260) the result is true, while at exactly 20:59
            // it is false.
            return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                    > limit.get(Calendar.HOUR_OF_DAY) * 60 + limit.get(Calendar.MINUTE);
        } catch (ParseException e) {
            return false;
        }
    }

    /** True when from is on or before to, both "dd-MM-yyyy"; true as well when either is unreadable. */
    public static boolean compareDate(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            // Equal dates give true, since a date is not after itself.
            return !format.parse(from).after(format.parse(to));
        } catch (ParseException e) {
            return true;
        }
    }

    /** "dd-MM-yyyy" to milliseconds; 0 for an empty or unreadable text. */
    public static long timeTomss(String date) {
        try {
            // The result is midnight at the start of that day in the default time zone.
            return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** "dd-MM-yyyy" to "dd-MMM-yyyy"; other text comes back unchanged. */
    public static String dateForChange(String date) {
        // The month name is written in the device language, and dateFormateChange reads it back in
        // that same language.
        return reformat(date, new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH), new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()));
    }

    /** "dd-MMM-yyyy" to "dd-MM-yyyy"; other text comes back unchanged. */
    public static String dateFormateChange(String date) {
        return reformat(date, new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()), new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH));
    }

    /** "hh:mm a" to "HH:mm"; other text comes back unchanged. */
    public static String timeConvert(String time) {
        return reformat(time, new SimpleDateFormat("hh:mm a", Locale.ENGLISH), new SimpleDateFormat("HH:mm", Locale.ENGLISH));
    }

    private static String reformat(String value, SimpleDateFormat from, SimpleDateFormat to) {
        try {
            // Strict parsing turns a text such as "32-01-2024" into a ParseException instead of
            // rolling it over to the next month, so that text is returned unchanged.
            from.setLenient(false);
            // The value is trimmed before parsing, but on failure the untrimmed original comes
            // back.
            return to.format(from.parse(value.trim()));
        } catch (ParseException e) {
            return value;
        }
    }

    /** The time from start to end, both "HH:mm", as "HH:mm"; an end before the start counts over midnight. */
    public static String diffBetweenTwoTime24(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            // Both times are parsed onto the same day, so their difference in milliseconds divided
            // by 60000 gives whole minutes.
            long minutes = (format.parse(end).getTime() - format.parse(start).getTime()) / 60000;
            // Example: start 22:30 and end 01:15 give 75 - 1350 = -1275 minutes, and adding 1440
            // gives 165, written as "02:45".
            if (minutes < 0) minutes += 24 * 60;
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
        } catch (ParseException e) {
            // An unreadable time gives an empty string rather than a duration.
            return "";
        }
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * With no permissions given, the loop does not run and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; services match on their fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /** Opens the system location settings so the user can switch location on. */
    public static void displayLocationSettingsRequest(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token, so with nothing focused
        // nothing happens.
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void deleteCache(Context context) {
        // The cache directory itself is deleted too, after its contents, and the result is
        // ignored.
        deleteDir(context.getCacheDir());
    }

    private static boolean deleteDir(File dir) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) deleteDir(new File(dir, child));
            }
        }
        // Plain files skip the listing and are deleted directly.
        return dir != null && dir.delete();
    }

    /** Opens the first vendor auto-start screen that this device has. */
    public static void addAutoStartup(Context context) {
        for (Intent intent : AUTO_START_INTENTS) {
            // The list is tried in order; only the first screen this device can resolve is opened,
            // and with none nothing happens.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(intent);
                return;
            }
        }
    }

    public static GradientDrawable setBackgoundBorder(int borderLineWidth, int borderRadius, int fillColor, int strokeColor) {
        // The array holds x and y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners.
        return border(borderLineWidth, fillColor, strokeColor, new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius});
    }

    public static GradientDrawable setBackgoundRightBorder(int borderLineWidth, int borderRadius, int fillColor, int strokeColor) {
        // A zero in either value of a pair squares that corner, so here only the two right-hand
        // corners are rounded.
        return border(borderLineWidth, fillColor, strokeColor, new float[]{0, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, 0});
    }

    public static GradientDrawable setBackgoundLeftBorder(int borderLineWidth, int borderRadius, int fillColor, int strokeColor) {
        // The zeros fall in the top-right and bottom-right pairs, so only the left-hand corners
        // stay rounded.
        return border(borderLineWidth, fillColor, strokeColor, new float[]{borderRadius, borderRadius, borderRadius, 0, 0, borderRadius, borderRadius, borderRadius});
    }

    private static GradientDrawable border(int borderLineWidth, int fillColor, int strokeColor, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setStroke(borderLineWidth, strokeColor);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Base64.DEFAULT breaks the output into lines, so the text contains line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /** A four-digit one-time password. */
    public static String getRandomNumber() {
        // nextInt(10000) gives 0 to 9999, and %04d pads it, so 42 becomes "0042".
        return String.format(Locale.ENGLISH, "%04d", new Random().nextInt(10000));
    }
}
