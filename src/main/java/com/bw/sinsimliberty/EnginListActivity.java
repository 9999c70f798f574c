/*
 * Shows the company's employees with today's travelled distance and a contact and report action
 * per row. Sign-in to Firebase comes first, and its completion always triggers the employee list
 * POST request. Each returned row is copied into a map with lowercased keys and added to the
 * shared enginListArray. Each row then starts a single read of its Firebase node that adds a
 * "firekm" entry and refreshes the adapter. Tapping a row's token link fetches that token into
 * enginTokenArray, and the detail dialog reads the first entry from it.
 */
package com.bw.sinsimliberty;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the list, adapter and date fields that the network and Firebase callbacks
 * write into, so callbacks must run while these are still in use.
 */
public class EnginListActivity extends AppCompatActivity {
    Toolbar toolBar;
    TextView tvNot;
    RecyclerView rvList;
    SwipeRefreshLayout srlView;
    LinearLayout llNoData;
    TextView tvNoData;
    EnginListAdp adp;
    /**
     * Each entry is one API row keyed by lowercased field names; enginListArray also gains a
     * "firekm" key once that row's Firebase read returns.
     */
    ArrayList<HashMap<String, String>> enginListArray, enginTokenArray;
    /**
     * Today's date in the same "dd-MMM-yyyy" text form as the Firebase "date" value, so a stored
     * distance counts only if it was written today.
     */
    String crntDate = "";
    Context context = this;
    /**
     * Overwritten for each employee in the load loop, so after a load it points only at the last
     * employee's node.
     */
    DatabaseReference ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engin_list_activity);
        initView();
        // Must follow initView, because toolBar is null until findViewById has run.
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Returning false only hides the keyboard and lets the RecyclerView still handle the touch
        // and scroll.
        rvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Const.hideSoftKeyboard(EnginListActivity.this);
                return false;
            }
        });

        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        // A pull refreshes only the employee list and does not sign in to Firebase again.
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srlView.setRefreshing(true);
                getEnginList();
            }
        });

        // When offline, the error dialog gets a runnable, so its retry repeats the whole sign-in
        // and load sequence.
        if (Const.isInternetConnected(context)) {
            loginToFirebase();
        } else {
            Runnable mRunnable = new Runnable( ) {
                @Override
                public void run() {
                    loginToFirebase();
                }
            };
            Const.showErrorApiDialog(context, mRunnable);
        }
    }

    private void initView() {
        tvNot = findViewById(R.id.tvNot);
        rvList = findViewById(R.id.rvList);
        srlView = findViewById(R.id.srlView);
        tvNoData = findViewById(R.id.tvNoData);
        llNoData = findViewById(R.id.llNoData);
        toolBar = findViewById(R.id.toolBar);
        // Without a layout manager the RecyclerView lays out no rows.
        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    private void getEnginList() {
        // Recomputed on every load, so a refresh after midnight compares stored dates against the
        // new day.
        crntDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date( ));
        // A fresh list and adapter are built on every load, so rows from an earlier refresh never
        // mix into the new result.
        enginListArray = new ArrayList<>();
        adp = new EnginListAdp(context, enginListArray);

        Map<String, String> params = new HashMap<>( );
        // An empty employee code is sent with the stored company code and login token.
        params.put(Const.EmpCode, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "EmpMasList?", params, new VolleyCallback( ) {
            @Override
            public void onSuccessResponse(String response) {
                // The spinner is stopped first, so it ends on every success path, including a JSON
                // parse failure.
                srlView.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("STATUS");
                    // Only a STATUS of "1" counts as success, compared case-insensitively; any
                    // other value goes to the Unauthorised or error branches below.
                    if (status.equalsIgnoreCase("1")) {
                        final JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length( ) != 0) {
                            for (int i = 0; i < jsonArray.length( ); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                final Iterator<String> iterator = jsonObject1.keys( );
                                final HashMap<String, String> enginMap = new HashMap<>( );
                                while (iterator.hasNext( )) {
                                    final String key = iterator.next( );
                                    // Keys are lowercased and values trimmed, so a field
                                    // "EMP_CODE" with value "A1 " is stored as "emp_code" → "A1",
                                    // matching the lowercase lookups in the adapter.
                                    enginMap.put(key.toLowerCase( ), jsonObject1.optString(key).trim( ));
                                }

                                // The Firebase path is the company code, a slash, then the
                                // employee code, so each employee has its own node holding "km"
                                // and "date".
                                ref = FirebaseDatabase.getInstance( ).getReference(Pref.getStringValue(context, Const.loginCompCode, "") + "/" + enginMap.get("emp_code"));
                                // A final local copy is needed because the listener must detach
                                // from this node, and the ref field is replaced on the next loop
                                // turn.
                                final DatabaseReference empRef = ref;
                                // One-shot read of the employee's latest distance for today
                                empRef.addValueEventListener(new ValueEventListener( ) {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Detaching on the first delivery stops later writes to
                                        // this node from running the callback again and changing
                                        // the row.
                                        empRef.removeEventListener(this);
                                        // The node's children arrive as a map, and the value is
                                        // null when the node does not exist.
                                        HashMap<String, Object> locations = (HashMap<String, Object>) dataSnapshot.getValue( );
                                        if (locations != null) {
                                            if (locations.containsKey("km") && locations.containsKey("date")) {
                                                // A stored "km" shows only if its "date" equals
                                                // today's date text, ignoring case; a value from any
                                                // earlier day becomes "Unavailable".
                                                if (locations.get("date").toString( ).equalsIgnoreCase(crntDate)) {
                                                    enginMap.put("firekm", locations.get("km").toString( ));
                                                } else
                                                    enginMap.put("firekm", "Unavailable");
                                            } else
                                                enginMap.put("firekm", "Unavailable");
                                        } else
                                            enginMap.put("firekm", "Unavailable");

                                        // Reads the adp field at callback time, so it refreshes
                                        // whichever adapter is current when the read returns.
                                        adp.notifyDataSetChanged( );
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // On a failed read "firekm" is never set, so that row
                                        // keeps showing "Loading...".
                                        System.out.println("The read failed: " + databaseError.getCode( ));
                                    }
                                });
                                // The map goes into the list now, and the callback later writes
                                // "firekm" into this same map object, so the refresh after that
                                // shows the distance.
                                enginListArray.add(enginMap);
                            }
                            // Rows appear at once with "Loading..." distances, and the Firebase
                            // callbacks fill them in later.
                            adp = new EnginListAdp(context, enginListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged( );
                            llNoData.setVisibility(View.GONE);
                        } else {
                            // An empty Data array clears the list, shows the empty view and an
                            // error dialog with the server message, or a fallback text if it has
                            // none.
                            llNoData.setVisibility(View.VISIBLE);
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity( );
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // Any other failure status also puts the server message into the empty
                        // view's text.
                        llNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText(Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                        rvList.setAdapter(null);
                        Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String failerResponse) {
                // The retry runs loginToFirebase, not getEnginList, so a failed request repeats
                // both sign-in and load.
                srlView.setRefreshing(false);
                Runnable mRunnable = new Runnable( ) {
                    @Override
                    public void run() {
                        loginToFirebase();
                    }
                };
                Const.showErrorApiDialog(context, mRunnable);
            }
        });
    }

    private void loginToFirebase() {
        // The spinner stays on from sign-in until the list response or failure stops it.
        srlView.setRefreshing(true);
        String email = getString(R.string.firebase_email);
        String password = getString(R.string.firebase_password);
        // Uses fixed credentials from string resources, not the user's own login.
        FirebaseAuth.getInstance( ).signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>( ) {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("onComplete", "Success");
                } else {
                    Log.d("onComplete", "fail");
                }
                // The list is fetched even when sign-in fails, so the screen still loads.
                getEnginList();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up button goes through onBackPressed, so it also cancels pending requests.
        onBackPressed( );
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed( );
        // Cancels every request in the shared Volley queue tagged "volly", so responses that
        // arrive after leaving are not handled.
        Const.queue(context).cancelAll("volly");
    }

    /**
     * Binds each employee map to a row, with call, SMS, map and report actions read from that map.
     */
    private class EnginListAdp extends RecyclerView.Adapter<EnginListAdp.RecyclerViewHolder> {
        ArrayList<HashMap<String, String>> arraylist;
        Context context;
        /**
         * Scratch value reused across every bind; it holds only the distance text of the row bound
         * last.
         */
        String km = "";

        public EnginListAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvMobile, tvToken, tvDistance;
            ImageView imgTrackReport, imgLocation, imgCall, imgSms;

            public RecyclerViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                tvMobile = view.findViewById(R.id.tvMobile);
                tvToken = view.findViewById(R.id.tvToken);
                imgTrackReport = view.findViewById(R.id.imgTrackReport);
                imgLocation = view.findViewById(R.id.imgLocation);
                tvDistance = view.findViewById(R.id.tvDistance);
                imgCall = view.findViewById(R.id.imgCall);
                imgSms = view.findViewById(R.id.imgSms);
            }
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext( )).inflate(R.layout.layout_engin_list, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
            // The listeners below capture this map, so each click acts on the employee the row
            // showed when it was bound.
            final HashMap<String, String> map = arraylist.get(position);

            // A non-empty "token_id" turns the token text into a blue underlined link that fetches
            // that token's details.
            if (Const.isNotNull(map.get("token_id"))) {
                holder.tvToken.setText("View Token Detail");
                holder.tvToken.setTextColor(Color.BLUE);
                holder.tvToken.setPaintFlags(holder.tvToken.getPaintFlags( ) | Paint.UNDERLINE_TEXT_FLAG);

                holder.tvToken.setOnClickListener(new View.OnClickListener( ) {
                    @Override
                    public void onClick(View v) {
                        getEnginTokenResult(map.get("token_id"));
                    }
                });
            } else {
                // Employees without a token show "Free" in red.
                holder.tvToken.setTextColor(getResources( ).getColor(android.R.color.holo_red_light));
                holder.tvToken.setText("Free");
            }

            // A missing "firekm" means the Firebase read has not returned yet, so "Loading..." is
            // shown.
            km = Const.notNullString(map.get("firekm"), "Loading...");

            // Placeholder texts are shown as they are, and a number gets a unit; "firekm" = "12.5"
            // shows "12.5 km".
            if (km.equalsIgnoreCase("Unavailable") || km.equalsIgnoreCase("Loading...")) {
                holder.tvDistance.setText(km);
            } else {
                holder.tvDistance.setText(map.get("firekm") + " km");
            }

            holder.tvName.setText(map.get("emp_name"));
            holder.tvMobile.setText(Const.notNullString(map.get("mobile"), "-"));

            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            holder.imgCall.setOnClickListener(new View.OnClickListener( ) {
                @Override
                public void onClick(View v) {
                    if (Const.isNotNull(map.get("mobile"))) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + map.get("mobile"))));
                    } else {
                        Toast.makeText(context, "Mobile Number Not Available", Toast.LENGTH_SHORT).show( );
                    }
                }
            });

            // The "sms:" URI opens a messaging app addressed to the employee's mobile number.
            holder.imgSms.setOnClickListener(new View.OnClickListener( ) {
                @Override
                public void onClick(View v) {
                    if (Const.isNotNull(map.get("mobile"))) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + map.get("mobile"))));
                    } else {
                        Toast.makeText(context, "Mobile Number Not Available", Toast.LENGTH_SHORT).show( );
                    }
                }
            });

            holder.imgLocation.setOnClickListener(new View.OnClickListener( ) {
                @Override
                public void onClick(View v) {
                    // Without fine location permission, the click only requests it with request
                    // code 11; once it is granted, the user must tap again.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(EnginListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                    else {
                        // Availability is judged from the displayed distance text, so the map
                        // opens only for a distance from today.
                        if (holder.tvDistance.getText( ).toString( ).equalsIgnoreCase("Unavailable") || holder.tvDistance.getText( ).toString( ).equalsIgnoreCase("Loading...")) {
                            Toast.makeText(context, "Location Not Available", Toast.LENGTH_SHORT).show( );
                        } else {
                            // MapActivity gets the employee's code and name as extras.
                            startActivity(new Intent(context, MapActivity.class).putExtra("emp_code", map.get("emp_code")).putExtra("emp_name", map.get("emp_name")));
                        }
                    }
                }
            });

            holder.imgTrackReport.setOnClickListener(new View.OnClickListener( ) {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(EnginListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                    else {
                        // The chosen label picks the screen; both report screens get the employee
                        // code as the "id" extra.
                        final CharSequence[] options = {"Location Report", "Attendance Report"};
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
                        builder.setItems(options, new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss( );
                                // Any choice other than "Location Report" opens the attendance
                                // report.
                                if (options[item].equals("Location Report")) {
                                    startActivity(new Intent(context, TrackReportActivity.class).putExtra("id", map.get("emp_code")));
                                } else {
                                    startActivity(new Intent(context, AttendanceActivity.class).putExtra("id", map.get("emp_code")));
                                }
                            }
                        });
                        final AlertDialog dialog = builder.create( );
                        // The window is available after create() and before show(), so the
                        // animation and rounded background apply from the first frame.
                        dialog.getWindow( ).setWindowAnimations(R.style.DialogAnimation);
                        dialog.getWindow( ).setBackgroundDrawable(Const.setBackgoundBorder(0, 20, -1, -1));
                        dialog.show( );
                    }
                }
            });
        }

        /**
         * Copies the given rows into a new list, so later changes to filterList do not affect the
         * adapter.
         */
        public void setFilter(ArrayList<HashMap<String, String>> filterList) {
            arraylist = new ArrayList<>( );
            arraylist.addAll(filterList);
            notifyDataSetChanged( );
        }

        @Override
        public int getItemCount() {
            return arraylist.size( );
        }
    }

    /**
     * Fetches one token by its TokenID with every other filter left empty, then shows it in a
     * dialog.
     */
    private void getEnginTokenResult(final String tokenNo) {
        // The progress dialog is dismissed in both callbacks, so it closes on success, error
        // status or network failure.
        Const.showProgress(context);
        // Reset before each request, so the dialog never shows a token from an earlier tap.
        enginTokenArray = new ArrayList<>( );
        Map<String, String> params = new HashMap<>( );
        params.put(Const.TokenID, tokenNo);
        params.put(Const.AssignedTo, "");
        params.put(Const.RaisedBy, "");
        params.put(Const.CustomerCode, "");
        params.put(Const.FromTokenDate, "");
        params.put(Const.ToTokenDate, "");
        params.put(Const.FromAssignDate, "");
        params.put(Const.ToAssignDate, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.Status, "");
        params.put(Const.PageNo, "");
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "TokenMasList?", params, new VolleyCallback( ) {
            @Override
            public void onSuccessResponse(String response) {
                Const.dismissProgress( );
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("STATUS");
                    // As in the list load, only STATUS "1" counts as success; Unauthorised sends
                    // the user back to the login screen.
                    if (status.equalsIgnoreCase("1")) {
                        final JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length( ) != 0) {
                            for (int i = 0; i < jsonArray.length( ); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                final Iterator<String> iterator = jsonObject1.keys( );
                                final HashMap<String, String> enginTokenMap = new HashMap<>( );
                                while (iterator.hasNext( )) {
                                    final String key = iterator.next( );
                                    // Keys are lowercased and trimmed the same way as the employee
                                    // rows, to match the lowercase lookups in
                                    // openEnginTokenDialog.
                                    enginTokenMap.put(key.toLowerCase( ), jsonObject1.optString(key).trim( ));
                                }
                                enginTokenArray.add(enginTokenMap);
                            }
                            // The dialog opens only when at least one row arrived, so
                            // enginTokenArray.get(0) has an entry to read.
                            openEnginTokenDialog();
                        } else {
                            Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "No Data Found !"));
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity( );
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "No Data Found !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String failerResponse) {
                Const.dismissProgress( );
                Runnable mRunnable = new Runnable( ) {
                    @Override
                    public void run() {
                        // The retry repeats the request for the same token number.
                        getEnginTokenResult(tokenNo);
                    }
                };
                Const.showErrorApiDialog(context, mRunnable);
            }
        });
    }

    /**
     * Fills a custom dialog from the first fetched token; openEnginTokenDialog relies on
     * getEnginTokenResult having filled enginTokenArray.
     */
    private void openEnginTokenDialog() {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow( ).setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow( ).setBackgroundDrawable(Const.setBackgoundBorder(0, 20, -1, -1));
        dialog.setContentView(R.layout.layout_token_detail);

        // A lookup by TokenID is taken to return the matching token first, so only that entry is
        // shown.
        final HashMap<String, String> map = enginTokenArray.get(0);
        TextView tvDateTime = dialog.findViewById(R.id.tvTokenDateTime);
        TextView tvTokenNo = dialog.findViewById(R.id.tvTokenNo);
        TextView tvTokenType = dialog.findViewById(R.id.tvTokenType);
        TextView tvProductName = dialog.findViewById(R.id.tvProductName);
        TextView tvPartyNameMobile = dialog.findViewById(R.id.tvPartyNameMobile);
        ImageView imgEmergency = dialog.findViewById(R.id.imgEmergency);
        ImageView imgClose = dialog.findViewById(R.id.imgClose);

        // The emergency icon shows only when "emergency" equals "true", ignoring case.
        if (map.get("emergency").equalsIgnoreCase("true"))
            imgEmergency.setVisibility(View.VISIBLE);

        tvDateTime.setText(Const.notNullString(map.get("token_date"), "-") + ", " + Const.notNullString(map.get("token_time"), "-"));
        // A type of "C" shows "Complain", and any other value shows "Service".
        tvTokenType.setText(map.get("token_type").equalsIgnoreCase("C") ? "Complain" : "Service");
        tvTokenNo.setText(map.get("token_id"));
        tvProductName.setText(map.get("product_name"));
        // Party name and mobile number share one text view, split by a line break, with "+91 "
        // before the number or "-" when it is absent.
        tvPartyNameMobile.setText(map.get("party_name") + "\n+91 " + Const.notNullString(map.get("party_mobile"), "-"));

        // The close icon is the only shown control that dismisses the dialog.
        imgClose.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick(View view) {
                dialog.dismiss( );
            }
        });

        dialog.show( );
    }
}
