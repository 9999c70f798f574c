/*
 * Shows the logged-in customer's service tokens in one of two modes, chosen by the "type" intent
 * extra: "history" lists completed tokens with a date filter and a feedback button on each row,
 * and any other value lists tokens in open statuses. getHistoryStatus builds a GET query from
 * stored login values and the two date fields, flattens each row of the returned Data array into a
 * map with lower-case keys, and hands the list to HistoryAdp or MyTokenAdp. Two date pickers keep
 * the from and to fields in dd-MM-yyyy form and stop at the present, and the to picker cannot go
 * earlier than the from date. HistoryAdp's rating dialog posts feedback for its row's token, and a
 * network failure in either request offers a retry that repeats the same request.
 */
package com.bw.sinsimliberty;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusActivity extends AppCompatActivity {

    RecyclerView rvList;
    Toolbar toolBar;
    /**
     * Replaced with a new list on every fetch, so each adapter keeps the list built by its own
     * fetch and never sees rows added later.
     */
    ArrayList<HashMap<String,String>> arrayHmHistoryStatus;
    EditText etFromDate,etToDate;
    LinearLayout llNoData,llFilter;
    Button btnSearch,btnClear;
    ImageView imgLogout;
    MyTokenAdp myTokenAdp;
    /**
     * Holds the most recently opened feedback dialog; sendFeedback's success path dismisses
     * whatever is stored here, so only one dialog should be open at a time.
     */
    Dialog dialog;
    HistoryAdp historyAdp;
    /**
     * The activity itself, used as the Context for pickers, dialogs, preferences and network
     * calls, including inside the inner adapters.
     */
    Context context =this;
    TextView tvNoData,tvTitle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_status_activity);

        initView();

        // The toolbar must be installed as the action bar before the up arrow is enabled;
        // onSupportNavigateUp handles that arrow.
        setSupportActionBar(toolBar);
        if (getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // An EditText that is focusable in touch mode takes the first tap as a focus change and
        // does not report a click, so the picker opens from this listener on the first tap and
        // from clickListener on later taps.
        etFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    openFromDatePickerDialog();
                }
            }
        });


        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    openToDatePickerDialog();
                }
            }
        });

        // One shared listener tells the views apart by id; the date fields are registered here as
        // well as for focus, for the reason given above.
        etToDate.setOnClickListener(clickListener);
        etFromDate.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnClear.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);


        // The filter row is made visible only in history mode. Tokens mode never sets llFilter, so
        // its visibility stays whatever the layout gives it.
        if(getIntent().getStringExtra("type").equalsIgnoreCase("history")){
            tvTitle.setText("History");
            llFilter.setVisibility(View.VISIBLE);
            getHistoryStatus(false);
        }else{
            tvTitle.setText("Tokens");
            getHistoryStatus(true);
        }

    }

    // tokens: open tokens when true, completed history otherwise
    private void getHistoryStatus(final boolean tokens) {
        // The progress indicator is shown before the request, and every callback path below
        // dismisses it first.
        Const.showProgress(context);
        arrayHmHistoryStatus = new ArrayList<>();
        Uri.Builder builder = Uri.parse(Const.BaseUrl+"TokenMasList?").buildUpon();

        // Unused filters are still sent as empty values, so each query carries the full parameter
        // set.
        builder.appendQueryParameter(Const.TokenID,"");
        builder.appendQueryParameter(Const.AssignedTo,"");
        builder.appendQueryParameter(Const.RaisedBy,"");
        // Customer code, company code and token come from stored login preferences; each falls
        // back to an empty string when missing.
        builder.appendQueryParameter(Const.CustomerCode,Pref.getStringValue(context,Const.loginPartyCode,""));
        builder.appendQueryParameter(Const.FromCreatedDate,"");
        builder.appendQueryParameter(Const.ToCreatedDate,"");
        // A filled field such as "07-12-yyyy" is sent as "07-12-yyyy 00:00", and an empty field is
        // sent as an empty value. Both bounds use midnight.
        builder.appendQueryParameter(Const.FromTokenDate,Const.isEmpty(etFromDate)?"":etFromDate.getText().toString()+" 00:00");
        builder.appendQueryParameter(Const.ToTokenDate,Const.isEmpty(etToDate)?"":etToDate.getText().toString()+" 00:00");
        builder.appendQueryParameter(Const.FromAssignDate,"");
        builder.appendQueryParameter(Const.ToAssignDate,"");
        builder.appendQueryParameter(Const.CompCode,Pref.getStringValue(context,Const.loginCompCode,""));
        // Tokens mode asks for five open statuses as one comma-separated value; history mode asks
        // only for COMPLETED.
        builder.appendQueryParameter(Const.Status,tokens ? "PENDING,HOLD,WAITING,NEW,IN PROGRESS" : "COMPLETED");
        builder.appendQueryParameter(Const.TokenNo,Pref.getStringValue(context,Const.loginToken,""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Success is the string "1" in STATUS, compared case-insensitively. Any other
                    // value, including a missing one, takes the else branch.
                    if(jsonObject.optString("STATUS").equalsIgnoreCase("1")){
                        JSONArray jsonArray = jsonObject.optJSONArray("Data");
                        // When STATUS is "1" but Data is empty, the rows are cleared, the no-data
                        // panel is shown and so is the server message.
                        if(jsonArray.length()!=0){
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsonObject1=jsonArray.optJSONObject(i);
                                // Each row object becomes a flat map of strings, so the adapters
                                // read values by key without touching JSON.
                                Iterator<String> iterator=jsonObject1.keys();
                                HashMap<String,String> hashMap= new HashMap<>();
                                while(iterator.hasNext()){
                                    String key = iterator.next();
                                    // Keys are lower-cased, so "TOKEN_ID" is stored as "token_id".
                                    // That is why the adapters use lower-case keys. Values are
                                    // trimmed.
                                    hashMap.put(key.toLowerCase(),jsonObject1.optString(key).trim());
                                }
                                arrayHmHistoryStatus.add(hashMap);
                            }
                            // A new adapter is created for each response instead of updating the
                            // old one, which matches the fresh list made on each call.
                            if (tokens){
                                myTokenAdp=new MyTokenAdp(context,arrayHmHistoryStatus);
                                rvList.setAdapter(myTokenAdp);
                                myTokenAdp.notifyDataSetChanged();
                            }else{
                                historyAdp=new HistoryAdp(context,arrayHmHistoryStatus);
                                rvList.setAdapter(historyAdp);
                                historyAdp.notifyDataSetChanged();
                            }
                            llNoData.setVisibility(View.GONE);
                        }else{
                            // Detaching the adapter removes rows left from an earlier search, so
                            // they are not shown beside the no-data panel.
                            rvList.setAdapter(null);
                            llNoData.setVisibility(View.VISIBLE);
                            Const.showErrorDialog(context,jsonObject.optString("Message"));
                        }
                    }else{
                        llNoData.setVisibility(View.VISIBLE);
                        rvList.setAdapter(null);
                        // Only this branch changes the no-data text, using a message that depends
                        // on the mode; the empty-Data branch above keeps the current text.
                        String message = (tokens) ? "Currently Token Not Available" : "Token History Not Available";
                        tvNoData.setText(message);
                        Const.showErrorDialog(context,Const.notNullString(jsonObject.optString("Message"),"Something want wrong !"));
                    }
                } catch (JSONException e) {
                    // On malformed JSON only a generic dialog appears; the list and the no-data
                    // panel keep their earlier state.
                    Const.showErrorDialog(context,"Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                // Retrying calls getHistoryStatus with the same mode, so the date fields are read
                // again at retry time, not when the request first failed.
                final Runnable listener=new Runnable() {
                    @Override
                    public void run() {
                        getHistoryStatus(tokens);
                    }
                };
                Const.showErrorApiDialog(context,listener);
            }
        });
    }

    private void initView() {
        toolBar=findViewById(R.id.toolBar);
        llFilter=findViewById(R.id.llFilter);
        btnSearch=findViewById(R.id.btnSearch);
        btnClear=findViewById(R.id.btnClear);
        etFromDate=findViewById(R.id.etFromDate);
        etToDate=findViewById(R.id.etToDate);
        imgLogout=findViewById(R.id.imgLogout);

        tvNoData=findViewById(R.id.tvNoData);
        tvTitle=findViewById(R.id.tvTitle);

        llNoData=findViewById(R.id.llNoData);
        rvList=findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        // The to field starts at today's date in dd-MM-yyyy, while the from field starts empty, so
        // the first history request sends only an upper bound.
        etToDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));

    }

    /**
     * The listener is created when the field is initialised, so it already exists when onCreate
     * registers it on the views.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.etFromDate:
                    openFromDatePickerDialog();
                    break;
                case R.id.etToDate:
                    openToDatePickerDialog();
                    break;
                case R.id.btnSearch:
                    // Search always fetches the completed list using the current contents of the
                    // two fields.
                    getHistoryStatus(false);
                    break;
                case R.id.btnClear:
                    // Clearing does not reload the list. The next search sends both date bounds
                    // empty, and the to field no longer defaults to today.
                    etFromDate.setText("");
                    etToDate.setText("");
                    break;
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
            }
        }
    };

    private void openFromDatePickerDialog() {
        int day_x,mont_x,year_x;
        // With no date in the field the picker opens on today; otherwise it opens on the date
        // already shown.
        if(Const.isEmpty(etFromDate)){
            day_x = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mont_x =  Calendar.getInstance().get(Calendar.MONTH);
            year_x = Calendar.getInstance().get(Calendar.YEAR);
        }else{
            // The text must be in dd-MM-yyyy form. "07-12-yyyy" splits into day 7 and month 12,
            // and the month is lowered to 11 because DatePicker months start at 0.
            String[] ary = etFromDate.getText().toString().trim().split("-");
            day_x = Integer.parseInt(ary[0]);
            mont_x = Integer.parseInt(ary[1])-1;
            year_x = Integer.parseInt(ary[2]);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int i, int i1, int i2) {
                // Day and month are padded to two digits. Day 7 becomes "07", and month index 11
                // becomes 12 and shows as "12". This keeps the field in the same dd-MM-yyyy form
                // the parser above expects.
                Integer integer=view.getDayOfMonth();
                String date = (integer.toString().length() == 1) ? "0" + integer : integer + "";
                integer = view.getMonth() + 1;
                String month = (integer.toString().length() == 1) ? "0" + integer : integer + "";
                etFromDate.setText(date + "-" + month + "-" + view.getYear());

                // When the to field is not empty and Const.compareDate returns false for the new
                // from-date and the current to-date, the to field is set to the new from-date, so
                // both fields hold the same day.
                if(!Const.compareDate(etFromDate.getText().toString(),etToDate.getText().toString())&&!Const.isEmpty(etToDate)){
                    etToDate.setText(date + "-" + month + "-" + view.getYear());
                }
            }
        }, year_x, mont_x, day_x);

        // The latest selectable moment is ten seconds before now, so no later day can be chosen.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime()-(1000 * 10));
        datePickerDialog.show();
    }

    private void openToDatePickerDialog() {
        int day_x,mont_x,year_x;
        // Same start-date rule as the from picker: today when the field is empty, otherwise the
        // parsed dd-MM-yyyy value with a zero-based month.
        if(Const.isEmpty(etToDate)){
            day_x = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mont_x =  Calendar.getInstance().get(Calendar.MONTH);
            year_x = Calendar.getInstance().get(Calendar.YEAR);
        }else{
            String[] ary = etToDate.getText().toString().trim().split("-");
            day_x = Integer.parseInt(ary[0]);
            mont_x = Integer.parseInt(ary[1])-1;
            year_x = Integer.parseInt(ary[2]);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int i, int i1, int i2) {
                Integer integer=view.getDayOfMonth();
                String date = (integer.toString().length() == 1) ? "0" + integer : integer + "";
                integer = view.getMonth() + 1;
                String month = (integer.toString().length() == 1) ? "0" + integer : integer + "";
                etToDate.setText(date + "-" + month + "-" + view.getYear());
            }
        }, year_x, mont_x, day_x);

        // The lower bound is the from field's text as converted by Const.timeTomss, so the to date
        // cannot be set before the from date in this picker. The upper bound is the same ten
        // seconds before now.
        datePickerDialog.getDatePicker().setMinDate(Const.timeTomss(etFromDate.getText().toString()));
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime()-(1000 * 10));
        datePickerDialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button. Returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    /**
     * Binds completed tokens. Each row shows dates, solver and charge, and its feedback button
     * opens a rating dialog that posts to AddFeedback.
     */
    private class HistoryAdp extends RecyclerView.Adapter<HistoryAdp.RecyclerViewHolder>{

        ArrayList<HashMap<String,String>> arraylist;
        Context context;

        public HistoryAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_history,parent,false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // The row map has lower-case keys from getHistoryStatus, so every lookup below uses
            // lower-case names.
            final HashMap<String,String> hashMap=arraylist.get(position);

            // The same colour is passed for both colour arguments, so the button gets a one-unit
            // border with radius 10 in the default button colour.
            holder.btnFeedback.setBackgroundDrawable(Const.setBackgoundBorder(1,10,getResources().getColor(R.color.defaultButton),getResources().getColor(R.color.defaultButton)));

            // Every '+' in token_date is shown as ", ", so a value "A+B" reads "A, B". A missing
            // value falls back to "-".
            holder.tvDate.setText(Const.notNullString(hashMap.get("token_date"),"-").replaceAll("\\+", ", "));
            holder.tvTokenNo.setText(hashMap.get("token_id"));
            // solved_date has its '+' replaced by a space instead of ", ", so the two dates on a
            // row use different separators.
            holder.tvSolveDate.setText(Const.notNullString(hashMap.get("solved_date").toLowerCase().contains("+")?hashMap.get("solved_date").replace("+", " "):hashMap.get("solved_date"), "-"));
            holder.tvProductName.setText(hashMap.get("product_name"));
            holder.tvSolveBy.setText(Const.notNullString(hashMap.get("empname"), "-"));

            // The charge is shown without trailing zeros after the rupee sign: "150.00" shows as
            // "₹ 150", "12.50" as "₹ 12.5". An empty charge shows "-".
            holder.tvCharge.setText(Const.isNotNull(hashMap.get("charge")) ? "₹ " + new BigDecimal(hashMap.get("charge")).stripTrailingZeros().toPlainString() : "-");

            holder.btnFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's map is captured, so the dialog and any retry post feedback for
                    // this row's token_id.
                    openReasonDialog(hashMap);
                }
            });
        }

        private void openReasonDialog(final HashMap<String,String> hashMap) {
            // The dialog is stored in the activity field, not a local, because sendFeedback's
            // success callback dismisses it from there.
            dialog = new Dialog(context, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
            dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0,20,Color.WHITE,Color.WHITE));
            // A reason layout is reused: its charge and signature sections are hidden and its
            // rating bar is shown, turning it into a feedback form.
            dialog.setContentView(R.layout.layout_hold_complete_reason);

            final EditText etReason = dialog.findViewById(R.id.etReason);
            TextView tvMsgTitle = dialog.findViewById(R.id.tvMsgTitle);
            TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            Button btnOk = dialog.findViewById(R.id.btnOk);
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            final RatingBar rbRating = dialog.findViewById(R.id.rbRating);

            btnOk.setText("Done");
            tvTitle.setText("FeedBack");
            tvMsgTitle.setText("Comments");
            rbRating.setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.llCharge).setVisibility(View.GONE);
            dialog.findViewById(R.id.llSignature).setVisibility(View.GONE);

            // With step 1 and five stars, the rating can only be a whole number from 0 to 5.
            rbRating.setStepSize(1);
            rbRating.setNumStars(5);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A zero rating means no star was picked, so the request is blocked until one
                    // is chosen. The comment text may be empty.
                    if(rbRating.getRating()==0){
                        Toast.makeText(context, "Please fill the Rate", Toast.LENGTH_SHORT).show();
                    }else{
                        // The float rating is sent as its first character: 4.0 prints as "4.0" and
                        // becomes "4". This works because the rating is always a single whole
                        // digit from 1 to 5.
                        String rate = (rbRating.getRating()+"").substring(0,1);
                        sendFeedback(hashMap,etReason.getText().toString(),rate);
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }

        /**
         * Posts one feedback record for the row's token. The empty FeedbackID and the company,
         * customer and token values from preferences follow the same pattern as the list query.
         */
        private void sendFeedback(final HashMap<String,String> hashMap,final String msg,final String rating) {

            Const.showProgress(context);
            Map<String,String> params = new HashMap<>();
            params.put(Const.FeedbackID,"");
            params.put(Const.CompCode,Pref.getStringValue(context,Const.loginCompCode,""));
            params.put(Const.CustomerCode,Pref.getStringValue(context,Const.loginPartyCode,""));
            params.put(Const.TokenID,hashMap.get("token_id"));
            params.put(Const.FeedbackRating,rating);
            params.put(Const.FeedBackComment,Const.notNullString(msg,""));
            params.put(Const.TokenNo,Pref.getStringValue(context,Const.loginToken,""));


            Const.callPostApi(context, Const.BaseUrl+"AddFeedback?", params, new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Const.dismissProgress();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A success needs three checks to pass: STATUS must be "1", Data must not
                        // be empty, and the first Data row's P_RETURN_ID must be "1". Any failure
                        // shows the matching server message.
                        if(jsonObject.optString("STATUS").equalsIgnoreCase("1")){
                            JSONArray jsonArray = jsonObject.optJSONArray("Data");
                            if(jsonArray.length()!=0){
                                if(jsonArray.optJSONObject(0).optString("P_RETURN_ID").equalsIgnoreCase("1")){
                                    Const.showErrorDialog(context,"Feedback Send Successfully !");
                                    // The dialog is closed only on a confirmed success, so after a
                                    // rejection the user can change the rating or comment and
                                    // press Done again.
                                    dialog.dismiss();
                                }else{
                                    Const.showErrorDialog(context,jsonArray.optJSONObject(0).optString("P_MESSAGE"));
                                }

                            }else{
                                Const.showErrorDialog(context,jsonObject.optString("Message"));
                            }
                        }else{
                            Const.showErrorDialog(context,jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        Const.showErrorDialog(context,"Something want wrong");
                    }
                }

                @Override
                public void onFailerResponse(String result) {
                    Const.dismissProgress();
                    // The retry resends the values captured at the first attempt, not what the
                    // dialog shows now.
                    final Runnable listener=new Runnable() {
                        @Override
                        public void run() {
                            sendFeedback(hashMap,msg, rating);
                        }
                    };
                    Const.showErrorApiDialog(context,listener);
                }
            });

        }

        @Override
        public int getItemCount() {
            // The size follows the list this adapter was created with, which is the list from the
            // fetch that created it.
            return arraylist.size();
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder{

            TextView tvDate,tvTime,tvTokenNo,tvSolveDate,tvProductName,tvSolveBy,tvCharge;
            Button btnFeedback;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDate=itemView.findViewById(R.id.tvDate);
                btnFeedback=itemView.findViewById(R.id.btnFeedback);
                tvTime=itemView.findViewById(R.id.tvTime);
                tvTokenNo=itemView.findViewById(R.id.tvTokenNo);
                tvSolveDate=itemView.findViewById(R.id.tvSolveDate);
                tvProductName=itemView.findViewById(R.id.tvProductName);
                tvSolveBy=itemView.findViewById(R.id.tvSolveBy);
                tvCharge=itemView.findViewById(R.id.tvCharge);
            }
        }
    }

    /**
     * Binds open tokens, one row per entry, as read-only rows. Binding sets no click handler.
     */
    private class MyTokenAdp extends RecyclerView.Adapter<MyTokenAdp.RecyclerViewHolder>{

        ArrayList<HashMap<String,String>> arraylist;
        Context context;

        public MyTokenAdp(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.arraylist = arraylist;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_token,parent,false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            final HashMap<String,String> hashMap=arraylist.get(position);
            // token_date holds date and time joined by '+'. The first part goes to tvDate and the
            // second, when there is one, to tvTime.
            String[] strings = hashMap.get("token_date").split("\\+");
            // A missing empname shows "-". Product, status and token id are set exactly as stored.
            holder.tvAssignBy.setText(Const.notNullString(hashMap.get("empname"),"-"));
            holder.tvProductName.setText(hashMap.get("product_name"));
            holder.tvStatus.setText(hashMap.get("status"));
            holder.tvTokenNo.setText(hashMap.get("token_id"));
            // When token_date has no '+', the whole value goes to tvDate, and tvTime is given an
            // empty string with "-" as its fallback.
            holder.tvDate.setText(Const.notNullString(strings[0],"-"));
            holder.tvTime.setText(Const.notNullString(strings.length > 1 ? strings[1] : "","-"));
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }

        /**
         * Holds the row views of layout_user_token, looked up once per holder and reused on every
         * bind.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder{

            TextView tvDate,tvTime,tvProductName,tvTokenNo,tvStatus,tvAssignBy;
            LinearLayout llClick;

            public RecyclerViewHolder(@NonNull View itemView) {
                super(itemView);
                llClick=itemView.findViewById(R.id.llClick);
                tvDate=itemView.findViewById(R.id.tvDate);
                tvTime=itemView.findViewById(R.id.tvTime);
                tvProductName=itemView.findViewById(R.id.tvProductName);
                tvTokenNo=itemView.findViewById(R.id.tvTokenNo);
                tvStatus=itemView.findViewById(R.id.tvStatus);
                tvAssignBy=itemView.findViewById(R.id.tvAssignBy);
            }
        }
    }
}
