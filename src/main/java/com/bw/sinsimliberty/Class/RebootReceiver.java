/*
 * Runs after device boot and checks saved punch and trip preferences to decide whether today's
 * tracking session needs attention. It acts only when both the isPunch entry and the locFrom entry
 * carry today's date. Depending on Const.compareTime for "08:59 PM", it either posts a
 * notification asking the user to open the app or broadcasts to StopTracking to close the session.
 * Tapping the notification broadcasts "start", which a receiver registered on the application
 * context turns into a SplashActivity launch.
 */
package com.bw.sinsimliberty.Class;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            // When compareTime returns false the user is asked to restart tracking; otherwise the
            // session is stopped. Both branches apply the identical today check.
            if (!Const.compareTime("08:59 PM")){
                // The part of isPunch before " , " and field 3 of the '+'-separated locFrom are
                // each compared, ignoring case, with today formatted as dd-MMM-yyyy in the default
                // locale. A locFrom with fewer than four fields throws here.
                if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))
                        && Pref.getStringValue(context, Const.isPunch, "").split(" , ")[0].
                        equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault()).format(new Date())) &&
                        Const.isNotNull(Pref.getStringValue(context,Const.locFrom,"")) &&
                        Pref.getStringValue(context,Const.locFrom,"").split("\\+")[3].
                        equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault()).format(new Date()))){

                    // Registered on the application context so it stays registered after onReceive
                    // returns. It listens for the "start" action that the notification's
                    // PendingIntent broadcasts.
                    context.getApplicationContext().registerReceiver(stopReceiver, new IntentFilter("start"));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) buildNotifyForOreo(context);
                    else buildNotify(context);
                }
            }else{

                if (Const.isNotNull(Pref.getStringValue(context, Const.isPunch, ""))
                        && Pref.getStringValue(context, Const.isPunch, "").split(" , ")[0].
                        equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault()).format(new Date())) &&
                        Const.isNotNull(Pref.getStringValue(context,Const.locFrom,"")) &&
                        Pref.getStringValue(context,Const.locFrom,"").split("\\+")[3].
                        equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault()).format(new Date()))){
                    // An explicit intent, so StopTracking receives it without any intent filter.
                    context.sendBroadcast(new Intent(context,StopTracking.class));
                }
            }

        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.getApplicationContext().startActivity(new Intent(context,SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };


    /**
     * From Oreo on, notifications must belong to a channel, so "MYID" is created first and the
     * builder is bound to it. Id 14 is shared with buildNotify, so a new post replaces the
     * previous one.
     */
    private void buildNotifyForOreo(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(mNotificationManager);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the implicit
        // "start" broadcast.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context,0,new Intent("start"),PendingIntent.FLAG_UPDATE_CURRENT);
        // In the vibration pattern the first value is the delay before vibrating starts; the rest
        // alternate on and off durations in milliseconds.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "MYID")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent )
        .setContentText("Hello "+ Pref.getStringValue(context,Const.loginName,"") +", Please first open application for start location service.")
                .setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.app_name))
        .bigText("Hello "+Pref.getStringValue(context,Const.loginName,"") +", Please first open application for start location service."));

        mNotificationManager.notify(14, mBuilder.build());
    }

    /**
     * Pre-Oreo path with the same texts, sound, vibration and tap action, built without a channel
     * id because channels do not exist there.
     */
    private void buildNotify(Context context) {
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context,0,new Intent("start"),PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notify = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Hello "+ Pref.getStringValue(context,Const.loginName,"") +", Please first open application for start location service.")
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(context.getString(R.string.app_name))
                        .bigText("Hello "+Pref.getStringValue(context,Const.loginName,"") +", Please first open application for start location service."))
                .setContentIntent(resultPendingIntent).build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(14, notify);
    }

    /**
     * Re-creating an existing channel only updates its name and description, so calling this
     * before every post keeps the single "MYID" channel that StopTracking also uses.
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
