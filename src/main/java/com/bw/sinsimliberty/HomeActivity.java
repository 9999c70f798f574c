/*
 * Shows the logged-in user's home screen: profile details and a searchable list of product groups,
 * both loaded from web API calls through Const.callGetApi using values stored in Pref. onCreate
 * binds the views, wires the search, touch and click listeners, then starts both requests. Each
 * request shows progress, dismisses it when the response arrives, and parses JSON into maps with
 * lowercase keys; on failure a retry dialog calls the same method again. prodListArray keeps the
 * full fetched list, search filters it into the adapter's own list, and tapping a group opens
 * SubProductActivity. Back must be pressed twice within one second to leave.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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

public class HomeActivity extends AppCompatActivity {

    /**
     * Set to the activity itself; used for intents, dialogs, preferences and the adapter,
     * including inside the network callbacks.
     */
    Context context = this;
    /**
     * Time in milliseconds of the last back press; it starts at 0, so the first press never exits.
     */
    long backPressed;
    /**
     * prodListArray is the full list from the latest product request and is never filtered in
     * place; profileArray holds the single parsed login response.
     */
    ArrayList<HashMap<String, String>> prodListArray, profileArray;
    /**
     * Stays null until a product request succeeds, which is why the search listener checks it.
     */
    ProductAdp adp;

    TextView tvNot, tvName, tvEmail, tvMobile;
    SearchView svSearch;
    RecyclerView rvList;
    ImageView imgProduct, imgToken, imgReport, imgLogout;

    /**
     * One listener serves all four icons and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;

                case R.id.imgProduct:
                    startActivity(new Intent(context, MyPurchaseActivity.class));
                    break;

                case R.id.imgReport:
                    // The same screen serves reports and tokens; the "type" extra ("history" or
                    // "pending") tells it which to show.
                    startActivity(new Intent(context, UserStatusActivity.class)
                    .putExtra("type","history"));
                    break;

                case R.id.imgToken:
                    startActivity(new Intent(context, UserStatusActivity.class)
                            .putExtra("type","pending"));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        initView();

        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filter the list of items based on the query
                ArrayList<HashMap<String, String>> filteredList = filter(prodListArray, newText);

                // Update the adapter with the filtered list
                if (adp != null)
                    adp.setFilter(filteredList);

                return false;
            }
        });


        rvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the list drops search focus and hides the keyboard; returning false
                // below lets scrolling and taps still reach the list.
                svSearch.clearFocus();
                Const.hideSoftKeyboard(HomeActivity.this);
                return false;
            }
        });

        //Initialize Click Listener
        imgLogout.setOnClickListener(clickListener);
        imgProduct.setOnClickListener(clickListener);
        imgReport.setOnClickListener(clickListener);
        imgToken.setOnClickListener(clickListener);

        //Call Function
        getProfileDetails();
        getProducts();
    }

    //Initialize View
    private void initView() {

        svSearch = findViewById(R.id.svSearch);
        tvNot = findViewById(R.id.tvNot);
        imgProduct = findViewById(R.id.imgProduct);
        rvList = findViewById(R.id.rvList);
        imgToken = findViewById(R.id.imgToken);
        tvEmail = findViewById(R.id.tvEmail);
        imgReport = findViewById(R.id.imgReport);
        tvMobile = findViewById(R.id.tvMobile);
        tvName = findViewById(R.id.tvName);
        imgLogout = findViewById(R.id.imgLogout);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        rvList.setLayoutManager(layoutManager);

        // Shows the stored login name at once; the profile response replaces it only when its
        // status is "1".
        tvName.setText(Pref.getStringValue(context, Const.loginName, ""));
    }

    //Call Product List API Here
    private void getProducts() {
        Const.showProgress(context);
        // Recreated on every call, including retries, so a repeated fetch never appends duplicates
        // to an old list.
        prodListArray = new ArrayList<>();

        // Parameter values are read from Pref at call time, so a retry uses whatever is stored
        // then.
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "ProductGroupList?").buildUpon();
        builder.appendQueryParameter(Const.ProdGrpCode, "");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        builder.appendQueryParameter(Const.Status, "Y");
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    /**
                     * Fetch Product List JsonArray
                     * */
                    JSONObject object = new JSONObject(result);
                    // Success is only a STATUS of "1", compared ignoring case; any other value
                    // shows the server's Message.
                    if (object.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray prodArray = object.optJSONArray("Data");
                        // An empty Data array is treated as an error; its Message is shown, or the
                        // default text when Const.notNullString rejects it.
                        if (prodArray.length() != 0) {
                            for (int i = 0; i < prodArray.length(); i++) {
                                JSONObject o = prodArray.optJSONObject(i);
                                Iterator<String> iterator = o.keys();
                                HashMap<String, String> hashMap = new HashMap<>();

                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    // Keys are lowercased and values trimmed so later lookups use
                                    // fixed names, e.g. "P_Group_Name": " Rice " becomes
                                    // p_group_name = "Rice"; optString turns numbers and other
                                    // non-string values into text.
                                    hashMap.put(key.toLowerCase(), o.optString(key).trim());
                                }

                                prodListArray.add(hashMap);
                            }

                            // A new adapter is built on each successful fetch and starts out
                            // sharing prodListArray.
                            adp = new ProductAdp(context, prodListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();

                        } else {
                            Const.showErrorDialog(context, Const.notNullString(object.optString("Message"), "Something want wrong !"));
                        }
                    } else {
                        Const.showErrorDialog(context, object.optString("Message"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                // Retrying re-runs getProducts in full, so the list is reset and progress is shown
                // again.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getProducts();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });

    }

    //Call Profile Details Here
    private void getProfileDetails() {
        // Recreated on each call, so index 0 is always the latest response.
        profileArray = new ArrayList<>();
        Const.showProgress(context);
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "CheckLogin?").buildUpon();

        builder.appendQueryParameter(Const.UserName, Pref.getStringValue(context, Const.loginName, ""));
        builder.appendQueryParameter(Const.Password, Pref.getStringValue(context, Const.loginPassword, ""));
        builder.appendQueryParameter(Const.UDID, "");
        builder.appendQueryParameter(Const.DeviceType, "ANDROID");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    /**
                     * Fetch Profile JsonObject
                     * */
                    JSONObject object = new JSONObject(result);
                    // Only top-level keys are copied; optString gives nested values as their JSON
                    // text.
                    Iterator<String> iterator = object.keys();
                    HashMap<String, String> hashMap = new HashMap<>();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        hashMap.put(key.toLowerCase(), object.optString(key).trim());
                    }

                    profileArray.add(hashMap);

                    /**
                     * Set Profile Data
                     * */
                    if ("1".equalsIgnoreCase(profileArray.get(0).get("responsestatus"))) {
                        tvName.setText(Const.notNullString(profileArray.get(0).get("username"), "-"));
                        tvEmail.setText(Const.notNullString(profileArray.get(0).get("email"), "-"));
                        // A present number gets a "+91 " prefix, e.g. "9876543210" shows "+91
                        // 9876543210"; otherwise "-".
                        tvMobile.setText(Const.isNotNull(profileArray.get(0).get("mobile")) ? "+91 " + profileArray.get(0).get("mobile") : "-");
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getProfileDetails();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Product List Adapter Here
     * */
    private class ProductAdp extends RecyclerView.Adapter<ProductAdp.RecyclerViewHolder> {

        /**
         * Initially the same list as prodListArray; setFilter swaps in a fresh copy, so filtering
         * never changes the full list.
         */
        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        public ProductAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            final HashMap<String, String> map = arraylist.get(position);

            // Numbers are 1-based positions in the list currently shown, so they restart after
            // filtering, e.g. the second match shows "2.".
            holder.tvNum.setText(position+1 + ".");
            holder.tvProdName.setText(Const.notNullString(map.get("p_group_name"), "-"));

            // Only the name text is clickable, not the whole row; the whole map travels as the
            // Serializable extra "groupmap".
            holder.tvProdName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SubProductActivity.class);
                    intent.putExtra("groupmap", map);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Replaces the shown rows with a copy of the filtered list and redraws every row.
         */
        public void setFilter(ArrayList<HashMap<String, String>> filteredList) {
            // Set the filtered list and notify the adapter
            arraylist = new ArrayList<>();
            arraylist.addAll(filteredList);
            notifyDataSetChanged();
        }

        /**
         * ViewHolder Class Here
         * */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvProdName, tvNum;

            public RecyclerViewHolder(View view) {
                super(view);
                tvProdName = itemView.findViewById(R.id.tvProdName);
                tvNum = itemView.findViewById(R.id.tvNum);
            }

        }
    }


    /**
     * Search Result Filter
     * */
    private ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> products, String query) {
        // Create a filtered list to store the matching items
        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();

        // Loop through the original list and check if each item contains the query, ignoring case
        if (products != null) {
            for (HashMap<String, String> map : products) {
                // Case-insensitive substring match, e.g. "ric" matches "Rice"; an empty query
                // matches every item, restoring the full list.
                if (map.get("p_group_name").toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(map);
                }
            }
        }
        // When nothing matches, the message shows the query in bold via Html.fromHtml; any match
        // hides it again.
        if (filteredList.size() == 0) {
            tvNot.setText(Html.fromHtml("<font>No results found for '</font><font><b>" + query + "</b></font><font>'</font>"));
            tvNot.setVisibility(View.VISIBLE);
        } else {
            tvNot.setVisibility(View.GONE);
        }
        return filteredList;
    }

    //Press BACK twice to exit
    @Override
    public void onBackPressed() {
        // Exits only if the previous press was under 1000 ms ago. The timestamp updates on every
        // press, so presses at 0 and 800 ms exit, while presses at 0 and 1500 ms only show the
        // toast again.
        if (backPressed + 1000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else Toast.makeText(this, "Press BACK again to exit.", Toast.LENGTH_SHORT).show();
        backPressed = System.currentTimeMillis();
    }
}
