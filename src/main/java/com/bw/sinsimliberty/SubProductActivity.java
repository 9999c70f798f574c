/*
 * Lists the products of one product group, passed in the "groupmap" extra, by calling the
 * ProductList endpoint through Const.callGetApi. Each JSON record is flattened into a map with
 * lower-cased keys and trimmed values and shown by the inner adapter. Tapping a name opens
 * ProductDetailActivity with that record. An "Unauthorised" reply clears the stored login id and
 * restarts at the login screen. A network failure offers a retry that reruns the whole fetch.
 * filter and setFilter support narrowing the list by product name.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubProductActivity extends AppCompatActivity {

    Toolbar toolBar;
    RecyclerView rvList;
    /**
     * Replaced by a fresh list on every fetch; the adapter keeps a reference to the list it was
     * built with.
     */
    ArrayList<HashMap<String, String>> prodListArray = new ArrayList<>();
    Context context = this;
    /**
     * Stays null if the extra is absent; getSubProducts reads "p_group_code" from it, so the
     * activity expects to be started with this extra.
     */
    HashMap<String, String> intentMap;
    SubProductAdp adp;
    /**
     * Carries the "no results" message that filter shows or hides.
     */
    TextView tvNot;
    /**
     * Made visible only when the server reports a failure other than "Unauthorised".
     */
    LinearLayout llNoData;
    TextView tvNoData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_product_activity);

        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        if (getIntent().hasExtra("groupmap")) {
            // The extra travels as a Serializable, so the cast restores the HashMap placed there
            // by the caller.
            intentMap = (HashMap<String, String>) getIntent().getSerializableExtra("groupmap");
        }


        rvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Const.hideSoftKeyboard(SubProductActivity.this);
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still get clicks after the keyboard is hidden.
                return false;
            }
        });

        getSubProducts();
    }

    private void initView() {
        toolBar = findViewById(R.id.toolBar);
        tvNot = findViewById(R.id.tvNot);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        rvList = findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(this));
    }


    private void getSubProducts() {
        Const.showProgress(SubProductActivity.this);

        prodListArray = new ArrayList<>();

        // Uri.Builder URL-encodes each appended value. The company code and token come from
        // preferences, with "" when they are not stored.
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "ProductList?").buildUpon();
        builder.appendQueryParameter(Const.ProductCode, "");
        builder.appendQueryParameter(Const.ProdGrpCode, intentMap.get("p_group_code"));
        builder.appendQueryParameter(Const.Status, "Y");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // Dismissed first, so the progress closes on every success path, including the
                // JSON error path.
                Const.dismissProgress();
                try {
                    JSONObject object = new JSONObject(result);

                    // optString returns "" for a missing key, so a reply without STATUS takes the
                    // failure branch.
                    if (object.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray array = object.optJSONArray("Data");
                        if (array.length() != 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                Iterator<String> iterator = obj.keys();
                                HashMap<String, String> pMap = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String keyStr = iterator.next();
                                    // Keys are lower-cased and values trimmed, so later lookups
                                    // work whatever casing the server uses; for example
                                    // "Product_Name": " Pump " becomes product_name mapped to
                                    // "Pump".
                                    pMap.put(keyStr.toLowerCase(), obj.optString(keyStr).trim());
                                }
                                prodListArray.add(pMap);
                            }

                            // A new adapter is built on each successful load and bound to the list
                            // just filled.
                            adp = new SubProductAdp(context, prodListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                        } else {
                            // An empty Data array shows only the dialog; the no-data layout stays
                            // as it was.
                            Const.showErrorDialog(context, object.optString("Message"));
                        }
                    } else {
                        // Removing the login id makes SplashActivity treat the user as logged out
                        // on the next launch. finishAffinity closes this task's activities, so
                        // Back cannot return to screens that need the session.
                        if (object.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("No Sub Products Not Found !");
                            // An empty or missing Message is replaced by the fallback text given
                            // to Const.notNullString.
                            Const.showErrorDialog(context, Const.notNullString(object.optString("Message"), "Something want wrong !"));
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                // Retrying calls getSubProducts again, which shows the progress again and rebuilds
                // the list from scratch rather than appending to the old one.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSubProducts();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });

    }


    /**
     * Returns a new list of the entries whose product_name contains the query, ignoring case, and
     * leaves the input list unchanged. For example, "PU" matches "Pump". An empty query matches
     * every entry, because contains("") is true. It also shows or hides tvNot as a side effect.
     */
    private ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> searchOrderArrayList, String query) {
        final ArrayList<HashMap<String, String>> filterSearch = new ArrayList<>();
        for (HashMap<String, String> map : searchOrderArrayList) {
            final String text = map.get("product_name").toLowerCase();
            if (text.contains(query.toLowerCase())) {
                filterSearch.add(map);
            }
        }

        if (filterSearch.size() == 0) {
            tvNot.setText(Html.fromHtml("<font>No results found for '</font><font><b>" + query + "</b></font><font>'</font>"));
            tvNot.setVisibility(View.VISIBLE);
        } else {
            tvNot.setVisibility(View.GONE);
        }

        return filterSearch;
    }


    /**
     * Reads row data only from arraylist, which setFilter can swap for another list.
     */
    private class SubProductAdp extends RecyclerView.Adapter<SubProductAdp.RecyclerViewHolder> {

        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        public SubProductAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, final int position) {
            final HashMap<String, String> map = arraylist.get(position);

            // Numbers are 1-based and follow the current list's order, so a filtered list is
            // numbered again from 1.
            holder.tvNum.setText((position + 1) + ".");
            holder.tvProdName.setText(Const.notNullString(map.get("product_name"), "-"));

            holder.tvProdName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProductDetailActivity.class);
                    // The whole record goes along as a Serializable extra; HashMap is
                    // Serializable.
                    intent.putExtra("productmap", map);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {

            TextView tvProdName;
            TextView tvNum;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);

                tvProdName = itemView.findViewById(R.id.tvProdName);
                tvNum = itemView.findViewById(R.id.tvNum);
            }
        }

        public void setFilter(ArrayList<HashMap<String, String>> searchlist) {
            // Copies into a new list, so later changes to searchlist do not alter the rows.
            // notifyDataSetChanged then redraws every row.
            arraylist = new ArrayList<>();
            arraylist.addAll(searchlist);
            notifyDataSetChanged();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button; returning true marks the
        // navigation as handled.
        onBackPressed();
        return true;
    }

}
