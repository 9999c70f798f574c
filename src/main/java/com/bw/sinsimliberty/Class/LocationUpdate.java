/*
 * Alarm receiver that, while TrackerService runs, re-arms itself for 15 minutes later and posts
 * the stored samples plus the distance to TravelMasInUpDe. It schedules the next firing before any
 * upload, so the chain continues without network and ends at the first firing after the service
 * stops.
 */
package com.bw.sinsimliberty.Class;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocationUpdate extends BroadcastReceiver {
    /**
     * Assigned only in the running-service branch, which is the sole caller of updateLocation.
     */
    private DBHelper db ;
    @Override
    public void onReceive(final Context context, Intent intent) {

        if (Const.isMyServiceRunning(context, TrackerService.class)){
            db = new DBHelper(context);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, LocationUpdate.class);

            // StopTracking rebuilds this request code and explicit intent to cancel the alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, 0);
            // 900 * 1000 ms is 15 minutes; from KitKat on, plain set may be deferred, hence
            // setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (900 * 1000), pi);
            else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (900 * 1000), pi);

            if (Const.isInternetConnected(context) && Const.isNotNull(Pref.getStringValue(context,Const.locFrom,""))) updateLocation(context);
        }
    }

    private void updateLocation(final Context context) {
        String location = db.getAllRecord(false).toString();
        // locFrom needs at least four '+'-separated fields. Field 2 divided by 1000 gives
        // kilometres (2500 becomes "2.50") and field 3 is the date.
        String distance = Pref.getStringValue(context,Const.locFrom,"").split("\\+")[2];
        String date = Pref.getStringValue(context,Const.locFrom,"").split("\\+")[3];
        float   mKm = Float.parseFloat(distance)/1000;
        Map<String, String> params = new HashMap<>();
        params.put(Const.EmpCode, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.TravelDate, date);
        params.put(Const.Kilometers, String.format(Locale.US, "%.2f",mKm));
        params.put(Const.Location, Const.notNullString(location, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        // Both callbacks are empty, so the response is ignored and uploaded rows stay in the
        // database.
        Const.callPostApi(context, Const.BaseUrl + "TravelMasInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

            }

            @Override
            public void onFailerResponse(String error) {

            }
        });
    }
}
