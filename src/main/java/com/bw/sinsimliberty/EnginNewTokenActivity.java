/*
 * Shows the NEW-status service tokens of the logged-in company as a searchable, pull-to-refresh
 * list and lets an employee take one. onResume and the refresh gesture both call getNewToken,
 * which replaces newTokenArray with the rows parsed from the TokenMasList response and hands that
 * same list to a fresh NewTokenAdp. Typing in the search box runs filter over newTokenArray and
 * pushes the matches into the adapter through setFilter. Taking a token goes through a
 * confirmation dialog to takeAsign, which posts the assignment and on success drops the row from
 * both lists via removeItem. An Unauthorised reply on either call clears the stored login id and
 * returns to LoginActivity.
 */
package com.bw.sinsimliberty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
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
 * Builds on BaseBNVActivity, whose frameLayout receives this screen's layout and whose
 * imgEnginNewToken and tvEnginNewToken are tinted with the accent colour in onCreate.
 */
public class EnginNewTokenActivity extends BaseBNVActivity {

    RecyclerView rvList;
    /**
     * Full list from the last fetch. filter always reads from it, and removeItem keeps it in step
     * with the adapter. getNewToken replaces it with a new list rather than clearing it.
     */
    ArrayList<HashMap<String, String>> newTokenArray = new ArrayList<>();
    Context context = this;
    LinearLayout llNoData;
    ImageView imgLogout;
    TextView tvNoData;
    SwipeRefreshLayout srlView;
    SearchView svSearch;
    TextView tvNot;
    /**
     * Null until the first fetch that returns rows, which is why the search listener checks it
     * before calling setFilter.
     */
    NewTokenAdp adp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the base class's frameLayout, so the base layout stays around this
        // content. initView has to run after this line, because the views it looks up only exist
        // once the layout is inflated.
        getLayoutInflater().inflate(R.layout.engin_new_token_activity, frameLayout);
        imgEnginNewToken.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        tvEnginNewToken.setTextColor(getResources().getColor(R.color.colorAccent));
        initView();
        // Returning false lets the RecyclerView still handle the touch for scrolling. The listener
        // only drops search focus and hides the keyboard.
        rvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                svSearch.clearFocus();
                Const.hideSoftKeyboard(EnginNewTokenActivity.this);
                return false;
            }
        });
        srlView.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorPrimary, R.color.colorAccent);
        // A pull-to-refresh runs the same fetch as onResume.
        srlView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNewToken();
            }
        });
        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering is skipped while the empty-state view is shown, since there are no
                // rows to search then.
                if (llNoData.getVisibility() != View.VISIBLE) {
                    final ArrayList<HashMap<String, String>> filteredModelList = filter(newTokenArray, s);
                    if (adp != null) {
                        adp.setFilter(filteredModelList);
                    }
                    // Pull-to-refresh is allowed only while the query is empty. A refresh builds a
                    // new adapter on the full list, which would drop the filtered view under an
                    // active query.
                    if (s.equalsIgnoreCase("")) {
                        srlView.setEnabled(true);
                    } else {
                        srlView.setEnabled(false);
                    }
                }
                return false;
            }
        });

        imgLogout.setOnClickListener(clickListener);

    }

    /**
     * Keeps each row whose partyname or party_mobile contains the query, ignoring case. The keys
     * are lower case because getNewToken lowercases them. For example, the query "98" keeps a row
     * with party_mobile "9876543210". An empty query keeps every row, since any string contains
     * "". As a side effect, the method also shows or hides the no-results text.
     */
    private ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> listSearch, String name) {
        final String lowerCaseQuery = name.toLowerCase();
        final ArrayList<HashMap<String, String>> filteredModelList = new ArrayList<>();
        for (HashMap<String, String> model : listSearch) {
            final String text = model.get("partyname").toLowerCase();
            final String text2 = model.get("party_mobile").toLowerCase();
            if (text.contains(lowerCaseQuery) || text2.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        if (filteredModelList.size() == 0) {
            // The no-results message quotes the query in bold between the surrounding text.
            tvNot.setText(Html.fromHtml("<font>No results found for '</font>" + "<font><b>" + name + "</b></font>" + "<font>'</font>"));
            tvNot.setVisibility(View.VISIBLE);
        } else {
            tvNot.setVisibility(View.GONE);
        }
        return filteredModelList;
    }

    /**
     * The vertical LinearLayoutManager is set here, before any adapter is attached in getNewToken,
     * so the RecyclerView can lay out rows once data arrives.
     */
    private void initView() {
        imgLogout = findViewById(R.id.imgLogout);
        llNoData = findViewById(R.id.llNoData);
        tvNoData = findViewById(R.id.tvNoData);
        srlView = findViewById(R.id.srlView);
        svSearch = findViewById(R.id.svSearch);
        tvNot = findViewById(R.id.tvNot);
        rvList = findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Only the logout image is registered with this handler, and it defers to Const.LogoutDialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgLogout) {
                Const.LogoutDialog(context);
            }
        }
    };

    /**
     * Requests every NEW token for the stored company code and leaves the other filters empty. The
     * stored login token is sent as TokenNo. The spinner started here is stopped first in both
     * callbacks.
     */
    private void getNewToken() {
        srlView.setRefreshing(true);
        // A new list rather than clear(): the current adapter keeps referring to the old list, so
        // its rows stay on screen until a new adapter replaces it.
        newTokenArray = new ArrayList<>();
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "TokenMasList?").buildUpon();
        builder.appendQueryParameter(Const.TokenID, "");
        builder.appendQueryParameter(Const.AssignedTo, "");
        builder.appendQueryParameter(Const.RaisedBy, "");
        builder.appendQueryParameter(Const.CustomerCode, "");
        builder.appendQueryParameter(Const.FromCreatedDate, "");
        builder.appendQueryParameter(Const.ToCreatedDate, "");
        builder.appendQueryParameter(Const.FromTokenDate, "");
        builder.appendQueryParameter(Const.ToTokenDate, "");
        builder.appendQueryParameter(Const.FromAssignDate, "");
        builder.appendQueryParameter(Const.ToAssignDate, "");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        builder.appendQueryParameter(Const.Status, "NEW");
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                srlView.setRefreshing(false);
                try {
                    JSONObject mJsonObj = new JSONObject(result);
                    // STATUS "1" marks a successful reply; only then is Data read.
                    if (mJsonObj.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray mArray = mJsonObj.optJSONArray("Data");
                        if (mArray.length() != 0) {
                            for (int i = 0; i < mArray.length(); i++) {
                                JSONObject mObj = mArray.optJSONObject(i);
                                Iterator<String> keys = mObj.keys();
                                // Keys are lowercased and values trimmed, so a field such as
                                // PartyName arrives as partyname. filter and onBindViewHolder look
                                // rows up by these lower-case keys.
                                HashMap<String, String> hm = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    hm.put(key.toLowerCase(), mObj.optString(key).trim());
                                }
                                newTokenArray.add(hm);
                            }
                            // A new adapter is built on every successful fetch, which also
                            // discards any filtered list the previous adapter held.
                            adp = new NewTokenAdp(context, newTokenArray);
                            rvList.setAdapter(adp);
                            adp.notifyDataSetChanged();
                            llNoData.setVisibility(View.GONE);
                        } else {
                            llNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("There are not any new token available !");
                            rvList.setAdapter(null);
                        }

                    } else if (mJsonObj.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // Any other reply clears the list like the empty case, then shows the
                        // server's Message, with a default text through Const.notNullString.
                        llNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("There are not any new token available !");
                        rvList.setAdapter(null);
                        Const.showErrorDialog(context, Const.notNullString(mJsonObj.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                srlView.setRefreshing(false);
                // Handed to Const.showErrorApiDialog so the dialog can run the same request again.
                Runnable r = new Runnable() {
                    public void run() {
                        getNewToken();
                    }
                };
                Const.showErrorApiDialog(context, r);
            }
        });
    }

    /**
     * Binds token rows to layout_task. Its list is newTokenArray itself right after a fetch, and a
     * private copy after setFilter.
     */
    private class NewTokenAdp extends RecyclerView.Adapter<NewTokenAdp.RecyclerViewHolder> {
        ArrayList<HashMap<String, String>> arraylist;
        Context context;

        private NewTokenAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            // Inflate our layout from the layout XML, and return a
            // ViewHolder.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_task, viewGroup, false);
            RecyclerViewHolder vh = new RecyclerViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder mRecyclerViewHolder, final int position) {
            final HashMap<String, String> map = arraylist.get(position);
            // Only the text "true", in any case, shows the emergency icon. A token_type of "C"
            // reads as Complain, and any other value reads as Service.
            if (map.get("emergency").equalsIgnoreCase("true")) {
                mRecyclerViewHolder.imgEmergency.setVisibility(View.VISIBLE);
            } else {
                mRecyclerViewHolder.imgEmergency.setVisibility(View.GONE);
            }
            if (map.get("token_type").equalsIgnoreCase("C")) {
                mRecyclerViewHolder.tvTokenType.setText("Complain");
            } else {
                mRecyclerViewHolder.tvTokenType.setText("Service");
            }
            // The shared row layout is set up for this screen: charge and the take button are
            // shown, the assignee and customer-name rows are hidden, and the name appears in the
            // title line.
            mRecyclerViewHolder.llCharge.setVisibility(View.VISIBLE);
            mRecyclerViewHolder.btnTakeAssign.setVisibility(View.VISIBLE);
            mRecyclerViewHolder.llAssignTo.setVisibility(View.GONE);
            mRecyclerViewHolder.tvNameTitle.setVisibility(View.VISIBLE);
            mRecyclerViewHolder.llCustomerName.setVisibility(View.GONE);
            // Gives the take button a colorPrimary fill with only the bottom corners rounded
            // (radius 10). It has no border, because the stroke width is 0.
            mRecyclerViewHolder.btnTakeAssign.setBackgroundDrawable(setBackgoundBorder(0, 10,
                    getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
            mRecyclerViewHolder.tvName.setText(Const.notNullString(map.get("partyname"), "-"));
            mRecyclerViewHolder.tvNameTitle.setText(Const.notNullString(map.get("partyname"), "-"));
            // When Const.isNotNull accepts the mobile number, it is shown with a +91 prefix;
            // otherwise a dash is shown.
            mRecyclerViewHolder.tvMobile.setText(Const.isNotNull(map.get("party_mobile")) ? "+91 " + map.get("party_mobile") : "-");
            // Each + in token_date becomes ", ". The + is escaped because replaceAll takes a
            // regex. For example, "A+B" shows as "A, B".
            mRecyclerViewHolder.tvDate.setText(Const.notNullString(map.get("token_date"), "-").replaceAll("\\+", ", "));
            mRecyclerViewHolder.tvTokenNo.setText(Const.notNullString(map.get("token_id"), "-"));
            // Examples: "150.00" shows as 150 and "12.50" as 12.5. toPlainString matters for
            // "1500.00": stripTrailingZeros turns it into 1.5E+3, which then prints as 1500. The
            // rupee sign is added in front.
            mRecyclerViewHolder.tvCharge.setText(Const.isNotNull(map.get("charge")) ? "\u20b9 " + new BigDecimal(map.get("charge")).stripTrailingZeros().toPlainString() : "-");
            mRecyclerViewHolder.btnTakeAssign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation before the POST. Yes passes the row's token_id and the
                    // position captured at bind time to takeAsign.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog);
                    builder.setTitle(R.string.appname);
                    builder.setMessage("Are you sure you want to Take this Token ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            takeAsign(map.get("token_id"), position);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.getWindow().setWindowAnimations(R.style.DialogAnimation);
                    alert.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, -1, -1));
                    alert.show();
                    // The message view and buttons are styled only after show(), because the
                    // dialog creates them then.
                    TextView tvMessage = (TextView) alert.findViewById(android.R.id.message);
                    tvMessage.setTypeface(ResourcesCompat.getFont(context, R.font.averageaans));
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            });
            mRecyclerViewHolder.llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, TaskDetailActivity.class);
                    // The whole row map travels to TaskDetailActivity as the hm extra. HashMap is
                    // Serializable, so putExtra accepts it.
                    i.putExtra("hm", map);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate, tvTokenNo, tvName, tvMobile, tvCharge, tvTokenType, tvNameTitle;
            LinearLayout llClick, llCustomerName, llAssignTo, llCharge;
            Button btnTakeAssign;
            ImageView imgEmergency;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvTokenNo = (TextView) itemView.findViewById(R.id.tvTokenNo);
                tvTokenType = (TextView) itemView.findViewById(R.id.tvTokenType);
                llCustomerName = (LinearLayout) itemView.findViewById(R.id.llCustomerName);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvNameTitle = (TextView) itemView.findViewById(R.id.tvNameTitle);
                imgEmergency = (ImageView) itemView.findViewById(R.id.imgEmergency);
                tvMobile = (TextView) itemView.findViewById(R.id.tvMobile);
                tvCharge = (TextView) itemView.findViewById(R.id.tvCharge);
                llClick = (LinearLayout) itemView.findViewById(R.id.llClick);
                llAssignTo = (LinearLayout) itemView.findViewById(R.id.llAssignTo);
                llCharge = (LinearLayout) itemView.findViewById(R.id.llCharge);
                btnTakeAssign = (Button) itemView.findViewById(R.id.btnTakeAssign);
            }
        }

        /**
         * The radii array holds x/y pairs for the top-left, top-right, bottom-right and
         * bottom-left corners, so only the bottom two get the corner radius.
         */
        private GradientDrawable setBackgoundBorder(int strock_width, int corner, int backColor, int borderColor) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(backColor);
            shape.setStroke(strock_width, borderColor);
            shape.setCornerRadii(new float[]{0, 0, 0, 0, corner, corner, corner, corner});
            return shape;
        }

        /**
         * Copies the given matches into a new list, so later removals here do not touch the list
         * that filter returned. Every row is then redrawn.
         */
        public void setFilter(ArrayList<HashMap<String, String>> HLTypesArray) {
            arraylist = new ArrayList<HashMap<String, String>>();
            arraylist.addAll(HLTypesArray);
            notifyDataSetChanged();
        }

        /**
         * Posts an update (TransType U) that assigns the token to the logged-in employee's code
         * and sets the status to WAITING. The assigned date is stamped as day-month-year
         * hours:minutes in the device locale, and every other field is sent empty. The progress
         * dialog opened here is closed first in both callbacks.
         */
        private void takeAsign(final String tokenid, final int pos) {
            Const.showProgress(context);
            Map<String, String> param = new HashMap<>();
            param.put(Const.TransType, "U");
            param.put(Const.TokenID, Const.notNullString(tokenid, ""));
            param.put(Const.TokenDate, "");
            param.put(Const.CreatedDate, "");
            param.put(Const.RaisedBy, "");
            param.put(Const.ProductCode, "");
            param.put(Const.ServiceCount, "");
            param.put(Const.SerialNo, "");
            param.put(Const.Warranty, "");
            param.put(Const.TokenType, "");
            param.put(Const.Reason, "");
            param.put(Const.AssignedTo, Pref.getStringValue(context, Const.loginEmpCode, ""));//Employee
            param.put(Const.AssignedDate, new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + " " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            param.put(Const.SolvedDate, "");
            param.put(Const.Status, "WAITING");
            param.put(Const.Charge, "");
            param.put(Const.CustomerCode, "");
            param.put(Const.CustomerComment, "");
            param.put(Const.EncodedImage, "");
            param.put(Const.ProductImage, "");
            param.put(Const.MobileNo, "");
            param.put(Const.Emergency, "");
            param.put(Const.Kilometers, "");
            param.put(Const.Location, "");
            param.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));
            Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", param, new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Const.dismissProgress();
                    try {
                        JSONObject mJsonObj = new JSONObject(result);
                        if (mJsonObj.optString("STATUS").equalsIgnoreCase("1")) {
                            JSONArray mArray = mJsonObj.optJSONArray("Data");
                            if (mArray.length() != 0) {
                                // Success needs both STATUS 1 and a P_RETURN_ID of 1 in the first
                                // Data row. Otherwise the row's P_MESSAGE is shown.
                                if (mArray.optJSONObject(0).optString("P_RETURN_ID").equalsIgnoreCase("1")) {
                                    Const.showErrorDialog(context, "Token Assign Successfully !");
                                    if (removeItem(pos)) {
                                        // notifyItemRangeChanged rebinds the rows from pos onward,
                                        // so their listeners capture their new positions. Without
                                        // it, a later tap could pass a stale position. For
                                        // example, removing row 1 of 3 moves the old row 2 to
                                        // position 1.
                                        notifyItemRemoved(pos);
                                        notifyItemRangeChanged(pos, getItemCount());
                                    }
                                } else {
                                    Const.showErrorDialog(context, mArray.optJSONObject(0).optString("P_MESSAGE"));
                                }
                            } else {
                                Const.showErrorDialog(context, mJsonObj.optString("Message"));
                            }
                        } else if (mJsonObj.optString("Message").equalsIgnoreCase("Unauthorised")) {
                            Pref.removeValue(context, Const.loginId);
                            startActivity(new Intent(context, LoginActivity.class));
                            finishAffinity();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Const.showErrorDialog(context, mJsonObj.optString("Message"));
                        }

                    } catch (JSONException e) {
                        Const.showErrorDialog(context, "Something want wrong");
                    }
                }

                @Override
                public void onFailerResponse(String error) {
                    Const.dismissProgress();
                    // The retry reposts with the same token id and position.
                    Runnable r = new Runnable() {
                        public void run() {
                            takeAsign(tokenid, pos);
                        }
                    };
                    Const.showErrorApiDialog(context, r);
                }
            });
        }

        private boolean removeItem(int pos) {
            // Accepts only a pos below the list size. With 3 rows, pos 2 passes, while pos 3
            // returns false and no notify is sent.
            if (arraylist.size() >= pos + 1) {
                // The token also leaves the activity's list, which filter() reads. Before any
                // setFilter call both are the same object, and the second remove finds nothing.
                newTokenArray.remove(arraylist.remove(pos));
                if (newTokenArray.size() == 0) {
                    // When the last token goes, the empty state is shown and the adapter is
                    // detached. A filtered copy that empties keeps the search usable.
                    llNoData.setVisibility(View.VISIBLE);
                    rvList.setAdapter(null);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen returns to
        // the front, for example after TaskDetailActivity, as well as on first start.
        getNewToken();
    }
}
