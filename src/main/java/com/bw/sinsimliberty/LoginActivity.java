/*
 * Checks that the user name and password are filled, sends them as query parameters to CheckLogin
 * by GET, and flattens the top-level JSON reply into a map with lower-cased keys. A responsestatus
 * of "1" stores the session values in Pref, and openHome then picks a screen by role_name. Any
 * other status shows the server message, and a network failure offers a retry of the same call.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bw.sinsimliberty.Class.VolleyCallback;
import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in through CheckLogin, stores the session and opens the home screen of the user's
 * role, as SplashActivity routes.
 */
public class LoginActivity extends AppCompatActivity {

    Context context = this;
    EditText etUserName, etPassword;
    Button btnLogin;
    TextView tvSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        initView();
        btnLogin.setOnClickListener(clickListener);
        tvSignup.setOnClickListener(clickListener);
    }

    private void initView() {
        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvSignup = findViewById(R.id.tvSignup);
    }

    /**
     * One listener serves both views and chooses its action by the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnLogin:
                    // The checks stop at the first empty field.
                    if (Const.isEmpty(etUserName)) {
                        Const.showErrorDialog(context, "Please enter user name");
                    } else if (Const.isEmpty(etPassword)) {
                        Const.showErrorDialog(context, "Please enter password");
                    } else {
                        checkLogin();
                    }
                    break;
                case R.id.tvSignup:
                    startActivity(new Intent(context, SignupActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
            }
        }
    };

    private void checkLogin() {
        Const.showProgress(context);
        // The user name is trimmed but the password is sent as typed, so leading or trailing
        // spaces in it are kept.
        final String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();

        // appendQueryParameter percent-encodes each value, so characters such as & or + in the
        // password do not break the query string.
        Uri.Builder builder = Uri.parse(Const.BaseUrl + "CheckLogin?").buildUpon();
        builder.appendQueryParameter(Const.UserName, userName);
        builder.appendQueryParameter(Const.Password, password);
        // UDID and CompCode are sent empty; the company code is taken from the reply instead.
        builder.appendQueryParameter(Const.UDID, "");
        builder.appendQueryParameter(Const.DeviceType, "ANDROID");
        builder.appendQueryParameter(Const.CompCode, "");

        Const.callGetApi(context, builder.toString(), new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Const.dismissProgress();
                try {
                    JSONObject object = new JSONObject(result);
                    // Lower-casing the keys lets the lookups below ignore the server's
                    // capitalisation; for example "ResponseStatus":"1" and "ROLE_NAME":"Engineer"
                    // become responsestatus "1" and role_name "Engineer".
                    Iterator<String> iterator = object.keys();
                    HashMap<String, String> map = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key.toLowerCase(), object.optString(key).trim());
                    }

                    // A missing responsestatus is treated as a failure.
                    if (Const.notNullString(map.get("responsestatus"), "").equalsIgnoreCase("1")) {
                        // user_id, role_name, comp_code and token_no are stored as the map gives
                        // them, which is null when a key is absent. emp_code and party_code go
                        // through notNullString with an empty default.
                        Pref.setStringValue(context, Const.loginId, map.get("user_id"));
                        Pref.setStringValue(context, Const.loginName, userName);
                        Pref.setStringValue(context, Const.loginPassword, password);
                        Pref.setStringValue(context, Const.loginRoleName, map.get("role_name"));
                        Pref.setStringValue(context, Const.loginCompCode, map.get("comp_code"));
                        Pref.setStringValue(context, Const.loginEmpCode, Const.notNullString(map.get("emp_code"), ""));
                        Pref.setStringValue(context, Const.loginPartyCode, Const.notNullString(map.get("party_code"), ""));
                        Pref.setStringValue(context, Const.loginToken, map.get("token_no"));
                        // The role decides the home screen. The comparison ignores case, so
                        // "Engineer" opens EnginHomeActivity.
                        openHome(Const.notNullString(map.get("role_name"), ""));
                    } else {
                        Const.showErrorDialog(context, Const.notNullString(map.get("message"), "Something want wrong !"));
                    }
                } catch (JSONException e) {
                    Const.showErrorDialog(context, "Something want wrong");
                }
            }

            @Override
            public void onFailerResponse(String error) {
                Const.dismissProgress();
                // The retry calls checkLogin again, which reads both fields afresh.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        checkLogin();
                    }
                };
                Const.showErrorApiDialog(context, runnable);
            }
        });
    }

    /**
     * Any role other than operator or engineer, including an empty one, opens HomeActivity. finish
     * removes the login screen, so back does not return to it.
     */
    private void openHome(String role) {
        if (role.equalsIgnoreCase("operator")) {
            startActivity(new Intent(context, EmpHomeActivity.class));
        } else if (role.equalsIgnoreCase("engineer")) {
            startActivity(new Intent(context, EnginHomeActivity.class));
        } else {
            startActivity(new Intent(context, HomeActivity.class));
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
