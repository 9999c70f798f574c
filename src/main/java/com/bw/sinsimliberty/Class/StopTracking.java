/*
 * Ends a tracking session by stopping TrackerService and cancelling the LocationUpdate alarm. With
 * network, it uploads the stored samples and distance to TravelMasInUpDe and then punches out
 * through AttendanceInUpDe. The punch-out clears the isPunch preference whether the call succeeds
 * or fails. Without network, it posts an ongoing notification whose tap broadcasts "click"; a
 * static receiver then unregisters itself and opens SplashActivity.
 */
package com.bw.sinsimliberty.Class;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bw.sinsimliberty.R;
import com.bw.sinsimliberty.SplashActivity;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StopTracking extends BroadcastReceiver {

    /**
     * Created on every onReceive, before updateLocation can read it.
     */
    private DBHelper db;

    @Override
    public void onReceive(final Context context, Intent intent) {
        db = new DBHelper(context);
        if(Const.isMyServiceRunning(context, TrackerService.class))
        context.stopService(new Intent(context,TrackerService.class));

        // Stop the recurrent location update alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, LocationUpdate.class);
        // Same request code 1 and target class that LocationUpdate uses when scheduling, so cancel
        // matches that alarm's PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, 0);
        alarmManager.cancel(pi);

        // Without internet, show a notification asking to finish punch out
        if (Const.isInternetConnected(context)){
            // Without locFrom there is nothing to upload, so the punch out follows at once.
            if (Const.isNotNull(Pref.getStringValue(context,Const.locFrom,""))) updateLocation(context);
            else punchOut(context);
        }else{
            // Listens for the "click" action that the notification built below broadcasts when
            // tapped.
            context.getApplicationContext().registerReceiver(stopReceiver, new IntentFilter("click"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) buildNotifyForOreo(context);
            else buildNotify(context);
        }
    }


    private void updateLocation(final Context context) {
        String location = db.getAllRecord(false).toString();
        // Parses locFrom as LocationUpdate does: field 2 divided by 1000 gives kilometres (2500
        // becomes "2.50") and field 3 is the travel date. A value with fewer than four fields
        // throws here.
        String distance = Pref.getStringValue(context,Const.locFrom,"").split("\\+")[2];
        String date = Pref.getStringValue(context,Const.locFrom,"").split("\\+")[3];
        float mKm = Float.parseFloat(distance)/1000;
        Map<String, String> params = new HashMap<>();
        // Unlike the LocationUpdate upload, this one also sends the company code.
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode,""));
        params.put(Const.EmpCode, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.TravelDate, date);
        params.put(Const.Kilometers, String.format(Locale.US, "%.2f",mKm));
        params.put(Const.Location, Const.notNullString(location, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        // punchOut runs from both callbacks, so the punch-out always follows the upload attempt,
        // whatever its outcome.
        Const.callPostApi(context, Const.BaseUrl + "TravelMasInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                punchOut(context);
            }

            @Override
            public void onFailerResponse(String error) {
                punchOut(context);
            }
        });
    }

    /**
     * Posts company, employee and token to AttendanceInUpDe. isPunch is removed in both callbacks,
     * so the local punched-in state is cleared even when the server call fails.
     */
    private void punchOut(final Context context) {
        Map<String, String> params = new HashMap<>();
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.EmpCode, Pref.getStringValue(context, Const.loginEmpCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "AttendanceInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Pref.removeValue(context,Const.isPunch);
            }

            @Override
            public void onFailerResponse(String error) {
                Pref.removeValue(context,Const.isPunch);
            }
        });
    }

    /**
     * Static, so the instance registered in onReceive is the one this handler unregisters.
     * Removing itself first means a tap opens SplashActivity once.
     */
    protected static BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.getApplicationContext().unregisterReceiver(this);
            context.getApplicationContext().startActivity(new Intent(context,SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    /**
     * Ongoing together with auto-cancel means the user cannot swipe the notification away, but
     * tapping it removes it. Id 13 is shared with buildNotify, so only one punch-out reminder
     * shows.
     */
    private void buildNotifyForOreo(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(mNotificationManager);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the implicit
        // "click" broadcast.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context,0,new Intent("click"),PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MYID")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOngoing(true)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent )
                .setContentText("Hello "+ Pref.getStringValue(context,Const.loginName,"") +", Please finish Punch Out.");

        mNotificationManager.notify(13, mBuilder.build());
    }

    /**
     * Pre-Oreo version with the same texts and tap action, built without a channel.
     */
    private void buildNotify(Context context) {
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context,0,new Intent("click"),PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notify = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Hello "+ Pref.getStringValue(context,Const.loginName,"") +", Please finish Punch Out.")
                .setOngoing(true)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(resultPendingIntent).build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(13, notify);
    }

    /**
     * Same definition as RebootReceiver.createChannel. Both create "MYID", and whichever runs
     * first fixes sound, vibration and lights, because those cannot change after creation.
     */
    private void createChannel(NotificationManager mNotificationManager) {

        String name = "Test";
        String description = "Test";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel("MYID", name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);
    }
}
