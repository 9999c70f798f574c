/*
 * Shows the signed-in user's tokens that are in WAITING or HOLD status, as a searchable and
 * pull-to-refresh list. onResume calls getComplain on every return to the screen, and getComplain
 * rebuilds compListArray and a new ComplainAdp from the server reply. The search box narrows that
 * list through filter and setFilter without touching compListArray. Tapping a row saves the scroll
 * position in ti and tt before opening TaskDetailActivity, and the next reload scrolls back to it
 * unless a swipe refresh has cleared both values.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnginTaskListActivity extends BaseBNVActivity {

    SwipeRefreshLayout srlView;
    RecyclerView rvList;
    SearchView svSearch;
    LinearLayout llNoData;
    /**
     * Full list from the last successful reply; searches always filter this list, never the
     * adapter's copy.
     */
    ArrayList<HashMap<String, String>> compListArray = new ArrayList<>();
    ComplainAdp adp;
    Context context = this;
    TextView tvNoData, tvNot;
    ImageView imgLogout;
    // Saved list scroll offset and first visible position, restored after reloading
    int tt = -1;
    int ti = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into frameLayout inherited from BaseBNVActivity rather than through
        // setContentView, so the base activity's surrounding layout stays in place.
        getLayoutInflater().inflate(R.layout.engin_task_list_activity, frameLayout);
        // Tints this screen's own icon and label with the accent colour.
        imgEnginMyToken.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        tvEnginMyToken.setTextColor(getResources().getColor(R.color.colorAccent));
        initView();
        // Touching the list drops search focus and hides the keyboard, and returning false lets
        // the list still scroll and handle taps.
        rvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                svSearch.clearFocus();
                Const.hideSoftKeyboard(EnginTaskListActivity.this);
                return false;
            }
        });
        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting both to -1 makes a manual refresh skip the scroll restore in
                // getComplain and start at the top.
                ti = -1;
                tt = -1;
                getComplain();
            }
        });

        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s_) {
                // Filtering is skipped while the no-data panel is showing, because then no list is
                // on screen.
                if (llNoData.getVisibility() != View.VISIBLE) {
                    ArrayList<HashMap<String, String>> filteredModelList_ = filter(compListArray, s_);
                    if (adp != null) {
                        adp.setFilter(filteredModelList_);
                    }
                    // Pull-to-refresh is turned off while a query is typed and turned back on when
                    // the box is cleared, so a swipe cannot reload under an active search.
                    if (s_.equalsIgnoreCase("")) {
                        srlView.setEnabled(true);
                    } else {
                        srlView.setEnabled(false);
                    }
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        imgLogout.setOnClickListener(clickListener);

    }

    private void initView() {
        svSearch = findViewById(R.id.svSearch);
        rvList = findViewById(R.id.rvList);
        srlView = findViewById(R.id.srlView);
        tvNoData = findViewById(R.id.tvNoData);
        llNoData = findViewById(R.id.llNoData);
        tvNot = findViewById(R.id.tvNot);

        imgLogout = findViewById(R.id.imgLogout);

        rvList.setLayoutManager(new LinearLayoutManager(context));

    }

    /**
     * Binds one token map per row; its list is replaced wholesale by setFilter.
     */
    private class ComplainAdp extends RecyclerView.Adapter<ComplainAdp.RecyclerViewHolder> {
        Context context;
        ArrayList<HashMap<String, String>> arraylist;

        public ComplainAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_task, parent, false);
            return new RecyclerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            HashMap<String, String> hm = arraylist.get(position);
            // Each lookup here uses the lowercased keys that getComplain writes into every map.
            if (hm.get("emergency").equalsIgnoreCase("true")) {
                holder.imgEmergency.setVisibility(View.VISIBLE);
            } else {
                holder.imgEmergency.setVisibility(View.GONE);
            }

            // Only the code "C" counts as a complaint; any other value, including an empty one,
            // shows as Service.
            if (hm.get("token_type").equalsIgnoreCase("C")) {
                holder.tvTokenType.setText("Complain");
            } else {
                holder.tvTokenType.setText("Service");
            }

            // The same row layout serves other lists, so this screen sets which sections are
            // visible: the charge and party name are shown, and the assignee and customer sections
            // are hidden.
            holder.llCharge.setVisibility(View.VISIBLE);
            holder.llAssignTo.setVisibility(View.GONE);
            holder.llCustomerName.setVisibility(View.GONE);
            holder.tvNameTitle.setVisibility(View.VISIBLE);
            holder.tvNameTitle.setText(Const.notNullString(hm.get("partyname"), "-"));
            holder.tvName.setText(Const.notNullString(hm.get("partyname"), "-"));
            holder.tvMobile.setText(Const.isNotNull(hm.get("party_mobile")) ? "+91 " + hm.get("party_mobile") : "-");
            // Each plus sign in the date text becomes a comma and a space, so "A+B" shows as "A,
            // B".
            holder.tvDate.setText(Const.notNullString(hm.get("token_date"), "-").replaceAll("\\+", ", "));
            holder.tvTokenNo.setText(Const.notNullString(hm.get("token_id"), "-"));
            // BigDecimal drops trailing zeros and avoids exponent notation, so "150.00" shows as
            // "₹ 150" and "1.50" as "₹ 1.5".
            holder.tvCharge.setText(Const.isNotNull(hm.get("charge")) ? "₹ " + new BigDecimal(hm.get("charge")).stripTrailingZeros().toPlainString() : "-");

            holder.llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first visible position and its top edge, measured from inside the
                    // padding, are stored so that the onResume reload can call
                    // scrollToPositionWithOffset with them.
                    ti = ((LinearLayoutManager) rvList.getLayoutManager()).findFirstVisibleItemPosition();
                    View startView = rvList.getChildAt(0);
                    tt = (startView == null ? 0 : (startView.getTop() - rvList.getPaddingTop()));
                    Intent intent = new Intent(context, TaskDetailActivity.class);
                    intent.putExtra("title", hm.get("status"));
                    // The whole row map is passed, and the detail screen receives it as a
                    // Serializable extra.
                    intent.putExtra("hm", hm);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llClick;
            ImageView imgEmergency;
            TextView tvTokenType, tvTokenNo, tvDate, tvName, tvMobile, tvCharge, tvNameTitle;
            LinearLayout llAssignTo, llCharge, llCustomerName;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                llClick = itemView.findViewById(R.id.llClick);
                imgEmergency = itemView.findViewById(R.id.imgEmergency);
                tvTokenType = itemView.findViewById(R.id.tvTokenType);
                tvTokenNo = itemView.findViewById(R.id.tvTokenNo);
                tvDate = itemView.findViewById(R.id.tvDate);
                llCharge = itemView.findViewById(R.id.llCharge);
                llCustomerName = itemView.findViewById(R.id.llCustomerName);
                tvNameTitle = itemView.findViewById(R.id.tvNameTitle);
                llAssignTo = itemView.findViewById(R.id.llAssignTo);
                tvName = itemView.findViewById(R.id.tvName);
                tvMobile = itemView.findViewById(R.id.tvMobile);
                tvCharge = itemView.findViewById(R.id.tvCharge);
            }
        }

        /**
         * Copies the given rows into a new list, so later changes to the adapter's list never
         * reach compListArray.
         */
        public void setFilter(ArrayList<HashMap<String, String>> listitem) {
            arraylist = new ArrayList<>();
            arraylist.addAll(listitem);
            notifyDataSetChanged();
        }

    }

    /**
     * Called from onResume, from swipe refresh and from the retry dialog, and each call starts a
     * fresh request.
     */
    private void getComplain() {
        srlView.setRefreshing(true);
        Uri.Builder uri = Uri.parse(Const.BaseUrl + "TokenMasList?").buildUpon();
        // Blank parameters leave those filters open; the list is narrowed to the login employee as
        // assignee, the login company and the two statuses.
        uri.appendQueryParameter(Const.TokenID, "");
        uri.appendQueryParameter(Const.AssignedTo, Pref.getStringValue(context, Const.loginEmpCode, ""));
        uri.appendQueryParameter(Const.RaisedBy, "");
        uri.appendQueryParameter(Const.CustomerCode, "");
        uri.appendQueryParameter(Const.FromCreatedDate, "");
        uri.appendQueryParameter(Const.ToCreatedDate, "");
        uri.appendQueryParameter(Const.FromTokenDate, "");
        uri.appendQueryParameter(Const.ToTokenDate, "");
        uri.appendQueryParameter(Const.FromAssignDate, "");
        uri.appendQueryParameter(Const.ToAssignDate, "");
        uri.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        uri.appendQueryParameter(Const.Status, "WAITING,HOLD");
        uri.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        Const.callGetApi(context, uri.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String response) {
                srlView.setRefreshing(false);
                // The list is replaced only once an answer arrives, so a failed reload leaves
                // the rows on screen searchable.
                compListArray = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only STATUS "1" counts as success; any other value falls to the Unauthorised
                    // check or to the error branch.
                    if (jsonObject.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                Iterator<String> sub_keys_ = jsonObject1.keys();
                                HashMap<String, String> hm = new HashMap<>();
                                while (sub_keys_.hasNext()) {
                                    String item = sub_keys_.next();
                                    // Keys are lowercased and values trimmed, so lookups such as
                                    // "partyname" match however the server cases its field names.
                                    hm.put(item.toLowerCase(), jsonObject1.optString(item).trim());
                                }
                                compListArray.add(hm);
                            }
                            // A new adapter is built for every reload, replacing any one left from
                            // the last search.
                            adp = new ComplainAdp(context, compListArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            // A search still in the box goes on filtering the reloaded list.
                            if (svSearch.getQuery().length() != 0) adp.setFilter(filter(compListArray, svSearch.getQuery().toString()));
                            llNoData.setVisibility(View.GONE);
                            // ti stays -1 until a row is tapped or after a swipe refresh, and in
                            // that case the list keeps its default position.
                            if (ti != -1) {
                                ((LinearLayoutManager) rvList.getLayoutManager()).scrollToPositionWithOffset(ti, tt);
                            }
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            rvList.setAdapter(null);
                        }
                    } else if (jsonObject.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        // Removing loginId and calling finishAffinity drops the session and every
                        // activity in the task before the login screen shows.
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        llNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("There are not any token available !");
                        rvList.setAdapter(null);
                        // The server's Message is shown when present, otherwise the fallback text.
                        Const.showErrorDialog(context, Const.notNullString(jsonObject.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                srlView.setRefreshing(false);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getComplain();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Case-insensitive substring match on party name or mobile number; an empty query matches
     * every row because contains("") is true.
     */
    private ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> models, String query) {
        final ArrayList<HashMap<String, String>> filteredModelList = new ArrayList<>();
        for (HashMap<String, String> model : models) {
            if (model.get("partyname").toLowerCase().contains(query.toLowerCase()) || model.get("party_mobile").toLowerCase().contains(query.toLowerCase())) {
                filteredModelList.add(model);
            }
        }
        if (filteredModelList.size() == 0) {
            // The query is HTML-encoded so that typed markup shows as literal text inside the bold
            // part of the message.
            tvNot.setText(Html.fromHtml("<font>No results found for '</font><font><b>" + TextUtils.htmlEncode(query) + "</b></font><font>'</font>"));
            tvNot.setVisibility(View.VISIBLE);
        } else {
            tvNot.setVisibility(View.GONE);
        }
        return filteredModelList;
    }

    /**
     * Shared click handler; only the logout icon is wired to it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.imgLogout) {
                Const.LogoutDialog(context);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The first load also comes through here, since onResume follows onCreate, and each return
        // from TaskDetailActivity reloads the list so changed tokens drop out.
        getComplain();
    }

}
