/*
 * Shows a single marker whose source depends on the intent. The "is_party" extra gives a fixed
 * position that is parsed at once, while "emp_code" subscribes to that engineer's Firebase node
 * under the logged-in company. The map callback and every Firebase change both call showMarker,
 * which waits until both a map and a position exist, so either can arrive first. onDestroy removes
 * the Firebase listener.
 */
package com.bw.sinsimliberty;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * One marker on a map: a customer's stored location ("is_party" as "lat, lng" with "name"), or an
 * engineer's latest position read from the Firebase node "compCode/emp_code" ("emp_code" with
 * "emp_name"), moved whenever the node changes.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    Toolbar toolBar;
    /**
     * Null until a position is known; showMarker does nothing while it is null.
     */
    LatLng position;
    String title = "";
    GoogleMap googleMap;
    Marker marker;
    DatabaseReference ref;
    ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("is_party")) {
            title = Const.notNullString(getIntent().getStringExtra("name"), "");
            // The extra is split at the comma and each half is trimmed; for example "12.97, 77.59"
            // becomes LatLng(12.97, 77.59).
            String[] latLng = getIntent().getStringExtra("is_party").split(",");
            position = new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
        } else if (getIntent().hasExtra("emp_code")) {
            title = Const.notNullString(getIntent().getStringExtra("emp_name"), "");
            ref = FirebaseDatabase.getInstance().getReference(Pref.getStringValue(this, Const.loginCompCode, "") + "/" + getIntent().getStringExtra("emp_code"));
            // addValueEventListener returns the listener, which is kept so onDestroy can remove
            // the same instance.
            listener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object value = dataSnapshot.getValue();
                    // Only a map that holds both keys moves the marker, and an empty node or any
                    // other shape is ignored. The values are read through toString, so both
                    // numbers and numeric strings parse.
                    if (value instanceof Map && ((Map) value).containsKey("latitude") && ((Map) value).containsKey("longitude")) {
                        position = new LatLng(Double.parseDouble(((Map) value).get("latitude").toString()),
                                Double.parseDouble(((Map) value).get("longitude").toString()));
                        showMarker();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // When neither extra is present the title stays empty and no marker is ever shown.
        setTitle(title);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showMarker();
    }

    private void showMarker() {
        if (googleMap == null || position == null) return;
        // The marker is created once and then moved, so repeated Firebase updates never stack
        // markers.
        if (marker == null) {
            marker = googleMap.addMarker(new MarkerOptions().position(position).title(title));
        } else {
            marker.setPosition(position);
        }
        // The camera recentres at zoom 15 on every update, so it follows the engineer as the node
        // changes.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    @Override
    protected void onDestroy() {
        // ref is set only in the emp_code case, so the party case has nothing to remove.
        if (ref != null) ref.removeEventListener(listener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
