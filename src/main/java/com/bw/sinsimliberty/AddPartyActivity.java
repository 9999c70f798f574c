/*
 * Collects a new customer's name, mobile, email and three address lines, and on Save checks the
 * name and then the mobile before anything is sent. addParty posts the trimmed fields to
 * PartyMasInUpDe, adding the company code and token that LoginActivity stored. The reply is read
 * in stages: the top-level STATUS, then the first Data row's P_RETURN_ID, then that row's
 * P_MESSAGE or the top-level Message. An "Unauthorised" reply sends the user back to login, and a
 * network failure offers a retry that calls addParty again.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a customer (party) through PartyMasInUpDe. On success it sets the boolean pref
 * "AddPartyActivity" and closes, so EmpAddTokenActivity reloads its customers on restart.
 */
public class AddPartyActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the context for dialogs, prefs and requests inside the
     * anonymous listeners below.
     */
    Context context = this;
    Toolbar toolBar;
    EditText etName, etMobile, etEmail, etAdd1, etAdd2, etAdd3;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_party_activity);
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The checks run in order and stop at the first failure, so a blank name is reported
        // before the phone number is looked at; a request is sent only when both pass.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Const.isEmpty(etName)) {
                    Const.showErrorDialog(context, "Please enter full name");
                } else if (Const.isValidMobile(etMobile)) {
                    Const.showErrorDialog(context, "Please enter valid phone number");
                } else {
                    addParty();
                }
            }
        });
    }

    private void initView() {
        toolBar = findViewById(R.id.toolBar);
        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etEmail = findViewById(R.id.etEmail);
        etAdd1 = findViewById(R.id.etAdd1);
        etAdd2 = findViewById(R.id.etAdd2);
        etAdd3 = findViewById(R.id.etAdd3);
        btnSave = findViewById(R.id.btnSave);
    }

    /**
     * Reads the form afresh on every call, so a retry from the error dialog resends whatever the
     * fields hold at that moment; email and the address lines are sent unchecked and may be empty
     * strings.
     */
    private void addParty() {
        Const.showProgress(context);
        Map<String, String> params = new HashMap<>();
        params.put(Const.TransType, "I");
        // TransType "I" with an empty PartyCode is what this screen sends for a new customer; no
        // code is read back from the reply.
        params.put(Const.PartyCode, "");
        params.put("PartyName", etName.getText().toString().trim());
        params.put(Const.MobileNo, etMobile.getText().toString().trim());
        params.put("Email", etEmail.getText().toString().trim());
        params.put("Add1", etAdd1.getText().toString().trim());
        params.put("Add2", etAdd2.getText().toString().trim());
        params.put("Add3", etAdd3.getText().toString().trim());
        // Company code and token come from the prefs written at login, with empty strings sent
        // when they are missing.
        params.put(Const.CompCode, Pref.getStringValue(context, Const.loginCompCode, ""));
        params.put(Const.TokenNo, Pref.getStringValue(context, Const.loginToken, ""));

        Const.callPostApi(context, Const.BaseUrl + "PartyMasInUpDe?", params, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // The progress dialog is dismissed first on every path, so no error dialog or next
                // screen appears behind it.
                Const.dismissProgress();
                try {
                    JSONObject jobjMain = new JSONObject(result);
                    if (jobjMain.optString("STATUS").equalsIgnoreCase("1")) {
                        JSONArray jarrData = jobjMain.optJSONArray("Data");
                        // Only the first Data row counts:
                        // {"STATUS":"1","Data":[{"P_RETURN_ID":"1"}]} saves, a row with
                        // P_RETURN_ID "0" shows that row's P_MESSAGE, and an empty Data array
                        // falls back to the top-level Message.
                        if (jarrData.length() != 0 && jarrData.optJSONObject(0).optString("P_RETURN_ID").equalsIgnoreCase("1")) {
                            // The flag is stored before finish, so it is already set when the
                            // previous screen resumes.
                            Pref.setBooleanValue(context, "AddPartyActivity", true);
                            finish();
                        } else if (jarrData.length() != 0) {
                            Const.showErrorDialog(context, jarrData.optJSONObject(0).optString("P_MESSAGE"));
                        } else {
                            Const.showErrorDialog(context, jobjMain.optString("Message"));
                        }
                    } else if (jobjMain.optString("Message").equalsIgnoreCase("Unauthorised")) {
                        Pref.removeValue(context, Const.loginId);
                        startActivity(new Intent(context, LoginActivity.class));
                        finishAffinity();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // Any other status shows the server's Message, or a fixed text when none
                        // is given.
                        Const.showErrorDialog(context, Const.notNullString(jobjMain.optString("Message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not valid JSON.
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                Const.dismissProgress();
                // The retry runs addParty again, which shows a fresh progress dialog and rebuilds
                // the parameters.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        addParty();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * The toolbar up arrow acts as back: the screen closes without saving and without setting the
     * flag.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
