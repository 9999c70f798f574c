/*
 * Lets an employee book a service token for a customer or edit an existing one, filling the form
 * from pick-lists loaded from the server and submitting it to the TokenMasInUpDe endpoint after
 * validation and a confirmation prompt. On start, getEmployee, getAllUser and getProductList run
 * as a chain, each starting the next from its success callback, while getProductGrp runs
 * alongside. Every loader keeps a list of display names in the same order as a list of row maps,
 * and a pick maps the chosen name back to its row with indexOf. Edit mode is driven by the "edit"
 * intent extra plus an "hm" row map; bookComplain, alertDialog and clearForm all read that extra,
 * and clearForm removes it so the next submission becomes an insert. Network failures close the
 * progress dialog and offer a retry that reruns the same request.
 */
package com.bw.sinsimliberty;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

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

public class EmpAddTokenActivity extends AppCompatActivity {

    /**
     * Form fields; etName, etEmployee, etProducts, etService and etDate open a picker when they
     * are clicked or gain focus.
     */
    EditText etName, etMobile, etAddress, etSrlNumber,etProducts, etService,
            etEmployee, etDate, etCmplnMessage, etCharges;
    Button btnComplain;
    Context context = this;
    Toolbar toolBar;
    Spinner spTime;
    /**
     * Adapter that the search box in openSelection filters. It is replaced each time openSelection
     * shows a non-empty list, and onCreate gives it an empty starting list so it is never null
     * when searching.
     */
    ArrayAdapter<String> adapter;
    /**
     * Adapter currently attached to spTime, rebuilt by resetSpinnerTime; edit mode uses it to find
     * the position of the saved time.
     */
    ArrayAdapter<String> timeAdp;
    TextView tvComplain, tvService,tvAddParty,tvAddProd, tvTitle;
    /**
     * Display names shown in the pick-lists. Each is index-aligned with the row-map list of the
     * same suffix, so position i in arrayUser names the row at position i in arrayhmUser.
     */
    ArrayList<String> arrayProducts, arrayService,arrayUser, arrayEmployee;
    /**
     * Row maps from the server, with keys lowercased and values trimmed. Codes such as party_code,
     * emp_code and product_code are read from here once a name is chosen.
     */
    ArrayList<HashMap<String, String>> arrayhmProducts,arrayhmService,arrayhmUser, arrayhmEmployee;
    /**
     * product_code of the last product picked in the Select Product dialog; bookComplain sends it
     * as ProductCode and clearForm resets it to empty.
     */
    String productCode= "";
    /**
     * Row of the token being edited, read from the "hm" extra. It is only set in edit mode, where
     * bookComplain takes token_id from it.
     */
    HashMap<String, String> hm;
    CheckBox cbEmergency;
    ImageView imgLogout;
    LinearLayout llTab,llCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emp_add_token_activity);

        // Views must be bound before the toolbar and the listeners below use them.
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvAddParty.setBackgroundDrawable(Const.setBackgoundBorder(1, 10, getResources().getColor(R.color.gray), getResources().getColor(R.color.colorAccent)));
        tvAddProd.setBackgroundDrawable(Const.setBackgoundBorder(1, 10, getResources().getColor(R.color.gray), getResources().getColor(R.color.colorAccent)));
        llTab.setBackgroundDrawable(Const.setBackgoundBorder(2, 40, 0, getResources().getColor(R.color.colorPrimary)));
        // One shared listener handles every tap and dispatches on view id; see clickListener.
        etDate.setOnClickListener(clickListener);
        tvComplain.setOnClickListener(clickListener);
        tvService.setOnClickListener(clickListener);
        btnComplain.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);
        etProducts.setOnClickListener(clickListener);
        etService.setOnClickListener(clickListener);
        etEmployee.setOnClickListener(clickListener);
        etName.setOnClickListener(clickListener);
        tvAddParty.setOnClickListener(clickListener);
        tvAddProd.setOnClickListener(clickListener);

        // Focusing any of these picker fields fires the same click as a tap, so the picker opens
        // either way.
        etDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etDate.performClick();
                }
            }
        });
        etProducts.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etProducts.performClick();
                }
            }
        });
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etName.performClick();
                }
            }
        });
        etService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etService.performClick();
                }
            }
        });
        etEmployee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etEmployee.performClick();
                }
            }
        });
        // A charge that starts with 0 is wiped, so the field cannot hold a leading zero: typing
        // "0" empties it, while "50" stays.
        etCharges.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().startsWith("0")) {
                    etCharges.setText("");
                }
            }
        });

        // Edit mode: the caller passes "edit" together with an "hm" map holding the token's
        // fields.
        if (getIntent().hasExtra("edit")) {
            hm = (HashMap<String, String>) getIntent().getSerializableExtra("hm");

            // token_type "C" selects the complaint tab and any other value selects the service
            // tab. Both tab clicks clear etCharges, so this has to run before the charge is filled
            // in below.
            if (hm.get("token_type").equalsIgnoreCase("C")) {
                tvComplain.performClick();
            } else {
                tvService.performClick();
            }

            // Emergency is ticked unless Const.isNotNull rejects the value or the value equals
            // "False" ignoring case.
            cbEmergency.setChecked(Const.isNotNull( hm.get("emergency")) && !hm.get("emergency").equalsIgnoreCase("False"));

            // The customer cannot be changed while editing, so the customer picker and the
            // add-party link are disabled; clearForm enables them again.
            etName.setEnabled(false);
            tvAddParty.setEnabled(false);
            tvTitle.setText("Edit Token");
            // Missing values become empty text through Const.notNullString. The service field
            // shows product_name, while productCode stays empty unless a product is picked again.
            etName.setText(Const.notNullString(hm.get("partyname"), ""));
            etMobile.setText(Const.notNullString(hm.get("party_mobile"), ""));
            etAddress.setText(Const.notNullString(hm.get("party_address"), ""));
            etSrlNumber.setText(Const.notNullString(hm.get("serial_no"), ""));
            etService.setText(Const.notNullString(hm.get("product_name"), ""));
            etCmplnMessage.setText(Const.notNullString(hm.get("customer_comment"), ""));
            etEmployee.setText(Const.notNullString(hm.get("empname"), ""));
            etCharges.setText(Const.notNullString(hm.get("charge"), ""));

            if (Const.isNotNull(hm.get("token_date"))) {
                // token_date holds the date and the time joined by "+". The part before it is
                // reformatted for etDate, and the part after it is looked up in the time list.
                // resetSpinnerTime must run after etDate is set because it compares that text with
                // today, and the selection must come after the new adapter is attached.
                etDate.setText(Const.dateFormateChange(hm.get("token_date").split("\\+")[0]));
                resetSpinnerTime();
                spTime.setSelection(timeAdp.getPosition(hm.get("token_date").split("\\+")[1]));
            } else {
                resetSpinnerTime();
            }

        } else {
            // New token: today's date in dd-MM-yyyy, the same form that openDatePickerDialog
            // parses and resetSpinnerTime compares against, followed by the complaint tab.
            etDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));
            resetSpinnerTime();
            tvComplain.performClick();
        }

        // arrayService and adapter get empty values here because getProductList runs only at the
        // end of the loader chain, and the product picker and the search filter in openSelection
        // can use them before then.
        arrayService = new ArrayList<>();
        adapter = new ArrayAdapter<>(EmpAddTokenActivity.this, android.R.layout.simple_list_item_1, new ArrayList<>());

        // getEmployee shows the progress dialog and starts the chain of employees, then customers,
        // then products; getProductGrp loads product groups in parallel.
        getEmployee();
        getProductGrp();
    }

    private void initView() {
        imgLogout = findViewById(R.id.imgLogout);
        toolBar = findViewById(R.id.toolBar);
        etProducts = findViewById(R.id.etProducts);
        etService = findViewById(R.id.etService);
        etEmployee = findViewById(R.id.etEmployee);
        cbEmergency = findViewById(R.id.cbEmergency);
        tvTitle = findViewById(R.id.tvTitle);
        etCharges = findViewById(R.id.etCharges);
        etAddress = findViewById(R.id.etAddress);
        btnComplain = findViewById(R.id.btnComplain);
        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etSrlNumber = findViewById(R.id.etSrlNumber);
        tvAddParty = findViewById(R.id.tvAddParty);
        etCmplnMessage = findViewById(R.id.etCmplnMessage);
        etDate = findViewById(R.id.etDate);
        spTime = findViewById(R.id.spTime);
        llTab = findViewById(R.id.llTab);
        llCharge = findViewById(R.id.llCharge);
        tvService = findViewById(R.id.tvService);
        tvAddProd = findViewById(R.id.tvAddProd);
        tvComplain = findViewById(R.id.tvComplain);
        // The comment field gets the Done action and a plain-text input type, so the keyboard can
        // show Done.
        etCmplnMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etCmplnMessage.setRawInputType(InputType.TYPE_CLASS_TEXT);
        cbEmergency.setTypeface(ResourcesCompat.getFont(context,R.font.averageaans));
    }

    /**
     * Loads active product groups (Status "Y") for the Select Product Group picker with a GET
     * request. On success it leaves the progress dialog to the other chain.
     */
    private void getProductGrp() {
        arrayProducts = new ArrayList<>();
        arrayhmProducts = new ArrayList<>();

        // Builds BaseUrl plus "ProductGroupList?" and appends each parameter through Uri.Builder,
        // which encodes it. The company code and the login token come from saved preferences and
        // default to empty.
        Uri uri = Uri.parse(Const.BaseUrl + "ProductGroupList?");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(Const.ProdGrpCode, "");
        builder.appendQueryParameter(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        builder.appendQueryParameter(Const.Status, "Y");
        builder.appendQueryParameter(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject jobjMain = new JSONObject(result);
                    // Every call here expects the same response shape: STATUS "1" means success
                    // with rows in Data. Otherwise a Message of "Unauthorised" in any case logs
                    // the user out, and any other message is shown as an error.
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            for (int i = 0; i < jarrData.length(); i++) {
                                JSONObject jobjData = jarrData.optJSONObject(i);
                                Iterator<String> iter = jobjData.keys();
                                HashMap<String, String> hmPlace = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    // Keys are lowercased so that lookups such as p_group_name
                                    // match the server's columns whatever their case; values are
                                    // trimmed.
                                    hmPlace.put(key.toLowerCase(), jobjData.optString(key).trim());
                                }
                                arrayhmProducts.add(hmPlace);
                            }

                            // Names are taken in row order, which keeps arrayProducts aligned with
                            // arrayhmProducts.
                            for (int i = 0; i < arrayhmProducts.size(); i++) {
                                arrayProducts.add(arrayhmProducts.get(i).get("p_group_name"));
                            }
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        // Unauthorised: the saved login id is removed, LoginActivity is started,
                        // and finishAffinity closes this activity together with those under it in
                        // the task, so the user has to log in again.
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON ends here with a general error dialog.
                    Const.showErrorDialog(context, "Something want wrong");
                }

            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        getProductGrp();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Loads active products into arrayService and arrayhmService. It is the last step of the
     * start-up chain, so it closes the progress dialog after any response, including a parse
     * error. An empty Data leaves the lists empty and shows no message.
     */
    private void getProductList() {
        arrayService = new ArrayList<>();
        arrayhmService = new ArrayList<>();

        // Unlike getProductGrp, these parameters go in the body of a POST rather than in the URL.
        Map<String, String> params = new HashMap<>();
        params.put(Const.ProductCode, "");
        params.put(Const.ProdGrpCode, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.Status, "Y");
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "ProductList?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            for (int i = 0; i < jarrData.length(); i++) {
                                JSONObject jobjData = jarrData.optJSONObject(i);
                                Iterator<String> iter = jobjData.keys();
                                HashMap<String, String> hmPlace = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    hmPlace.put(key.toLowerCase(), jobjData.optString(key).trim());
                                }
                                arrayhmService.add(hmPlace);
                            }
                            for (int i = 0; i < arrayhmService.size(); i++) {
                                arrayService.add(arrayhmService.get(i).get("product_name"));
                            }
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
                // Closes the progress dialog opened by getEmployee or onRestart, whatever the
                // response was.
                Const.dismissProgress();
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Const.showProgress(context);
                        getProductList();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Loads customers (party rows) for the Select Customer picker. Whatever the response, it then
     * calls getProductList, so a customer refresh from onRestart also reloads the products.
     */
    private void getAllUser() {
        arrayUser = new ArrayList<>();
        arrayhmUser = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        params.put(Const.PartyCode, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "PartyMasList?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            for (int i = 0; i < jarrData.length(); i++) {
                                JSONObject jobjData = jarrData.optJSONObject(i);
                                Iterator<String> iter = jobjData.keys();
                                HashMap<String, String> hmPlace = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    hmPlace.put(key.toLowerCase(), jobjData.optString(key).trim());
                                }
                                arrayhmUser.add(hmPlace);
                            }

                            for (int i = 0; i < arrayhmUser.size(); i++) {
                                // party_name is the name displayed. openSelection later reads
                                // mobile_no and add_1 to add_3 from the same row, and bookComplain
                                // reads party_code.
                                arrayUser.add(arrayhmUser.get(i).get("party_name"));
                            }
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
                // Next link in the chain; it runs even after an error dialog or the Unauthorised
                // redirect.
                getProductList();

            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Const.showProgress(context);
                        getAllUser();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * First loader of the chain: it shows the progress dialog that getProductList closes, then
     * loads engineers for the Select Engineer picker.
     */
    private void getEmployee() {
        Const.showProgress(context);
        arrayEmployee = new ArrayList<>();
        arrayhmEmployee = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        params.put(Const.EmpCode, "");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "EmpMasList?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            for (int i = 0; i < jarrData.length(); i++) {
                                JSONObject jobjData = jarrData.optJSONObject(i);
                                Iterator<String> iter = jobjData.keys();
                                HashMap<String, String> hmPlace = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    hmPlace.put(key.toLowerCase(), jobjData.optString(key).trim());
                                }
                                arrayhmEmployee.add(hmPlace);
                            }

                            for (int i = 0; i < arrayhmEmployee.size(); i++) {
                                // emp_name is displayed; bookComplain sends the emp_code of the
                                // matching row.
                                arrayEmployee.add(arrayhmEmployee.get(i).get("emp_name"));
                            }
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
                // Starts the customer load whatever the outcome of this response.
                getAllUser();
            }

            @Override
            public void onFailerResponse(String result) {
                Const.dismissProgress();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The retry calls getEmployee, which shows progress itself.
                        getEmployee();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Builds and posts the token: TransType "U" with the edited token's id in edit mode, otherwise
     * "I" with an empty id. The customer name must be an entry of arrayUser, and a non-empty
     * engineer an entry of arrayEmployee, because their positions select the rows whose codes are
     * sent.
     */
    private void bookComplain() {
        Const.showProgress(context);

        Map<String, String> params = new HashMap<>();
        params.put(Const.TransType, (getIntent().hasExtra("edit")) ? "U" : "I");
        params.put(Const.TokenID, (getIntent().hasExtra("edit")) ? hm.get("token_id") : "");
        // Const helpers convert the date and time fields from the on-screen dd-MM-yyyy text and
        // the selected time entry.
        params.put(Const.TokenDate, Const.dateForChange(etDate.getText().toString().trim()));
        params.put(Const.TokenTime, Const.timeConvert(spTime.getSelectedItem().toString()));
        params.put(Const.CustomerCode, arrayhmUser.get(arrayUser.indexOf(etName.getText().toString())).get("party_code"));
        params.put(Const.MachineNo, "");
        params.put(Const.Reason, etCmplnMessage.getText().toString());
        // With no engineer, AssignedTo, AssignedDate and AssignedTime are empty and Status is NEW.
        // With an engineer, the assignment is stamped with the current date as dd-MMM-yyyy and the
        // current time as HH:mm, and Status is WAITING.
        params.put(Const.AssignedTo, (etEmployee.getText().toString().equals("")) ? "" : arrayhmEmployee.get(arrayEmployee.indexOf(etEmployee.getText().toString())).get("emp_code"));
        // MMM is formatted with the default locale, so the month abbreviation follows the device
        // language.
        params.put(Const.AssignedDate, (etEmployee.getText().toString().equals("")) ? "" : new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
        params.put(Const.AssignedTime, (etEmployee.getText().toString().equals("")) ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        params.put(Const.SolvedDate, "");
        params.put(Const.SolvedTime, "");
        params.put(Const.SerialNo, etSrlNumber.getText().toString());
        // etCharges holds a value only on the service tab, since both tab handlers clear it and
        // its row is hidden on the complaint tab.
        params.put(Const.Charge, Const.notNullString(etCharges.getText().toString(), ""));
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.ProductCode, productCode);
        params.put( Const.EncodedImage, "");
        params.put(Const.ProductImage, "");
        // Emergency is sent as "1" or "0" from the checkbox.
        params.put(Const.Emergency, cbEmergency.isChecked() ? "1" : "0");
        params.put(Const.MobileNo, etMobile.getText().toString());
        params.put(Const.Kilometers, "");
        params.put(Const.Location, "");
        params.put(Const.Status, (etEmployee.getText().toString().equals("")) ? "NEW" : "WAITING");
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "TokenMasInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // Progress closes before parsing, so every outcome, including a parse error,
                // leaves it closed.
                Const.dismissProgress();
                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            // The first Data row carries the server's P_MESSAGE, which is shown to
                            // the user.
                            if (jarrData.optJSONObject(0).optString("P_RETURN_ID").equalsIgnoreCase("1")) {
                                Const.showErrorDialog(context, jarrData.optJSONObject(0).optString("P_MESSAGE"));
                            } else {
                                Const.showErrorDialog(context, jarrData.optJSONObject(0).optString("P_MESSAGE"));
                            }
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                        // After any STATUS 1 response the form is reset, which also leaves edit
                        // mode.
                        clearForm();
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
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
                        // The retry repeats the whole submission with the current field values,
                        // since the params are rebuilt from the views.
                        bookComplain();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Creates a product under the name the user typed, upper-cased. On a success with rows it
     * replaces the Select Product lists with the returned rows and closes the add dialog; the
     * dialog stays open when Data is empty or the call fails.
     */
    private void addProduct(Dialog dialog, String name) {
        Const.showProgress(context);

        Map<String, String> params = new HashMap<>();
        params.put(Const.TransType, "I");
        params.put(Const.ProductCode, "");
        params.put(Const.ProdGrpCode, "");
        params.put(Const.ProductName, name.toUpperCase());
        params.put("MinStockQty", "");
        params.put("MaxStockQty", "");
        params.put("Purity", "");
        params.put("AllowNagative", "");
        params.put(Const.Status, "Y");
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put("Unit", "");
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "ProductMasInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        if (jarrData.length() != 0) {
                            // New lists are created rather than cleared, so the picker reads the
                            // fresh lists the next time openSelection is called.
                            arrayService = new ArrayList<>();
                            arrayhmService = new ArrayList<>();
                            // The dialog is dismissed only here, so it stays open for another
                            // attempt when Data is empty.
                            dialog.dismiss();

                            for (int i = 0; i < jarrData.length(); i++) {
                                JSONObject jobjData = jarrData.optJSONObject(i);
                                Iterator<String> iter = jobjData.keys();
                                HashMap<String, String> hmPlace = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    hmPlace.put(key.toLowerCase(), jobjData.optString(key).trim());
                                }
                                arrayhmService.add(hmPlace);
                            }
                            for (int i = 0; i < arrayhmService.size(); i++) {
                                arrayService.add(arrayhmService.get(i).get("product_name"));
                            }
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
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
                        // The retry keeps the same dialog and name, so a later success still
                        // dismisses the dialog.
                        addProduct(dialog, name);
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Resets the form for a new token after a submission. Removing "edit" from this activity's
     * intent turns later submissions into inserts and changes the confirmation wording. The
     * complaint or service tab and the loaded lists stay as they are.
     */
    private void clearForm() {
        if (getIntent().hasExtra("edit")) {
            getIntent().removeExtra("edit");
        }
        productCode = "";
        etName.setEnabled(true);
        tvAddParty.setEnabled(true);
        etName.setText("");
        etMobile.setText("");
        etAddress.setText("");
        etSrlNumber.setText("");
        etCmplnMessage.setText("");
        etProducts.setText("");
        etService.setText("");
        etEmployee.setText("");
        etCharges.setText("");
        cbEmergency.setChecked(false);
        // Today's date is set before resetSpinnerTime, so the time list is filtered for today.
        etDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format((new Date())));
        resetSpinnerTime();
    }

    /**
     * Opens the date picker at the date in etDate, or at today when the field is empty. Choosing a
     * date rewrites etDate as dd-MM-yyyy and rebuilds the time list.
     */
    private void openDatePickerDialog() {
        final int dateDate, month, year;

        // Const.isEmpty decides between today's date and the text already in etDate.
        if (Const.isEmpty(etDate)) {
            dateDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            month = Calendar.getInstance().get(Calendar.MONTH);
            year = Calendar.getInstance().get(Calendar.YEAR);
        } else {
            // Parses dd-MM-yyyy. DatePicker months start at 0, so text starting "07-09-" gives day
            // 7 and month index 8.
            String arrDate[] = etDate.getText().toString().trim().split("-");
            dateDate = Integer.parseInt(arrDate[0]);
            month = Integer.parseInt(arrDate[1]) - 1;
            year = Integer.parseInt(arrDate[2]);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {

                Integer int_dateDate = view.getDayOfMonth();
                // Pads single digits: day 5 becomes "05", and month index 2 becomes 3 and then
                // "03".
                String str_dateDate = (int_dateDate.toString().length() == 1) ? ("0" + int_dateDate) : ("" + int_dateDate);
                Integer int_field = view.getMonth() + 1;
                String str_field = (int_field.toString().length() == 1) ? ("0" + int_field) : ("" + int_field);

                etDate.setText(str_dateDate + "-" + str_field + "-" + view.getYear());
                resetSpinnerTime();
            }

        }, year, month, dateDate);
        // The minimum is set just before the current moment, so days before today cannot be
        // picked.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 10000);
        datePickerDialog.show();
    }

    /**
     * Single click handler for every clickable view, chosen by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.etName:
                    openSelection(etName, arrayUser, "Select Customer");
                    break;

                case R.id.etEmployee:
                    openSelection(etEmployee, arrayEmployee, "Select Engineer");
                    break;

                case R.id.etProducts:
                    openSelection(etProducts, arrayProducts, "Select Product Group");
                    break;

                case R.id.etService:
                    openSelection(etService, arrayService, "Select Product");
                    break;

                // Service tab: shows the charge row and highlights this tab. Both tab handlers
                // clear the charge, so switching tabs never carries a charge over.
                case R.id.tvService:
                    llCharge.setVisibility(View.VISIBLE);
                    tvComplain.setTextColor(Color.BLACK);
                    tvService.setTextColor(Color.WHITE);
                    tvService.setBackgroundDrawable(Const.setBackgoundRightBorder(0, 40, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    tvComplain.setBackgroundDrawable(null);
                    etCharges.setText("");
                    break;

                case R.id.tvComplain:
                    // Complaint tab: hides the charge row and highlights this tab.
                    llCharge.setVisibility(View.GONE);
                    tvComplain.setTextColor(Color.WHITE);
                    tvService.setTextColor(Color.BLACK);
                    tvComplain.setBackgroundDrawable(Const.setBackgoundLeftBorder(0, 40, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    tvService.setBackgroundDrawable(null);
                    etCharges.setText("");
                    break;

                // Opens AddPartyActivity; onRestart reloads the customers when the
                // AddPartyActivity preference flag is set.
                case R.id.tvAddParty:
                    startActivity(new Intent(context, AddPartyActivity.class));
                    overridePendingTransition(R.anim.slide_in, R.anim.no_change);
                    break;

                case R.id.tvAddProd:
                    openAddProdDialog();
                    break;

                // The checks run in order and only the first failure is reported; spTime position
                // 0 is the "Select Time" placeholder. Passing every check only opens the
                // confirmation, and the confirmation is what calls bookComplain.
                case R.id.btnComplain:
                    if (Const.isEmpty(etName)) {
                        Const.showErrorDialog(context, "Please enter full name");
                    } else if (Const.isValidMobile(etMobile)) {
                        Const.showErrorDialog(context, "Please enter valid phone number");
                    } else if (Const.isEmpty(etService)) {
                        Const.showErrorDialog(context, "Please select service");
                    } else if (Const.isEmpty(etCmplnMessage)) {
                        Const.showErrorDialog(context, "Please enter customer comment");
                    } else if (Const.isEmpty(etDate)) {
                        Const.showErrorDialog(context, "Please enter date");
                    } else if (spTime.getSelectedItemPosition() == 0) {
                        Const.showErrorDialog(context, "Please select time");
                    } else {
                        alertDialog();
                    }
                    break;

                case R.id.etDate:
                    openDatePickerDialog();
                    break;

                // Const.LogoutDialog handles the logout prompt.
                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;
            }
        }
    };

    /**
     * On return to this screen, a true AddPartyActivity boolean preference is cleared and the
     * customers are reloaded. getAllUser then calls getProductList, which closes the progress
     * shown here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Pref.getBooleanValue(context, "AddPartyActivity", false)) {
            Pref.removeValue(context, "AddPartyActivity");
            Const.showProgress(context);
            getAllUser();
        }
    }

    /**
     * Rebuilds the time spinner for the date in etDate. When that text equals today's date in
     * dd-MM-yyyy, a new "Select Time" item comes first, followed by the entries from index 1 of
     * R.array.timearray for which Const.compareTime returns false. For any other date the whole
     * array is used as it is. Attaching a new adapter moves the selection back to the first item
     * in both cases.
     */
    private void resetSpinnerTime() {
        if (new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()).equalsIgnoreCase(etDate.getText().toString())) {
            ArrayList<String> arr_timearray = new ArrayList<>();
            arr_timearray.add("Select Time");
            String[] timearray = getResources().getStringArray(R.array.timearray);

            // Starts at 1 to skip the array's own first entry, which the new "Select Time" item
            // replaces.
            for (int i = 1; i < timearray.length; i++) {
                if (!Const.compareTime(timearray[i])) {
                    arr_timearray.add(timearray[i]);
                }
            }
            // Position 0 is drawn grey and reported as disabled, so it cannot be chosen from the
            // drop-down; btnComplain still rejects it as the initial selection.
            timeAdp = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, arr_timearray) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;
                    if (position == 0) {
                        mTextView.setTextColor(Color.GRAY);
                    } else {
                        mTextView.setTextColor(Color.BLACK);
                    }
                    return mView;
                }

                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            spTime.setAdapter(timeAdp);
        } else {
            timeAdp = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, getResources().getStringArray(R.array.timearray)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;
                    if (position == 0) {
                        mTextView.setTextColor(Color.GRAY);
                    } else {
                        mTextView.setTextColor(Color.BLACK);
                    }
                    return mView;
                }

                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            spTime.setAdapter(timeAdp);
        }
    }

    /**
     * Confirmation before submitting: only Yes calls bookComplain, and the wording depends on edit
     * mode.
     */
    private void alertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.Theme_Dialog);
        alert.setTitle(R.string.appname);
        alert.setMessage((getIntent().hasExtra("edit")) ? "Are you sure you want to update this Token ?" : "Are you sure you want to add this Token ?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                bookComplain();
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog mdialog = alert.create();
        mdialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        mdialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder( 0, 20, Color.WHITE, Color.WHITE));
        // The message view and the buttons are styled after show(), because AlertDialog creates
        // them only then.
        mdialog.show();
        ((TextView) mdialog.findViewById(android.R.id.message)).setTypeface(ResourcesCompat.getFont(context,R.font.averageaans));
        mdialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        mdialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Generic searchable picker: shows arr in a list, writes the chosen text into editText, and
     * fills related fields for some titles. The title string selects that extra behaviour, so
     * callers must pass exactly "Select Customer", "Select Product Group" or "Select Product" for
     * it to apply.
     */
    private void openSelection(EditText editText, ArrayList<String> arr, String title) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_selection_dialog);

        LinearLayout llNoData = dialog.findViewById(R.id.llNoData);
        TextView tvNoData = dialog.findViewById(R.id.tvNoData);
        Button btnCancel = dialog.findViewById(R.id.btnClear);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        EditText etSearch = dialog.findViewById(R.id.etSearch);
        ListView listView = dialog.findViewById(R.id.listView);

        tvTitle.setText(title);
        // An empty list shows a message built from the second word of the title, so "Select
        // Engineer" gives "Engineer Not Available" and "Select Product Group" gives "Product Not
        // Available". In that case adapter keeps its previous value.
        if (arr.size() != 0) {
            adapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, arr);
            listView.setAdapter(adapter);
        } else {
            llNoData.setVisibility(View.VISIBLE);
            tvNoData.setText(title.split(" ")[1] + " Not Available");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped text is read from the list because, after filtering, the position
                // refers to the filtered items. indexOf on the full list maps it back to its row
                // and takes the first match when names repeat.
                if (title.equalsIgnoreCase("Select Customer")) {
                    etMobile.setText(Const.notNullString(arrayhmUser.get(arrayUser.indexOf(listView.getItemAtPosition(position).toString())).get("mobile_no"), ""));
                    // The address is add_1, add_2 and add_3 joined with single spaces;
                    // Const.notNullString turns a missing add_2 or add_3 into empty text.
                    etAddress.setText(arrayhmUser.get(arrayUser.indexOf(listView.getItemAtPosition(position).toString())).get("add_1")
                            + " " + Const.notNullString(arrayhmUser.get(arrayUser.indexOf(listView.getItemAtPosition(position).toString())).get("add_2"),"")
                            + " " + Const.notNullString(arrayhmUser.get(arrayUser.indexOf(listView.getItemAtPosition(position).toString())).get("add_3"),""));
                } else if (title.equalsIgnoreCase("Select Product Group")) {
                    // Choosing a group empties the chosen product.
                    etService.setText("");
                } else if (title.equalsIgnoreCase("Select Product")) {
                    productCode = arrayhmService.get(arrayService.indexOf(listView.getItemAtPosition(position).toString())).get("product_code");
                }
                // The chosen text is written last, after the related fields and productCode are
                // updated, and then the dialog closes.
                editText.setText(listView.getItemAtPosition(position).toString());
                dialog.dismiss();
            }
        });
        // The dialog's clear button empties the field and, for customers, also the mobile number
        // and address that the customer row filled in.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title.equalsIgnoreCase("Select Customer")) {
                    etMobile.setText("");
                    etAddress.setText("");
                }
                editText.setText("");
                dialog.dismiss();
            }
        });

        // Tapping the clear icon on the right of the search field empties it
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. An up event
                    // within the icon's width from the right edge counts as a tap on it: in a 600
                    // px field with a 48 px icon, any x of 552 or more clears. Returning true
                    // consumes that touch.
                    if (etSearch.getCompoundDrawables()[2] != null) {
                        if (event.getX() >= (etSearch.getWidth() - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                            etSearch.setText("");
                            etSearch.setCompoundDrawables(null, null, null, null);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The close icon is shown, tinted black, only while the search text is non-empty.
                if (!s.toString().equalsIgnoreCase("")) {
                    // AppCompatResources loads the icon and DrawableCompat.wrap lets it take a
                    // tint. Intrinsic bounds give it the size that the touch check above measures.
                    Drawable rightDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(EmpAddTokenActivity.this, R.drawable.ic_close));
                    DrawableCompat.setTint(rightDrawable, Color.BLACK);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                } else {
                    etSearch.setCompoundDrawables(null, null, null, null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on the adapter field, which openSelection set to this list's
                // adapter when the list was non-empty.
                adapter.getFilter().filter(s.toString());
            }
        });
        dialog.show();
    }

    /**
     * Dialog for adding a product by name. An empty name only shows a toast; otherwise addProduct
     * receives the dialog so it can close it on success.
     */
    private void openAddProdDialog() {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setBackgroundDrawable(Const.setBackgoundBorder(0, 20, Color.WHITE, Color.WHITE));
        dialog.setContentView(R.layout.layout_add_prod);

        EditText etProdName = dialog.findViewById(R.id.etProdName);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnAdd = dialog.findViewById(R.id.btnAdd);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name must pass Const.isEmpty; it is passed as typed and addProduct
                // upper-cases it.
                if (Const.isEmpty(etProdName)) {
                    Toast.makeText(context, "Please Add Product Name", Toast.LENGTH_SHORT).show();
                } else {
                    addProduct(dialog, etProdName.getText().toString());
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The toolbar's up arrow acts like back, and returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
