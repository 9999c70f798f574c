/*
 * Reads the chosen day's kilometers, date and stored points from Const.hmMap and turns the points
 * into a route and a list of markers in onCreate. It then asks the map fragment for its map, and
 * onMapReady draws from that route and marker list. The loop runs from the last stored point back
 * to the first, so the route goes from the oldest point to the newest. Start and End markers are
 * added only after the loop, and only when at least one point was read.
 */
package com.bw.sinsimliberty;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bw.sinsimliberty.Utils.Const;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day's travel from Const.hmMap (location, kilometers, travel_date): the stored points, newest
 * first, drawn as a route from the day's first point to its last, with a marker at the start, at
 * the end and at each point kept with a customer's name.
 */
public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * route holds the points oldest first, and markers holds the start, the customer points in
     * route order, then the end; onCreate fills both before onMapReady reads them.
     */
    Toolbar toolBar;
    TextView tvDate, tvKm;
    ArrayList<LatLng> route = new ArrayList<>();
    ArrayList<MarkerOptions> markers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_map_activity);
        toolBar = findViewById(R.id.toolBar);
        tvDate = findViewById(R.id.tvDate);
        tvKm = findViewById(R.id.tvKm);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // notNullString turns a null, blank or "null" value into "-", so the date view never shows
        // the text "null"; the kilometers view falls back to "0 Km" the same way.
        tvDate.setText(Const.notNullString(Const.hmMap.get("travel_date"), "-"));
        tvKm.setText(Const.notNullString(Const.hmMap.get("kilometers"), "0") + " Km");
        try {
            JSONArray points = new JSONArray(Const.hmMap.get("location"));
            // Walking the array from its end reverses the newest-first storage: stored [C, B, A]
            // becomes the route [A, B, C], so route.get(0) is the day's first point.
            for (int i = points.length() - 1; i >= 0; i--) {
                JSONObject point = points.optJSONObject(i);
                // A missing or non-numeric lat or lng makes optString return "" or other text, and
                // parseDouble then throws NumberFormatException, which the catch below handles
                // like bad JSON.
                LatLng latLng = new LatLng(Double.parseDouble(point.optString("lat")), Double.parseDouble(point.optString("lng")));
                route.add(latLng);
                // Only points whose party_loc holds a real name get their own marker, titled with
                // that name.
                if (Const.isNotNull(point.optString("party_loc"))) {
                    markers.add(new MarkerOptions().position(latLng).title(point.optString("party_loc")));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // Points read before the failure stay in route, so a partly readable day is still
            // drawn after the dialog.
            Const.showErrorDialog(this, "Location detail not available on this date.");
        }
        // With no points there is no start or end to mark; onMapReady then returns early and
        // leaves the map at its default view.
        if (!route.isEmpty()) {
            // Inserting at index 0 puts Start ahead of the customer markers, and End goes after
            // them.
            markers.add(0, new MarkerOptions().position(route.get(0)).title("Start"));
            markers.add(new MarkerOptions().position(route.get(route.size() - 1)).title("End"));
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // An empty route means nothing could be read, so no line, markers or camera move are
        // added.
        if (route.isEmpty()) return;
        googleMap.addPolyline(new PolylineOptions().addAll(route));
        for (MarkerOptions options : markers) {
            googleMap.addMarker(options);
        }
        // The camera centres on the first point of the day at zoom level 14.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(route.get(0), 14));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like back; returning true tells the framework the up
        // event was handled.
        onBackPressed();
        return true;
    }
}
