/*
 * Home screen for the logged-in employee: seven image buttons open the token, status, report and
 * user screens, or the logout dialog. One shared listener routes each tap by view id. The three
 * status buttons open the same list screen and differ only by a "title" extra. Back must be
 * pressed twice within one second to leave.
 */
package com.bw.sinsimliberty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bw.sinsimliberty.Utils.Const;

public class EmpHomeActivity extends AppCompatActivity {
    Context context = this;
    ImageView imgNew, imgHold, imgLogout, imgWaiting, imgCompleted, imgReport, imgUser;
    /**
     * Time in milliseconds of the last back press; it starts at 0, so the first press always shows
     * the toast.
     */
    long backPressed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emp_home_activity);
        // Views must be looked up before the listeners are attached, or the setOnClickListener
        // calls below would hit null fields.
        initView();
        imgUser.setOnClickListener(clickListener);
        imgLogout.setOnClickListener(clickListener);
        imgNew.setOnClickListener(clickListener);
        imgHold.setOnClickListener(clickListener);
        imgWaiting.setOnClickListener(clickListener);
        imgCompleted.setOnClickListener(clickListener);
        imgReport.setOnClickListener(clickListener);
    }

    private void initView() {
        imgLogout = findViewById(R.id.imgLogout);
        imgUser = findViewById(R.id.imgUser);
        imgNew = findViewById(R.id.imgNew);
        imgHold = findViewById(R.id.imgHold);
        imgWaiting = findViewById(R.id.imgWaiting);
        imgCompleted = findViewById(R.id.imgCompleted);
        imgReport = findViewById(R.id.imgReport);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=5000 followed by one at t=5800 gives 5000+1000 > 5800, so the
        // second press closes the screen; a gap of 1000 ms or more only shows the toast again.
        if (backPressed + 1000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else
            Toast.makeText(this, "Press BACK again to exit.", Toast.LENGTH_SHORT).show();
        // Updated on every press, including the one that exits, so each toast restarts the
        // one-second window.
        backPressed = System.currentTimeMillis();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgNew:
                    startActivity(new Intent(context, EmpAddTokenActivity.class));
                    break;

                case R.id.imgHold:
                    // HOLD, WAITING and COMPLETED all go to EnginEmpCatActivity; only the "title"
                    // extra tells it which status to show.
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "HOLD"));
                    break;

                case R.id.imgLogout:
                    Const.LogoutDialog(context);
                    break;

                case R.id.imgWaiting:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "WAITING"));
                    break;

                case R.id.imgCompleted:
                    startActivity(new Intent(context, EnginEmpCatActivity.class).putExtra("title", "COMPLETED"));
                    break;
                case R.id.imgReport:
                    startActivity(new Intent(context, EmpReportActivity.class));
                    break;
                case R.id.imgUser:
                    startActivity(new Intent(context, EnginListActivity.class));
                    break;
            }
        }
    };
}
