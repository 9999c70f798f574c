/*
 * Lists the company's parties, fetched by POST, with a live search by mobile number or name and
 * per-row buttons to dial, send a text or show a map. getPartyList posts the company code and
 * token, flattens each record into a lowercase-keyed map, and installs a new adapter over
 * partyListArray; pull-to-refresh and the failure retry both rerun it. The toolbar SearchView
 * filters partyListArray into a new list that it passes to the adapter's setFilter. The master
 * list itself is never changed, so clearing the query restores every row. Pull-to-refresh is
 * disabled while a query is typed, and Back cancels pending requests tagged "volly".
 */
package com.bw.sinsimliberty;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartyListActivity extends AppCompatActivity {
    RecyclerView rvList;
    SwipeRefreshLayout srlView;
    PartyListAdp adp;
    /**
     * tvNoData explains a failed or empty load, while tvNot shows the "no results" line for a
     * search.
     */
    TextView tvNoData,tvNot;
    LinearLayout llNoData;
    Context context = this;
    /**
     * The master list, rebuilt on each fetch; filter only reads it, so search results can always
     * be recomputed from the full set.
     */
    ArrayList<HashMap<String,String>> partyListArray;
    Toolbar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_list_activity);

        initView();

        setSupportActionBar(toolBar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPartyList();
            }
        });

        getPartyList();


    }

    private void initView() {
        rvList = findViewById(R.id.rvList);
        srlView = findViewById(R.id.srlView);
        tvNoData = findViewById(R.id.tvNoData);
        tvNot = findViewById(R.id.tvNot);
        llNoData = findViewById(R.id.llNoData);
        toolBar = findViewById(R.id.toolBar);

        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    private void getPartyList() {
        srlView.setRefreshing(true);
        partyListArray = new ArrayList<>();

        // The parameters travel as a POST form map rather than in the URL; PartyCode is sent
        // empty.
        Map<String,String> values = new HashMap<>();
        values.put(Const.PartyCode,"");
        values.put(Const.CompCode,Pref.getStringValue(context,Const.loginCompCode,""));
        values.put(Const.TokenNo,Pref.getStringValue(context,Const.loginToken,""));

        // The URL keeps its trailing "?" even though every value goes in the request body.
        Const.callPostApi(context, Const.BaseUrl + "PartyMasList?", values, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // STATUS must be the string "1"; a missing key yields "" and falls to the
                    // error branch.
                    if(object.optString("STATUS").equalsIgnoreCase("1")){
                        JSONArray array = object.optJSONArray("Data");
                        if(array.length()!=0){
                            for(int i = 0; i<array.length(); i++){
                                JSONObject o = array.optJSONObject(i);
                                Iterator<String> keys = o.keys();
                                HashMap<String,String> map = new HashMap<>();
                                while(keys.hasNext()){
                                    String key = keys.next();
                                    // Keys are lowercased so that filter and the adapter can read
                                    // "mobile_no", "party_name" and the other fields regardless of
                                    // the server's casing; values are trimmed.
                                    map.put(key.toLowerCase(),o.optString(key).trim());
                                }
                                partyListArray.add(map);
                            }
                            // The new adapter holds partyListArray itself until the first
                            // setFilter call, and it shows all rows even if the SearchView still
                            // contains text.
                            adp = new PartyListAdp(context,partyListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            llNoData.setVisibility(View.GONE);
                        }else{
                            llNoData.setVisibility(View.VISIBLE);
                            rvList.setAdapter(null);
                            // An empty Data array shows the no-data panel. Because llNoData is
                            // then visible, onQueryTextChange skips filtering until a later fetch
                            // succeeds.
                            Const.showErrorDialog(context,Const.notNullString(object.optString("Message"),"Something want wrong !"));
                        }
                    }else{
                        if(object.optString("Message").equalsIgnoreCase("Unauthorised")){
                            Pref.removeValue(context,Const.loginId);
                            startActivity(new Intent(context,LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                        }else {
                            llNoData.setVisibility(View.VISIBLE);
                            // Unlike the purchase screen, the server's own message is written into
                            // the no-data panel as well as shown in the dialog.
                            tvNoData.setText(Const.notNullString(object.optString("Message"),"Something want wrong !"));
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context,Const.notNullString(object.optString("Message"),"Something want wrong !"));
                        }
                    }
                }catch (JSONException e){
                    Const.showErrorDialog(context, "Something want wrong");
                }
                // Placed after the try/catch, so the spinner stops for every parse outcome,
                // including a JSONException.
                srlView.setRefreshing(false);
            }

            @Override
            public void onFailerResponse(String error) {
                srlView.setRefreshing(false);
                Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        getPartyList();
                    }
                };
                // The retry reruns getPartyList, which shows the spinner again and starts a fresh
                // master list.
                Const.showErrorApiDialog(context, retry);
            }
        });
    }

    /**
     * Matches rows by case-insensitive substring on mobile_no or party_name. For example, "ram"
     * matches "Ram Traders" and "98" matches any number containing 98. An empty query matches
     * every row, which also hides tvNot. The method returns a new list and sets tvNot's visibility
     * as a side effect.
     */
    private ArrayList<HashMap<String,String>> filter(ArrayList<HashMap<String,String>> models,String query) {
        String lowerQuery=query.toLowerCase();
        ArrayList<HashMap<String,String>> filteredModelList = new ArrayList<>();
        for (HashMap<String,String> model:models) {
            if(model.get("mobile_no").toLowerCase().contains(lowerQuery) || model.get("party_name").toLowerCase().contains(lowerQuery)) {
                filteredModelList.add(model);
            }
        }

        if(filteredModelList.size()==0){
            // The query is HTML-encoded before it goes into Html.fromHtml, so characters such as <
            // or & typed by the user show literally and are not parsed as markup.
            tvNot.setText(Html.fromHtml("<font>No results found for '</font>"+"<font><b>"+TextUtils.htmlEncode(query)+"</b></font>"+"<font>'</font>"));
            tvNot.setVisibility(View.VISIBLE);
        }else {
            tvNot.setVisibility(View.GONE);
        }
        return filteredModelList;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchview, menu);
            SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
            MenuItem menuItem = menu.findItem(R.id.action_search);
            SearchView searchView = null;
            if (menuItem != null) {
                searchView = (SearchView) menuItem.getActionView();
            }
            if (searchView != null) {
                // Links the SearchView to this activity's searchable configuration through
                // SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the default handling; filtering already
                    // happens on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing has no effect while the no-data panel is visible, because there are
                    // no loaded rows to filter.
                    if(llNoData.getVisibility()!=View.VISIBLE){
                        // Each keystroke filters from the full master list, not from the previous
                        // results. Deleting characters therefore widens the results again.
                        final ArrayList<HashMap<String,String>> filteredModelList = filter(partyListArray,newText);
                        if(adp!=null){
                            adp.setFilter(filteredModelList);
                        }

                        // While the query is non-empty, pull-to-refresh is disabled, so a pull
                        // cannot start a fetch that would replace the filtered rows with the full
                        // list. Clearing the query turns it back on.
                        if(newText.equalsIgnoreCase("")){
                            srlView.setEnabled(true);
                        }else{
                            srlView.setEnabled(false);
                        }
                    }
                    return false;
                }
            });
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, any requests still pending on the shared queue with the
        // tag "volly" are cancelled, so their callbacks are not delivered.
        Const.queue(context).cancelAll("volly");
    }
    
    private class PartyListAdp extends RecyclerView.Adapter<PartyListAdp.RecyclerViewHolder>{
        ArrayList<HashMap<String,String>> arraylist;
        Context context;
        String km="";

        public PartyListAdp(Context context, ArrayList<HashMap<String,String>> arraylist){
            this.arraylist = arraylist;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_party_list, parent, false);
            return new PartyListAdp.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // Declared final so the click listeners below capture this row's map rather than
            // reading a position that may change later.
            final HashMap<String, String> map = arraylist.get(position);
            holder.tvName.setText(Const.notNullString(map.get("party_name"), "-"));
            holder.tvMobile.setText(Const.notNullString(map.get("mobile_no"), "-"));
            holder.tvEmail.setText(Const.notNullString(map.get("email"), "-"));
            // The three address parts are joined with single spaces, and a missing part becomes
            // empty, leaving a double space. For example, add_1 "A", no add_2 and add_3 "C" gives
            // "A  C".
            holder.tvAddress.setText(Const.notNullString(map.get("add_1"), "") + " " +
                    Const.notNullString(map.get("add_2"), "") + " " +
                    Const.notNullString(map.get("add_3"), ""));

            holder.imgCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Const.isNotNull(map.get("mobile_no"))){
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + map.get("mobile_no")));
                        startActivity(dialIntent);
                    }else{
                        Const.showErrorDialog(context,"Mobile number not available in this customer");
                    }
                }
            });

            holder.imgSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Const.isNotNull(map.get("mobile_no"))){
                        // An sms: URI with ACTION_VIEW opens a messaging app addressed to the
                        // row's number.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + map.get("mobile_no")));
                        startActivity(smsIntent);
                    }else{
                        Const.showErrorDialog(context,"Mobile number not available in this customer");
                    }
                }
            });

            holder.imgLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // When fine-location permission is missing, this tap only requests it
                        // (request code 11) and does not open the map.
                        ActivityCompat.requestPermissions(PartyListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                    }else {
                        if(Const.isNotNull(map.get("location"))){
                            // Passes the raw location string under "is_party", along with the name
                            // as displayed, which is "-" when party_name was missing.
                            startActivity(new Intent(context,MapActivity.class)
                                    .putExtra("is_party",map.get("location"))
                                    .putExtra("name",holder.tvName.getText().toString()));
                        }else{
                            Const.showErrorDialog(context,"Location not available in this customer");
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Copies the results into a new list. After the first filter, the adapter no longer shares
         * partyListArray, so later filters never change the master list.
         */
        public void setFilter(ArrayList<HashMap<String,String>> countryModels) {
            arraylist = new ArrayList<>();
            arraylist.addAll(countryModels);
            notifyDataSetChanged();
        }

        /**
         * Caches the row's text and button views when the row is inflated; onBindViewHolder then
         * only sets their values and listeners.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvName,tvMobile,tvEmail,tvAddress;
            ImageView imgCall,imgSms,imgLocation;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvEmail = itemView.findViewById(R.id.tvEmail);
                tvMobile = itemView.findViewById(R.id.tvMobile);
                tvAddress = itemView.findViewById(R.id.tvAddress);
                imgCall = itemView.findViewById(R.id.imgCall);
                imgSms = itemView.findViewById(R.id.imgSms);
                imgLocation = itemView.findViewById(R.id.imgLocation);
            }
        }
    }
}
