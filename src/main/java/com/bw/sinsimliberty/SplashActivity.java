/*
 * Shows a splash screen for two seconds, clears the cache, then routes by what the preferences
 * hold. With no stored login id it opens LoginActivity; otherwise the stored role name picks the
 * home screen. The routing runs only with a network connection: without one, the runnable is
 * handed to an error dialog instead. The handler and the runnable are fields so onDestroy can
 * cancel a delay still pending.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

public class SplashActivity extends AppCompatActivity {

    Context context = this;
    Runnable runnable;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        // From API 19 up, FLAG_LAYOUT_NO_LIMITS lets the splash layout extend past the window's
        // normal bounds.
        if (Build.VERSION.SDK_INT >= 19) {
            Window decorView = getWindow();
            decorView.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Const.deleteCache(context);

        runnable = new Runnable() {
            @Override
            public void run() {
                if (Const.isInternetConnected(context)) {
                    // The default "" means a missing login id counts the same as an empty one,
                    // that is, no session.
                    if (Pref.getStringValue(context, Const.loginId, "").equalsIgnoreCase("")) {
                        startActivity(new Intent(context, LoginActivity.class));
                    } else {
                        // Roles are compared case-insensitively, and "admin" and "customer" both
                        // open HomeActivity. A role matching none of the four starts nothing, yet
                        // the splash still finishes below.
                        if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("admin")) {
                            startActivity(new Intent(context, HomeActivity.class));
                        } else if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
                            startActivity(new Intent(context, EmpHomeActivity.class));
                        } else if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("engineer")) {
                            startActivity(new Intent(context, EnginHomeActivity.class));
                        } else if (Pref.getStringValue(context, Const.loginRoleName, "").equalsIgnoreCase("customer")) {
                            startActivity(new Intent(context, HomeActivity.class));
                        }
                    }
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // The dialog gets the same routing runnable, so the connection check and
                    // routing can run again from it.
                    Const.showErrorApiDialog(context, runnable);
                }

            }
        };
        // The delay in milliseconds before the routing runs.
        handler.postDelayed(runnable, 2000);
    }

    /**
     * A splash that is destroyed, for instance by a rotation, drops its pending routing, so only
     * the new one opens the next screen.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    /**
     * Left empty, so Back does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {

    }

}
