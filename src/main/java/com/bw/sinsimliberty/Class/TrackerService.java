/*
 * Listens for GPS fixes for as long as the service lives. On each fix it updates the running day
 * total in the locFrom pref, stores the point in DBHelper and overwrites the employee's Firebase
 * node. Creating the service schedules a LocationUpdate broadcast 15 minutes ahead. START_STICKY
 * asks the system to recreate the service after it is killed, which runs onCreate again and so
 * arms the alarm again.
 */
package com.bw.sinsimliberty.Class;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks an engineer's working day. Each fix adds its distance from the day's previous fix and is
 * kept as Pref locFrom ("lat+lng+metres+dd-MMM-yyyy"), as a DBHelper point and as the Firebase
 * node "compCode/empCode". The first fix of a new day starts from 0 and clears the stored points.
 * Starting the service arms the LocationUpdate alarm, which uploads the day's travel.
 */
public class TrackerService extends Service {

    private LocationManager locationManager;
    private DBHelper db;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBHelper(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A fix is delivered when at least 30000 ms have passed and the device has moved 10 m.
            // Without permission or a GPS provider the exception is only printed and no fix ever
            // arrives, but the alarm below is still set.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, listener);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Same PendingIntent as LocationUpdate re-arms and StopTracking cancels.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 1 and the bare LocationUpdate intent identify this PendingIntent; changing
        // either makes a different one that the re-arm and cancel no longer match.
        PendingIntent pi = PendingIntent.getBroadcast(this, 1, new Intent(this, LocationUpdate.class), 0);
        // The delay is 900 × 1000 = 900000 ms, or 15 minutes. From KitKat on, setExact keeps the
        // alarm from being batched; on earlier versions set already fires at the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (900 * 1000), pi);
        else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (900 * 1000), pi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void onFix(Location location) {
        // The day key is formatted in the default locale, and comparing it with the stored key
        // decides whether the total continues or restarts.
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
        String previous = Pref.getStringValue(this, Const.locFrom, "");
        // locFrom has the form "lat+lng+metres+day". For example, "12.97+77.59+1500.0+<today>"
        // plus a new fix 250 m away is stored as 1750.0, which Firebase receives as "1.75" km.
        String[] parts = previous.split("\\+");
        float metres = 0;
        // The step is added only when a previous value exists and its day field equals today; in
        // every other case the total restarts at 0.
        if (Const.isNotNull(previous) && parts[3].equalsIgnoreCase(today)) {
            float[] step = new float[1];
            Location.distanceBetween(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    location.getLatitude(), location.getLongitude(), step);
            metres = Float.parseFloat(parts[2]) + step[0];
        } else {
            // A new day: the points of earlier days are gone from the next upload.
            db.deleteAll();
        }
        // String.valueOf keeps the full double, so the next fix measures from the exact stored
        // point.
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());
        Pref.setStringValue(this, Const.locFrom, lat + "+" + lng + "+" + metres + "+" + today);
        db.insertRecord(today, lat, lng, "");

        Map<String, String> map = new HashMap<>();
        map.put("latitude", lat);
        map.put("longitude", lng);
        // String.format without a locale uses the default one, so the km text may have a comma as
        // the decimal separator.
        map.put("km", String.format("%.2f", metres / 1000));
        map.put("date", today);
        // setValue replaces the whole node, so it only ever holds the latest fix; MapActivity
        // listens to this node to move its marker.
        FirebaseDatabase.getInstance().getReference(Pref.getStringValue(this, Const.loginCompCode, "")
                + "/" + Pref.getStringValue(this, Const.loginEmpCode, "")).setValue(map);
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops fixes, but the scheduled alarm is left in place.
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
