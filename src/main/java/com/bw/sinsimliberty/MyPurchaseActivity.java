/*
 * Fetches the logged-in party's purchase list from the server and shows it in a swipe-to-refresh
 * list. onCreate wires the toolbar and the refresh gesture, then calls getMyProducs. That method
 * builds a GET query from stored login values, flattens each JSON record into a lowercase-keyed
 * string map, and hands the list to the inner adapter. The adapter binds one purchase per row and
 * opens ProductDetailActivity with the tapped row's map. An "Unauthorised" reply sends the user
 * back to LoginActivity, and a network failure offers a retry that reruns the same fetch.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPurchaseActivity extends AppCompatActivity {
    Context context = this;
    Toolbar toolBar;
    RecyclerView rvList;
    MyProducsAdp adp;
    SwipeRefreshLayout srlView;
    /**
     * Replaced by a new list at the start of every fetch, so the adapter built from an earlier
     * fetch keeps its own list until a new adapter is installed.
     */
    ArrayList<HashMap<String,String>> myProductArray;
    LinearLayout llNoData;
    TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, because findViewById only finds views once this layout is
        // inflated.
        setContentView(R.layout.my_purchase_activity);

        initView();

        // Comes after initView, since toolBar is still null until it is looked up there.
        setSupportActionBar(toolBar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyProducs();
            }
        });

        // Initial load; the same method is rerun by pull-to-refresh and by the failure dialog's
        // retry.
        getMyProducs();
    }

    private void initView() {
        rvList = findViewById(R.id.rvList);
        srlView = findViewById(R.id.srlView);
        llNoData = findViewById(R.id.llNoData);
        toolBar = findViewById(R.id.toolBar);
        tvNoData = findViewById(R.id.tvNoData);

        // A RecyclerView lays out no rows until it has a layout manager, so one is set as soon as
        // the view is found.
        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    private void getMyProducs() {
        // The spinner is shown before the request is sent, and both callbacks below hide it again.
        srlView.setRefreshing(true);
        myProductArray = new ArrayList<>();

        // Uri.Builder percent-encodes each appended value, so stored codes containing spaces or
        // symbols still form a valid query.
        Uri.Builder ub = Uri.parse(Const.BaseUrl+"PurchaseList?").buildUpon();
        // The purchase, product and group codes are sent as keys with empty values.
        ub.appendQueryParameter(Const.PurchaseCode,"");
        ub.appendQueryParameter(Const.ProductCode,"");
        ub.appendQueryParameter(Const.ProdGrpCode,"");
        // Company code, party code and token are read from Pref at call time, so a retry picks up
        // the current stored values; each defaults to "" if missing.
        ub.appendQueryParameter(Const.CompCode,Pref.getStringValue(context,Const.loginCompCode,""));
        ub.appendQueryParameter(Const.PartyCode,Pref.getStringValue(context,Const.loginPartyCode,""));
        ub.appendQueryParameter(Const.Status,"Y");
        ub.appendQueryParameter(Const.TokenNo,Pref.getStringValue(context,Const.loginToken,""));

        Const.callGetApi(context, ub.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // The spinner is hidden before parsing starts, so it stops even if the reply turns
                // out not to be JSON.
                srlView.setRefreshing(false);
                try {
                    JSONObject mainObject = new JSONObject(result);
                    // optString gives "" for a missing key, so a reply without STATUS takes the
                    // failure branch.
                    if(mainObject.optString("STATUS").equalsIgnoreCase("1")){
                        JSONArray dataArray = mainObject.optJSONArray("Data");
                        // An empty Data array shows the no-data panel and the server's Message in
                        // a dialog.
                        if(dataArray.length()!=0){
                            for(int i = 0; i< dataArray.length(); i++){
                                JSONObject object = dataArray.optJSONObject(i);
                                Iterator<String> keys = object.keys();
                                HashMap<String,String> map = new HashMap<>();
                                while(keys.hasNext()){
                                    String key = keys.next();
                                    // Keys are lowercased so the adapter's lookups match whatever
                                    // casing the server uses, and values are trimmed; for example
                                    // "Product_Name": " Pen " is stored as "product_name" → "Pen".
                                    map.put(key.toLowerCase(),object.optString(key).trim());
                                }
                                myProductArray.add(map);
                            }

                            // A fresh adapter is installed on every successful fetch, replacing
                            // the previous one.
                            adp = new MyProducsAdp(context,myProductArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            llNoData.setVisibility(View.GONE);

                        }else{
                            llNoData.setVisibility(View.VISIBLE);
                            // Removing the adapter clears rows left over from an earlier fetch, so
                            // they don't linger behind the no-data panel.
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context, mainObject.optString("Message"));
                        }
                    }else {
                        // Matched case-insensitively. Only the loginId preference is removed, and
                        // finishAffinity closes this activity together with the ones below it in
                        // the task, so Back cannot return here.
                        if(mainObject.optString("Message").equalsIgnoreCase("Unauthorised")){
                            Pref.removeValue(context,Const.loginId);
                            startActivity(new Intent(context,LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }else{
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("Currently My Products Not Available !");
                            rvList.setAdapter(null);
                            Const.showErrorDialog(context, Const.notNullString(mainObject.optString("Message"),"Something want wrong !"));
                        }
                    }
                }catch (JSONException e){
                    // A malformed reply only shows a dialog; the list and panels keep whatever
                    // state they had before this fetch.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                srlView.setRefreshing(false);
                // The retry reruns the whole fetch, which rebuilds the query and shows the spinner
                // again.
                Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        getMyProducs();
                    }
                };
                Const.showErrorApiDialog(context,retry);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's Up arrow behave exactly like the Back button.
        onBackPressed();
        return true;
    }

    /**
     * Keeps a reference to the list it is given, and binds rows from it by position.
     */
    private class MyProducsAdp extends RecyclerView.Adapter<MyProducsAdp.RecyclerViewHolder>{
        ArrayList<HashMap<String,String>> arraylist;
        Context context;

        public MyProducsAdp(Context context, ArrayList<HashMap<String,String>> arraylist){
            this.arraylist = arraylist;
            this.context = context;
        }

        @NonNull
        @Override
        public MyProducsAdp.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_products, parent, false);
            return new MyProducsAdp.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyProducsAdp.RecyclerViewHolder holder, int position) {
            final HashMap<String,String> map = arraylist.get(position);
            holder.tvQuantity.setText(Const.notNullString(map.get("quantity"),"-"));
            holder.tvProdName.setText(Const.notNullString(map.get("product_name"),"-"));
            holder.tvInvoiceNo.setText(Const.notNullString(map.get("inv_no"),"-"));
            // Slashes in the date are shown as dashes; for example "a/b/c" is displayed as
            // "a-b-c". A missing date shows "-" and is left unchanged.
            holder.tvDate.setText(Const.notNullString(map.get("date"),"-").replaceAll("/","-"));
            
            holder.llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's whole map goes to ProductDetailActivity as a Serializable extra
                    // under "productmap". HashMap is Serializable, so it can be put in the Intent
                    // directly.
                    startActivity(new Intent(context,ProductDetailActivity.class)
                            .putExtra("productmap",map));
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Looks up the row's views once per inflated row, so rebinding does not search the view
         * tree again.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llClick;
            TextView tvDate,tvInvoiceNo,tvQuantity,tvProdName;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                tvQuantity = itemView.findViewById(R.id.tvQuantity);
                tvInvoiceNo = itemView.findViewById(R.id.tvInvoiceNo);
                llClick = itemView.findViewById(R.id.llClick);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvProdName = itemView.findViewById(R.id.tvProdName);
            }
        }
    }
}
