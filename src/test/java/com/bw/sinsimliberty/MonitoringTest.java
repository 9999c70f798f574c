/*
 * Robolectric tests for the operator's monitoring screens: the engineer list, the live and route
 * maps, and the travel and attendance reports. Engineer positions are written straight into the
 * Firebase database under a company/employee path. Travel and attendance rows are seeded by
 * calling the in-process backend's handlers directly, while the route map takes its input from the
 * static Const.hmMap. Each test signs in as the operator, launches a screen and waits for its
 * asynchronous load. Several view texts are then joined with '|' so that one assertion reports
 * every mismatch at once.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Utils.Const;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest extends AppTestBase {

    /**
     * Overwrites the whole node at path with four string fields. setValue replaces rather than
     * merges, so a later call for the same path moves that engineer instead of adding a second
     * point. The date string decides whether the list treats the distance as current.
     */
    private static void position(String path, String lat, String lng, String km, String date) {
        Map<String, String> node = new HashMap<>();
        node.put("latitude", lat);
        node.put("longitude", lng);
        node.put("km", km);
        node.put("date", date);
        FirebaseDatabase.getInstance().getReference(path).setValue(node);
    }

    /**
     * Flattens a marker to title@lat,lng so a whole list of markers can be compared as one string;
     * the marker must have a position set.
     */
    private static String marker(MarkerOptions options) {
        return options.getTitle() + "@" + options.getPosition().latitude + "," + options.getPosition().longitude;
    }

    @Test
    public void theEngineerListShowsTodaysDistanceAndTheBusyEngineersToken() {
        signIn("opr", "opr123");
        // Grants fine location to the app before any screen launches, so the screens under test
        // start with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // E01 reports today's date and E02 another day; only the first should get a distance in
        // the list, and the second shows Unavailable.
        position("C01/E01", "23.1", "72.6", "3.20", today("dd-MMM-yyyy"));
        position("C01/E02", "23.2", "72.7", "9.00", "01-Dec-2026");
        EnginListActivity list = launch(EnginListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvList);
        // Rows arrive asynchronously; waiting for two keeps row(rows, 1) from reading a view that
        // is not there yet.
        waitForRows(rows, 2);
        View ravi = row(rows, 0), suresh = row(rows, 1);
        assertEquals("Ravi Kumar|3.20 km|View Token Detail", text(ravi, R.id.tvName) + "|" + text(ravi, R.id.tvDistance) + "|" + text(ravi, R.id.tvToken));
        assertEquals("Suresh Patel|Unavailable|Free", text(suresh, R.id.tvName) + "|" + text(suresh, R.id.tvDistance) + "|" + text(suresh, R.id.tvToken));

        // The engineer without a current position cannot be mapped, so the tap only raises a toast
        // and starts no screen.
        suresh.findViewById(R.id.imgLocation).performClick();
        assertEquals("Location Not Available", ShadowToast.getTextOfLatestToast());
        ravi.findViewById(R.id.imgLocation).performClick();
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(".MapActivity|E01|Ravi Kumar", map.getComponent().getShortClassName() + "|" + map.getStringExtra("emp_code") + "|" + map.getStringExtra("emp_name"));
        ravi.findViewById(R.id.imgCall).performClick();
        assertEquals("tel:9800000201", shadowOf(list).getNextStartedActivity().getData().toString());
        ravi.findViewById(R.id.imgTrackReport).performClick();
        // Item 1 of the track-report chooser leads to attendance. performItemClick needs the
        // item's view, so it is built from the adapter.
        ListView options = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        Intent attendance = shadowOf(list).getNextStartedActivity();
        assertEquals(".AttendanceActivity|E01", attendance.getComponent().getShortClassName() + "|" + attendance.getStringExtra("id"));

        // The token dialog appears only after its data loads, so the wait checks both that its
        // view exists and that the dialog is showing.
        ravi.findViewById(R.id.tvToken).performClick();
        waitFor(() -> latestDialog().findViewById(R.id.tvPartyNameMobile) != null && latestDialog().isShowing());
        Dialog token = latestDialog();
        assertEquals("5|City Hospital\n+91 9800000003|06-Dec-2026, 09:00 AM|Complain", text(token.getWindow().getDecorView(), R.id.tvTokenNo) + "|"
                + text(token.getWindow().getDecorView(), R.id.tvPartyNameMobile) + "|" + text(token.getWindow().getDecorView(), R.id.tvTokenDateTime)
                + "|" + text(token.getWindow().getDecorView(), R.id.tvTokenType));
        assertEquals(View.VISIBLE, token.findViewById(R.id.imgEmergency).getVisibility());
    }

    @Test
    public void theMapScreensComputeTheirMarkersAndRouteFromTheirInput() {
        signIn("opr", "opr123");
        // A party map takes its position from the is_party text, a comma-separated latitude and
        // longitude, with no database read, so position is already set when launch returns.
        MapActivity party = launch(MapActivity.class, new Intent(app, MapActivity.class).putExtra("is_party", "23.0365, 72.5611").putExtra("name", "Asha Traders"));
        assertEquals(new LatLng(23.0365, 72.5611), party.position);
        assertEquals("Asha Traders", ((Toolbar) party.findViewById(R.id.toolBar)).getTitle().toString());

        position("C01/E01", "23.1", "72.6", "3.20", today("dd-MMM-yyyy"));
        MapActivity engineer = launch(MapActivity.class, new Intent(app, MapActivity.class).putExtra("emp_code", "E01").putExtra("emp_name", "Ravi Kumar"));
        // An engineer map reads E01's node asynchronously, so position stays null until the first
        // value arrives.
        waitFor(() -> engineer.position != null);
        assertEquals(new LatLng(23.1, 72.6), engineer.position);
        assertEquals("Ravi Kumar", ((Toolbar) engineer.findViewById(R.id.toolBar)).getTitle().toString());
        // Moving the node and then idling the main looper delivers the change, and the open map
        // follows it without being relaunched.
        position("C01/E01", "23.15", "72.65", "4.00", today("dd-MMM-yyyy"));
        shadowOf(getMainLooper()).idle();
        assertEquals(new LatLng(23.15, 72.65), engineer.position);

        HashMap<String, String> day = new HashMap<>();
        day.put("location", "[{\"lat\":\"23.03\",\"lng\":\"72.58\"},{\"lat\":\"23.02\",\"lng\":\"72.57\",\"party_loc\":\"Asha Traders\"},{\"lat\":\"23.01\",\"lng\":\"72.56\"}]");
        day.put("kilometers", "12.50");
        day.put("travel_date", "14-Dec-2026");
        // RouteMapActivity reads the day from this static map, so it must be assigned before
        // launch, and it stays shared with any other screen that writes it.
        Const.hmMap = day;
        RouteMapActivity route = launch(RouteMapActivity.class);
        // The three JSON points are used in reverse order. The last point becomes route[0] and the
        // Start marker, the first becomes End, and the middle point keeps its party_loc title.
        assertEquals(3, route.route.size());
        assertEquals(new LatLng(23.01, 72.56), route.route.get(0));
        assertEquals(new LatLng(23.03, 72.58), route.route.get(2));
        assertEquals("Start@23.01,72.56|Asha Traders@23.02,72.57|End@23.03,72.58",
                marker(route.markers.get(0)) + "|" + marker(route.markers.get(1)) + "|" + marker(route.markers.get(2)));
        assertEquals("14-Dec-2026|12.50 Km", text(route, R.id.tvDate) + "|" + text(route, R.id.tvKm));
    }

    @Test
    public void theLocationReportListsAndTotalsDaysAndRefusesADayWithoutARoute() throws Exception {
        signIn("opr", "opr123");
        String token = pref(Const.loginToken);
        // Three trips for E01 are stored straight through the backend handler: two in the later
        // month and one in the earlier month with an empty location list.
        backend.handle("TravelMasInUpDe", params("TokenNo", token, "EmpCode", "E01", "TravelDate", "14-Dec-2026", "Kilometers", "3.50",
                "Location", "[{\"lat\":\"23.02\",\"lng\":\"72.57\"},{\"lat\":\"23.01\",\"lng\":\"72.56\"}]"), false);
        backend.handle("TravelMasInUpDe", params("TokenNo", token, "EmpCode", "E01", "TravelDate", "10-Dec-2026", "Kilometers", "1.25",
                "Location", "[{\"lat\":\"23.01\",\"lng\":\"72.56\"}]"), false);
        backend.handle("TravelMasInUpDe", params("TokenNo", token, "EmpCode", "E01", "TravelDate", "01-Nov-2026", "Kilometers", "8", "Location", "[]"), false);
        TrackReportActivity report = launch(TrackReportActivity.class, new Intent(app, TrackReportActivity.class).putExtra("id", "E01"));
        ((EditText) report.findViewById(R.id.etFromDate)).setText("01-12-2026");
        // With only a from-date set, the earlier-month trip drops out, so the total is 3.50 + 1.25
        // = 4.75 Km over two rows.
        report.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = report.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        assertEquals("4.75 Km", text(report, R.id.tvTotalKm));
        assertEquals("10-Dec-2026|1.25 Km", text(row(rows, 1), R.id.tvDate) + "|" + text(row(rows, 1), R.id.tvKm));

        // Row 1's trip was stored with a single point and is refused with a message, while row 0's
        // two-point trip opens the route map.
        row(rows, 1).findViewById(R.id.btnDetail).performClick();
        assertEquals("Location detail not available on this date.", latestMessage());
        row(rows, 0).findViewById(R.id.btnDetail).performClick();
        assertEquals(".RouteMapActivity", shadowOf(report).getNextStartedActivity().getComponent().getShortClassName());
        // Opening the route passes the day through Const.hmMap rather than the intent, so the
        // static map now holds row 0's fields.
        assertEquals("14-Dec-2026", Const.hmMap.get("travel_date"));

        // Clearing the filter brings back the earlier trip: 4.75 + 8 = 12.75 Km over three rows.
        report.findViewById(R.id.btnClear).performClick();
        report.findViewById(R.id.btnSearch).performClick();
        waitForRows(rows, 3);
        assertEquals("12.75 Km", text(report, R.id.tvTotalKm));
    }

    @Test
    public void theAttendanceReportListsTheDaysThatPunchesRecorded() throws Exception {
        signIn("opr", "opr123");
        // A mutable copy of a completed older punch is added to the backend's attendance list
        // directly.
        Map<String, String> older = new HashMap<>(Map.of("EMP_CODE", "E01", "ATTENDANCE_DATE", "01-Dec-2026", "IN_TIME", "09:10", "OUT_TIME", "18:05"));
        backend.attendance.add(older);
        // Calling the handler with only a token and an employee code records today's punch for
        // E01, which has no out time yet.
        backend.handle("AttendanceInUpDe", params("TokenNo", pref(Const.loginToken), "EmpCode", "E01"), false);
        AttendanceActivity days = launch(AttendanceActivity.class, new Intent(app, AttendanceActivity.class).putExtra("id", "E01"));
        RecyclerView rows = days.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        // The newest day comes first, and a missing out time is shown as a dash.
        assertEquals(today("dd-MMM-yyyy") + "|-", text(row(rows, 0), R.id.tvDate) + "|" + text(row(rows, 0), R.id.tvOutTime));
        assertEquals("01-Dec-2026|09:10|18:05", text(row(rows, 1), R.id.tvDate) + "|" + text(row(rows, 1), R.id.tvInTime) + "|" + text(row(rows, 1), R.id.tvOutTime));

        // E02 has no punches, so the screen must show its no-data view and an empty adapter.
        AttendanceActivity none = launch(AttendanceActivity.class, new Intent(app, AttendanceActivity.class).putExtra("id", "E02"));
        waitFor(() -> none.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        assertTrue(((RecyclerView) none.findViewById(R.id.rvList)).getAdapter().getItemCount() == 0);
    }
}
