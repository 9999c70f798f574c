/*
 * Shows the signup screen, where the only wired behaviour is a styled "Return to Login" link that
 * leaves this screen the same way the back button does, with a fade.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SignupActivity extends AppCompatActivity {

    TextView tvReturnLogin;

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);

        initView();


        // Html.fromHtml turns the font, bold and underline tags into spans, so the link part
        // stands out from the prompt text in the same TextView.
        tvReturnLogin.setText(Html.fromHtml("<font color='#000000'>Already Sign up? </font> <font color='#336dff'><b><u>Return to Login</u></b></font>"));

        tvReturnLogin.setOnClickListener(clickListener);

    }

    private void initView() {
        tvReturnLogin = findViewById(R.id.tvReturnLogin);
    }



    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener switches on the view id so it can serve several views; any id other
            // than the return link falls through and does nothing.
            switch (v.getId()) {
                case R.id.tvReturnLogin:
                    onBackPressed();
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the fade replaces the default transition of this
        // closing screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
