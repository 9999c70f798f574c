/*
 * Drives the engineer and operator screens, plus the tracking service and its broadcast receivers,
 * under Robolectric against the in-memory backend. Small helpers fake what the device would
 * report: location permission and providers, whether the tracker service is running, connectivity,
 * and GPS fixes stamped with the current time. Tracking state lives in two preferences, the punch
 * stamp (today's date, " , ", then a time) and the last position, written as
 * latitude+longitude+metres+date. It also lives in the local DBHelper rows, which tests seed and
 * then check after the service, alarms and receivers have run. Background work is awaited with
 * waitFor, or by idling the main looper, before any assertion.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.DBHelper;
import com.bw.sinsimliberty.Class.LocationUpdate;
import com.bw.sinsimliberty.Class.RebootReceiver;
import com.bw.sinsimliberty.Class.StopTracking;
import com.bw.sinsimliberty.Class.TrackerService;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineerTest extends AppTestBase {

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Grants fine location, switches location on and enables GPS, which together pass all of
     * punch-in's location checks.
     */
    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Fills the activity manager's running-service list, so code asking whether TrackerService
     * runs gets the answer the test wants; false gives an empty list.
     */
    private void trackerRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? List.of(info) : Collections.emptyList());
    }

    private void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Stamps the fix with the current wall and elapsed time so it reads as fresh.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private Map<String, String> attendanceOf(String emp) {
        // Returns the first attendance row for the employee code, or null when none has been
        // recorded.
        for (Map<String, String> day : backend.attendance) if (day.get("EMP_CODE").equals(emp)) return day;
        return null;
    }

    /**
     * Epoch milliseconds for today at the given hour sharp in the system zone; for example, 21
     * gives tonight's 21:00.
     */
    private static long todayAt(int hour) {
        return LocalDate.now().atTime(LocalTime.of(hour, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void punchInStartsTrackingRecordsAttendanceAndSetsTheEveningStop() {
        signIn("ravi", "ravi123");
        allowLocation();
        EnginHomeActivity home = launch(EnginHomeActivity.class);
        home.findViewById(R.id.btnPunchIn).performClick();
        // The punch preference is set once punch-in finishes, so waiting on it orders the checks
        // that follow.
        waitFor(() -> Const.isNotNull(pref(Const.isPunch)));
        assertEquals(TrackerService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // An empty OUT_TIME shows the attendance row is open and not yet punched out.
        assertEquals("", attendanceOf("E01").get("OUT_TIME"));
        assertTrue(pref(Const.isPunch).startsWith(today("dd-MMM-yyyy") + " , "));
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgPunchOut).getVisibility());
        ShadowAlarmManager.ScheduledAlarm stop = alarms().get(0);
        // The stop alarm must fall at 21:00 today within one second and fire StopTracking.
        assertEquals(todayAt(21), stop.triggerAtTime, 1000);
        assertEquals(StopTracking.class.getName(), shadowOf(stop.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void punchInNeedsInternetPermissionLocationAndTheDayBeforeTheCutOff() {
        signIn("ravi", "ravi123");
        EnginHomeActivity home = launch(EnginHomeActivity.class);
        home.findViewById(R.id.btnPunchIn).performClick();
        // With no permission granted, the click asks for it with request code 11.
        assertEquals(11, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(false);
        home.findViewById(R.id.btnPunchIn).performClick();
        // With permission but location off, the click opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        allowLocation();
        // At hour 22 the click is past the cut-off; at hour 12 while offline it shows the toast.
        // The last asserts cover both attempts: no service started and no attendance stored.
        atLocalHour(22);
        home.findViewById(R.id.btnPunchIn).performClick();
        offline();
        atLocalHour(12);
        home.findViewById(R.id.btnPunchIn).performClick();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedService());
        assertTrue(backend.attendance.isEmpty());
    }

    @Test
    public void fixesBuildTheDaysDistancePointsAndPositionAndANewDayStartsFromZero() throws Exception {
        signIn("ravi", "ravi123");
        allowLocation();
        DBHelper db = new DBHelper(app);
        // Seeds a row and a last position dated on an earlier day with 5000 m, so the first fix
        // today must start the day's distance from zero.
        db.insertRecord("01-Dec-2026", "22.9", "72.6", "");
        Pref.setStringValue(app, Const.locFrom, "22.9+72.6+5000.0+01-Dec-2026");
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        // Creating the service schedules the upload alarm, an intent for LocationUpdate with
        // request code 1.
        ShadowAlarmManager.ScheduledAlarm upload = alarms().get(0);
        assertEquals(LocationUpdate.class.getName(), shadowOf(upload.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(upload.operation).getRequestCode());

        shadowOf(locationManager()).simulateLocation(fix(23.0, 72.5));
        shadowOf(getMainLooper()).idle();
        String today = today("dd-MMM-yyyy");
        // After the first fix today, the position holds that fix with 0.0 metres and today's date,
        // and getAllRecord(false) returns one row.
        assertEquals("23.0+72.5+0.0+" + today, pref(Const.locFrom));
        assertEquals(1, db.getAllRecord(false).length());

        // A minute passes before the next fix, so it is not taken for the same moment.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        shadowOf(locationManager()).simulateLocation(fix(23.01, 72.5));
        shadowOf(getMainLooper()).idle();
        String[] parts = pref(Const.locFrom).split("\\+");
        // Moving 0.01 degrees north at the same longitude is about 1112 m, about 111.2 km per
        // degree, checked within 5 m.
        assertEquals(1112, Float.parseFloat(parts[2]), 5);
        // The row at index 0 holds the newest fix, and there are now two rows.
        assertEquals("23.01", db.getAllRecord(false).getJSONObject(0).getString("lat"));
        assertEquals(2, db.getAllRecord(false).length());
        // A TreeMap sorts the node's keys so the string is stable; km is 1112 m shown as 1.11 km.
        assertEquals("{date=" + today + ", km=1.11, latitude=23.01, longitude=72.5}", new java.util.TreeMap<>(firebaseNode("C01/E01")).toString());
        service.destroy();
        // Destroying the service must remove its location listener.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    private void trackedToday(String metres) {
        // Seeds two of today's rows and a last position that carries the given metres for today.
        DBHelper db = new DBHelper(app);
        db.insertRecord(today("dd-MMM-yyyy"), "23.0", "72.5", "");
        db.insertRecord(today("dd-MMM-yyyy"), "23.01", "72.5", "");
        Pref.setStringValue(app, Const.locFrom, "23.01+72.5+" + metres + "+" + today("dd-MMM-yyyy"));
    }

    private boolean broadcastTo(Class<?> receiver) {
        // True when any broadcast sent was addressed by component to the given receiver class.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) return true;
        }
        return false;
    }

    private Map<String, String> travelOf(String emp) {
        // Returns the first travel row for the employee code, or null.
        for (Map<String, String> day : backend.travel) if (day.get("EMP_CODE").equals(emp)) return day;
        return null;
    }

    @Test
    public void theUploadAlarmSendsTheDaysTravelOnlyWhileTrackingRuns() throws Exception {
        signIn("ravi", "ravi123");
        trackedToday("2500.0");
        trackerRunning(true);
        // Fires the upload receiver directly, as the alarm would.
        new LocationUpdate().onReceive(app, new Intent(app, LocationUpdate.class));
        waitFor(() -> travelOf("E01") != null);
        // 2500.0 m is sent as "2.50" km, and LOCATION is a JSON array of the two seeded rows.
        assertEquals("2.50|" + today("dd-MMM-yyyy"), travelOf("E01").get("KILOMETERS") + "|" + travelOf("E01").get("TRAVEL_DATE"));
        assertEquals(2, new JSONArray(travelOf("E01").get("LOCATION")).length());
        assertEquals(1, alarms().size());
        // The alarm is set again 900000 ms, that is 15 minutes, ahead, within five seconds.
        assertEquals(System.currentTimeMillis() + 900_000, alarms().get(0).triggerAtTime, 5_000);

        backend.travel.clear();
        // With the service not running the receiver must upload nothing; the idle, sleep and idle
        // give any background call time to land before the check.
        trackerRunning(false);
        new LocationUpdate().onReceive(app, new Intent(app, LocationUpdate.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(backend.travel.isEmpty());
        // The alarm count stays at one.
        assertEquals(1, alarms().size());
    }

    @Test
    public void punchOutFromTheSheetUploadsTheTravelAndRecordsThePunchOut() throws Exception {
        signIn("ravi", "ravi123");
        allowLocation();
        trackerRunning(true);
        // Opens the employee's attendance in the backend directly, so the punch-out below has a
        // row to close.
        backend.handle("AttendanceInUpDe", params("TokenNo", pref(Const.loginToken), "EmpCode", "E01"), false);
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        trackedToday("1200.0");
        EnginHomeActivity home = launch(EnginHomeActivity.class);
        // With a punch stamp set, the punch-in block is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.rlPunchInUi).getVisibility());

        home.findViewById(R.id.imgPunchOut).performClick();
        Dialog sheet = latestDialog();
        // The sheet shows time elapsed since the 09:00 punch; both values are accepted so a minute
        // boundary can't fail the check.
        assertTrue(text(sheet.findViewById(R.id.tvTime).getRootView(), R.id.tvTime).matches("0(2:59|3:00)"));
        sheet.findViewById(R.id.btnPunchOut).performClick();
        // Punching out broadcasts to StopTracking, which clears the punch, closes attendance,
        // uploads 1200.0 m as "1.20" km and stops TrackerService.
        assertTrue(broadcastTo(StopTracking.class));
        waitFor(() -> !Const.isNotNull(pref(Const.isPunch)));
        assertFalse(attendanceOf("E01").get("OUT_TIME").isEmpty());
        assertEquals("1.20", travelOf("E01").get("KILOMETERS"));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The screen restores the punch-in block only after a delay, so two seconds are idled; the
        // alarms are cancelled as well.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlPunchInUi).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgPunchOut).getVisibility());
        assertTrue(alarms().isEmpty());

        backend.handle("AttendanceInUpDe", params("TokenNo", pref(Const.loginToken), "EmpCode", "E01"), false);
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 15:00");
        // With no last position stored, the receiver still has to record the punch-out.
        Pref.removeValue(app, Const.locFrom);
        new StopTracking().onReceive(app, new Intent(app, StopTracking.class));
        waitFor(() -> !Const.isNotNull(pref(Const.isPunch)));
        assertFalse(attendanceOf("E01").get("OUT_TIME").isEmpty());
    }

    @Test
    public void aPunchLeftFromAnEarlierDayIsReplacedByTodaysWhenTheScreenResumes() {
        signIn("ravi", "ravi123");
        allowLocation();
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        // A punch stamped today makes setup record no attendance.
        ActivityController<EnginHomeActivity> controller = Robolectric.buildActivity(EnginHomeActivity.class).setup();
        assertNull(attendanceOf("E01"));
        Pref.setStringValue(app, Const.isPunch, "01-Dec-2026 , 09:00");
        // A stamp from an earlier day, checked on resume, is replaced by a new punch today and
        // opens an attendance row.
        controller.pause().resume();
        waitFor(() -> pref(Const.isPunch).startsWith(today("dd-MMM-yyyy") + " , "));
        assertEquals("", attendanceOf("E01").get("OUT_TIME"));
    }

    @Test
    public void afterTheCutOffThePunchOutSheetCannotBeDismissed() {
        signIn("ravi", "ravi123");
        atLocalHour(22);
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        // At hour 22, opening the screen with today's punch shows the punch-out sheet without a
        // tap.
        launch(EnginHomeActivity.class);
        Dialog sheet = latestDialog();
        assertFalse(sheet.findViewById(R.id.btnCancel).isEnabled());
        // Cancel is disabled and back is ignored, so the sheet stays up.
        sheet.onBackPressed();
        assertTrue(sheet.isShowing());
    }

    @Test
    public void punchOutOfflinePostsAReminderInstead() {
        signIn("ravi", "ravi123");
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        trackedToday("800.0");
        offline();
        new StopTracking().onReceive(app, new Intent(app, StopTracking.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Offline, StopTracking posts notification 13, which greets the user by name, and keeps
        // the punch stamp.
        assertEquals("Hello ravi, Please finish Punch Out.", shadowOf(shadowOf(notifications).getNotification(13)).getContentText().toString());
        assertTrue(Const.isNotNull(pref(Const.isPunch)));
    }

    @Test
    public void rebootAsksToReopenBeforeTheCutOffAndStopsTrackingAfterIt() {
        signIn("ravi", "ravi123");
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        trackedToday("800.0");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before the cut-off a reboot posts notification 14 and sends no broadcast.
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(notifications).getNotification(14));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        atLocalHour(22);
        Pref.setStringValue(app, Const.isPunch, today("dd-MMM-yyyy") + " , 09:00");
        trackedToday("800.0");
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After the cut-off a reboot broadcasts to StopTracking.
        assertTrue(broadcastTo(StopTracking.class));

        shadowOf(app).clearBroadcastIntents();
        Pref.setStringValue(app, Const.isPunch, "01-Dec-2026 , 09:00");
        // A punch from an earlier day sends no broadcast on reboot.
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void theNewTokenTabSearchesAndTakesTokens() {
        signIn("ravi", "ravi123");
        ActivityController<EnginNewTokenActivity> controller = Robolectric.buildActivity(EnginNewTokenActivity.class).setup();
        EnginNewTokenActivity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        SearchView search = screen.findViewById(R.id.svSearch);
        // The search matches a name fragment here and the party's mobile number below.
        search.setQuery("bharat", false);
        waitForRows(rows, 1);
        assertEquals("2", text(row(rows, 0), R.id.tvTokenNo));
        search.setQuery("nobody", false);
        waitForRows(rows, 0);
        assertEquals("No results found for 'nobody'", text(screen, R.id.tvNot));
        search.setQuery("9800000002", false);
        waitForRows(rows, 1);

        row(rows, 0).findViewById(R.id.btnTakeAssign).performClick();
        assertEquals("Are you sure you want to Take this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token Assign Successfully !"));
        // Taking the token sets it to WAITING and assigns it to this engineer, E01.
        assertEquals("WAITING|E01", token("2").get("STATUS") + "|" + token("2").get("EMP_CODE"));
        assertEquals(View.GONE, screen.findViewById(R.id.llNoData).getVisibility());
        // With the query cleared, only token 1 is left to take.
        search.setQuery("", false);
        waitForRows(rows, 1);
        assertEquals("1", text(row(rows, 0), R.id.tvTokenNo));

        // Pausing and resuming reloads the list before the row opens its detail.
        controller.pause().resume();
        waitForRows(rows, 1);
        row(rows, 0).findViewById(R.id.llClick).performClick();
        TaskDetailActivity detail = launch(TaskDetailActivity.class, shadowOf(screen).getNextStartedActivity());
        // For a new token the detail button reads "Take Assign" and takes token 1.
        assertEquals("Take Assign", text(detail, R.id.btnStartToken));
        detail.findViewById(R.id.btnStartToken).performClick();
        clickYes();
        waitFor(() -> latestMessage().equals("Token Assign Successfully !") && token("1").get("STATUS").equals("WAITING"));
        assertEquals("E01", token("1").get("EMP_CODE"));
    }

    @Test
    public void myTokensOpenTheDetailWhichStartsAndResumesThem() throws Exception {
        signIn("suresh", "suresh123");
        allowLocation();
        // Assigning token 3 to E02 gives this engineer the three tokens the list waits for.
        token("3").put("EMP_CODE", "E02");
        ActivityController<EnginTaskListActivity> controller = Robolectric.buildActivity(EnginTaskListActivity.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.rvList);
        waitForRows(rows, 3);
        ((SearchView) controller.get().findViewById(R.id.svSearch)).setQuery("bharat", false);
        waitForRows(rows, 2);
        // The filtered list shows token 6 before token 4.
        assertEquals("6|4", text(row(rows, 0), R.id.tvTokenNo) + "|" + text(row(rows, 1), R.id.tvTokenNo));
        row(rows, 1).findViewById(R.id.llClick).performClick();
        TaskDetailActivity detail = launch(TaskDetailActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Start Token", text(detail, R.id.btnStartToken));
        detail.findViewById(R.id.btnStartToken).performClick();
        assertEquals("Are you sure you want to Start work on this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token Start Successfully !"));
        assertEquals("IN PROGRESS|E02", token("4").get("STATUS") + "|" + token("4").get("EMP_CODE"));
        // The second confirm closes the success message and finishes the detail screen; on resume,
        // only token 6 still matches the search.
        clickYes();
        assertTrue(detail.isFinishing());
        controller.pause().resume();
        waitForRows(rows, 1);

        // Puts token 4 on hold in the backend, then opens the detail for token 6 as a HOLD item,
        // so the button reads "Resume Token".
        backend.handle("TokenMasInUpDe", params("TokenNo", pref(Const.loginToken), "TransType", "U", "TokenID", "4", "Status", "HOLD"), false);
        detail = launch(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("title", "HOLD").putExtra("hm", listRow("6", true)));
        assertEquals("Resume Token", text(detail, R.id.btnStartToken));
        detail.findViewById(R.id.btnStartToken).performClick();
        clickYes();
        waitFor(() -> latestMessage().equals("Token Resume Successfully !"));
        assertEquals("IN PROGRESS", token("6").get("STATUS"));
    }

    @Test
    public void theNewAndHoldListsTakeAndResumeAfterTheLocationChecks() {
        signIn("suresh", "suresh123");
        EnginEmpCatActivity fresh = launch(EnginEmpCatActivity.class, new Intent(app, EnginEmpCatActivity.class).putExtra("title", "NEW"));
        RecyclerView rows = fresh.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        assertEquals("Take Assign", text(row(rows, 0), R.id.btnTakeAssign));
        row(rows, 0).findViewById(R.id.btnTakeAssign).performClick();
        clickYes();
        waitFor(() -> latestMessage().equals("Token Assign Successfully !"));
        assertEquals("WAITING|E02", token("2").get("STATUS") + "|" + token("2").get("EMP_CODE"));
        // The taken token leaves the NEW list, leaving one row.
        waitForRows(rows, 1);

        EnginEmpCatActivity held = launch(EnginEmpCatActivity.class, new Intent(app, EnginEmpCatActivity.class).putExtra("title", "HOLD"));
        RecyclerView holds = held.findViewById(R.id.rvList);
        waitForRows(holds, 1);
        assertEquals("Hold Tokens|Resume Token", text(held, R.id.tvTitle) + "|" + text(row(holds, 0), R.id.btnTakeAssign));
        row(holds, 0).findViewById(R.id.btnTakeAssign).performClick();
        // Resuming asks for location permission first, with request code 11, and asks to confirm
        // only once allowLocation has run.
        assertEquals(11, shadowOf(held).getLastRequestedPermission().requestCode);
        allowLocation();
        row(holds, 0).findViewById(R.id.btnTakeAssign).performClick();
        assertEquals("Are you sure you want to Resume work on this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token Resume Successfully !"));
        assertEquals("IN PROGRESS", token("6").get("STATUS"));
        // Once the only held token is resumed, the list shows its no-data view.
        assertEquals(View.VISIBLE, held.findViewById(R.id.llNoData).getVisibility());
    }

    @Test
    public void anEmptyLaterPageKeepsTheTokensAlreadyListed() {
        signIn("suresh", "suresh123");
        // Nineteen copies of token 1 make twenty NEW tokens, one full page, so scrolling to the
        // end asks for another page.
        for (int i = 0; i < 19; i++) {
            Map<String, String> copy = new LinkedHashMap<>(token("1"));
            copy.put("TOKEN_ID", String.valueOf(100 + i));
            backend.tokens.add(copy);
        }
        EnginEmpCatActivity fresh = launch(EnginEmpCatActivity.class, new Intent(app, EnginEmpCatActivity.class).putExtra("title", "NEW"));
        RecyclerView rows = fresh.findViewById(R.id.rvList);
        SwipeRefreshLayout refresh = fresh.findViewById(R.id.srlView);
        waitForRows(rows, 20);
        waitFor(() -> !refresh.isRefreshing());
        // After the status change the later page comes back empty; the twenty rows already shown
        // must stay, and the no-data view stays hidden.
        token("1").put("STATUS", "WAITING");
        // The list has no size in the test, so it is laid out before scrolling; scrolling past the
        // end shows the refresh spinner while the next page loads.
        rows.layout(0, 0, 1080, 1500);
        rows.scrollBy(0, 100_000);
        assertTrue(refresh.isRefreshing());
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(20, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, fresh.findViewById(R.id.llNoData).getVisibility());
    }

    @Test
    public void theCurrentTokenIsHeldAndCancelledWithAReason() throws Exception {
        signIn("ravi", "ravi123");
        ActivityController<EnginStatusActivity> controller = Robolectric.buildActivity(EnginStatusActivity.class).setup();
        EnginStatusActivity status = controller.get();
        waitFor(() -> text(status, R.id.tvTokenNo).equals("5"));
        assertEquals("City Hospital|9800000003|06-Dec-2026, 09:30|Motor overheating", text(status, R.id.tvName) + "|" + text(status, R.id.tvMobileNo)
                + "|" + text(status, R.id.tvAssignedDate) + "|" + text(status, R.id.tvJobDescription));

        // Hold opens a reason dialog, then a confirm; on success the toast shows, the screen shows
        // no data, and the token keeps HOLD and the reason.
        status.findViewById(R.id.llHold).performClick();
        Dialog reason = latestDialog();
        assertEquals("Hold Token", text(reason.findViewById(R.id.tvTitle).getRootView(), R.id.tvTitle));
        ((EditText) reason.findViewById(R.id.etReason)).setText("Bearing on order");
        reason.findViewById(R.id.btnOk).performClick();
        assertEquals("Are you sure you want to Hold Token ?", latestMessage());
        clickYes();
        waitFor(() -> status.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        assertEquals("Token HOLD Successfully !", ShadowToast.getTextOfLatestToast());
        assertEquals("HOLD|Bearing on order", token("5").get("STATUS") + "|" + token("5").get("REASON"));

        // Setting token 5 back to IN PROGRESS and restarting the activity reloads it, so the
        // action buttons show again.
        backend.handle("TokenMasInUpDe", params("TokenNo", pref(Const.loginToken), "TransType", "U", "TokenID", "5", "Status", "IN PROGRESS"), false);
        controller.pause().stop().restart().start().resume();
        waitFor(() -> status.findViewById(R.id.llButtons).getVisibility() == View.VISIBLE);
        status.findViewById(R.id.llCancel).performClick();
        reason = latestDialog();
        ((EditText) reason.findViewById(R.id.etReason)).setText("Customer away");
        reason.findViewById(R.id.btnOk).performClick();
        clickYes();
        waitFor(() -> "Token CANCEL Successfully !".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling returns the token to NEW with an empty EMP_CODE and keeps the reason.
        assertEquals("NEW||Customer away", token("5").get("STATUS") + "|" + token("5").get("EMP_CODE") + "|" + token("5").get("REASON"));
    }

    @Test
    public void completingNeedsTheRightOtpThenKeepsChargeSignatureAndLocation() {
        signIn("ravi", "ravi123");
        allowLocation();
        EnginStatusActivity status = launch(EnginStatusActivity.class);
        waitFor(() -> text(status, R.id.tvTokenNo).equals("5"));
        status.findViewById(R.id.llComplete).performClick();
        Dialog complete = latestDialog();
        // The complete dialog shows a signature area, and OK refuses to go on until the OTP is
        // verified.
        assertEquals(View.VISIBLE, complete.findViewById(R.id.llSignature).getVisibility());
        complete.findViewById(R.id.btnOk).performClick();
        assertEquals("Please complete otp verification", ShadowToast.getTextOfLatestToast());

        complete.findViewById(R.id.btnSendOtp).performClick();
        // The backend keeps the sent OTP under the party's mobile number, and the send button is
        // disabled after sending.
        waitFor(() -> backend.otps.containsKey("9800000003") && !complete.findViewById(R.id.btnSendOtp).isEnabled());
        String otp = backend.otps.get("9800000003");
        EditText otpField = complete.findViewById(R.id.etOtp);
        // One extra digit makes the OTP wrong; typing the right one verifies it without pressing
        // OK.
        otpField.setText(otp + "1");
        complete.findViewById(R.id.btnOk).performClick();
        assertEquals("Please enter valid otp", ShadowToast.getTextOfLatestToast());
        otpField.setText(otp);
        assertEquals("Otp verification successfully !", latestMessage());

        ((EditText) complete.findViewById(R.id.etCharges)).setText("450");
        ((EditText) complete.findViewById(R.id.etReason)).setText("Replaced bearing");
        // The signature pad is the first child of the holder; a down then a move draws a stroke so
        // a signature exists.
        View pad = ((ViewGroup) complete.findViewById(R.id.rlSignature)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
        complete.findViewById(R.id.btnOk).performClick();
        assertEquals("Are you sure you want to Complete Token ?", latestMessage());
        clickYes();
        // The location fix arrives after the confirm, and completion waits for it before the token
        // is saved.
        shadowOf(locationManager()).simulateLocation(fix(21.17, 72.83));
        waitFor(() -> "Token COMPLETED Successfully !".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> done = token("5");
        assertEquals("COMPLETED", done.get("STATUS"));
        // The location is stored as "lat, lng"; the signature is stored as encoded text, checked
        // only by its opening characters.
        assertEquals("450|21.17, 72.83|Replaced bearing", done.get("CHARGE") + "|" + done.get("LOCATION") + "|" + done.get("REASON"));
        assertTrue(done.get("SIGNATURE").startsWith("iVBOR"));
        // The fix is also written to the party at index 2, and a local row records the party's
        // name under party_loc.
        assertEquals("21.17, 72.83", backend.parties.get(2).get("LOCATION"));
        assertTrue(new DBHelper(app).getAllRecord(false).toString().contains("\"party_loc\":\"City Hospital\""));
    }

    @Test
    public void anOtpTheSmsGatewayRefusedIsNeitherStoredNorFilledIn() {
        signIn("ravi", "ravi123");
        // With this mobile value the send fails, so nothing is stored or filled in and the button
        // stays enabled.
        token("5").put("PARTY_MOBILE", "98000");
        EnginStatusActivity status = launch(EnginStatusActivity.class);
        waitFor(() -> text(status, R.id.tvTokenNo).equals("5"));
        status.findViewById(R.id.llComplete).performClick();
        Dialog complete = latestDialog();
        complete.findViewById(R.id.btnSendOtp).performClick();
        assertEquals("Otp not sent, Please try again.", latestMessage());
        assertEquals("", text(complete.findViewById(R.id.etOtp).getRootView(), R.id.etOtp));
        assertEquals("", pref(Const.Otp));
        assertTrue(complete.findViewById(R.id.btnSendOtp).isEnabled());
    }

    @Test
    public void theReportPagesAsTheListScrollsAndFiltersByStatus() throws Exception {
        signIn("ravi", "ravi123");
        // Forty-one copies of token 7 raise the total to 45, which loads in pages of 20, 40 and 45
        // as the list scrolls to its end.
        for (int i = 0; i < 41; i++) {
            Map<String, String> copy = new LinkedHashMap<>(token("7"));
            copy.put("TOKEN_ID", String.valueOf(100 + i));
            backend.tokens.add(copy);
        }
        EnginReportActivity report = launch(EnginReportActivity.class);
        report.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = report.findViewById(R.id.rvList);
        waitForRows(rows, 20);
        rows.layout(0, 0, 1080, 1500);
        rows.scrollBy(0, 100_000);
        // Nudging up and back down at the end must not load the same page twice; after a pause the
        // count must still be 40.
        rows.scrollBy(0, -10);
        rows.scrollBy(0, 10);
        waitForRows(rows, 40);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(40, rows.getAdapter().getItemCount());
        rows.layout(0, 0, 1080, 1500);
        rows.scrollBy(0, 100_000);
        waitForRows(rows, 45);

        report.findViewById(R.id.etStatus).performClick();
        Dialog statuses = latestDialog();
        // Choosing Waiting in the status dialog narrows the next search to token 3.
        tapItem(statuses, "Waiting");
        statuses.findViewById(R.id.btnDone).performClick();
        assertEquals("Waiting", text(report, R.id.etStatus));
        report.findViewById(R.id.btnSearch).performClick();
        waitForRows(rows, 1);
        assertEquals("3|WAITING", text(row(rows, 0), R.id.tvTokenNo) + "|" + text(row(rows, 0), R.id.tvStatus));
    }

    @Test
    public void thePartyListSearchesDialsTextsAndShowsTheMap() {
        signIn("ravi", "ravi123");
        PartyListActivity parties = launch(PartyListActivity.class);
        RecyclerView rows = parties.findViewById(R.id.rvList);
        waitForRows(rows, 3);
        Toolbar toolbar = parties.findViewById(R.id.toolBar);
        // The toolbar menu is filled later, so the test waits for the search item before using its
        // view.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("9800000003", false);
        waitForRows(rows, 1);
        assertEquals("City Hospital", text(row(rows, 0), R.id.tvName));
        row(rows, 0).findViewById(R.id.imgLocation).performClick();
        // With no permission the location icon asks for it with request code 11; with permission,
        // a party that has no stored location gets a message.
        assertEquals(11, shadowOf(parties).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        row(rows, 0).findViewById(R.id.imgLocation).performClick();
        assertEquals("Location not available in this customer", latestMessage());
        search.setQuery("zzz", false);
        waitForRows(rows, 0);
        assertEquals("No results found for 'zzz'", text(parties, R.id.tvNot));
        search.setQuery("asha", false);
        waitForRows(rows, 1);

        row(rows, 0).findViewById(R.id.imgCall).performClick();
        Intent dial = shadowOf(parties).getNextStartedActivity();
        // The call icon opens the dialer and the SMS icon an sms: link, both with the party's
        // number.
        assertEquals(Intent.ACTION_DIAL + " tel:9800000001", dial.getAction() + " " + dial.getData());
        row(rows, 0).findViewById(R.id.imgSms).performClick();
        assertEquals("sms:9800000001", shadowOf(parties).getNextStartedActivity().getData().toString());
        row(rows, 0).findViewById(R.id.imgLocation).performClick();
        Intent map = shadowOf(parties).getNextStartedActivity();
        // For a party with a location, the icon opens MapActivity with the location as "lat, lng"
        // in is_party and the name.
        assertEquals(".MapActivity|23.0365, 72.5611|Asha Traders", map.getComponent().getShortClassName() + "|" + map.getStringExtra("is_party") + "|" + map.getStringExtra("name"));
    }

    /**
     * Clicks a bottom tab and runs its animation to the end before reading which activity was
     * started, then returns that activity's short class name.
     */
    private static String tabTarget(BaseBNVActivity screen, int tab) {
        View view = screen.findViewById(tab);
        view.performClick();
        view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
        return shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void theBottomTabsOfEngineersAndOperatorsSwitchScreens() {
        signIn("ravi", "ravi123");
        EnginNewTokenActivity engineer = launch(EnginNewTokenActivity.class);
        assertEquals(View.VISIBLE, engineer.findViewById(R.id.llEnginView).getVisibility());
        assertEquals(View.GONE, engineer.findViewById(R.id.llEmpView).getVisibility());
        int[] tabs = {R.id.llEnginHome, R.id.llEnginMyToken, R.id.llEnginNewToken, R.id.llEnginStatus, R.id.llEnginReport};
        String[] screens = {".EnginHomeActivity", ".EnginTaskListActivity", ".EnginNewTokenActivity", ".EnginStatusActivity", ".EnginReportActivity"};
        // Each engineer tab opens its own screen, and switching tabs finishes the current one.
        for (int i = 0; i < tabs.length; i++) assertEquals(screens[i], tabTarget(engineer, tabs[i]));
        assertTrue(engineer.isFinishing());

        signIn("opr", "opr123");
        EmpTodayTaskActivity operator = launch(EmpTodayTaskActivity.class);
        assertEquals(View.VISIBLE, operator.findViewById(R.id.llEmpView).getVisibility());
        tabs = new int[]{R.id.llEmpHome, R.id.llEmpTodayToken, R.id.llEmpAddToken, R.id.llEmpSearch, R.id.llEmpReport};
        // On the operator bar, the search tab and the report tab both open the report screen.
        screens = new String[]{".EmpHomeActivity", ".EmpTodayTaskActivity", ".EmpAddTokenActivity", ".EmpReportActivity", ".EmpReportActivity"};
        for (int i = 0; i < tabs.length; i++) assertEquals(screens[i], tabTarget(operator, tabs[i]));
    }
}
