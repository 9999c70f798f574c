/*
 * Shows a bottom navigation bar whose tabs depend on the signed-in role, and turns each tab tap
 * into a switch to another activity. onCreate inflates the layout, binds the views through
 * initView, reads the stored login role to decide which of three tab rows is visible, and then
 * attaches one shared click listener to each of the fourteen tab layouts. The listener switches on
 * the tapped view's id, plays a press animation on that tab and, when the animation ends, starts
 * the target activity and finishes this one with no window transition. BACK is intercepted so that
 * only a second press within one second closes the app's activities.
 */
package com.bw.sinsimliberty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

/**
 * Fields have package access, so other classes in this package can reach the bound views directly;
 * all of them are null until initView runs.
 */
public class BaseBNVActivity extends AppCompatActivity {

    FrameLayout frameLayout;
    /**
     * llUserView, llEmpView and llEnginView are the three tab rows, and onCreate leaves exactly
     * one of them VISIBLE; the other layouts here are individual tabs that receive clickListener.
     */
    LinearLayout llHome, llProfile, llMyPurchase, llUserView, llEmpView, llEnginView, llEnginHome,llEmpHome;
    TextView tvEnginHome;
    ImageView imgEnginHome;
    ImageView imgEnginReport;
    ImageView imgStatus;
    TextView tvStatus;
    TextView tvEnginReport;
    LinearLayout llEnginStatus;
    ImageView imgEnginStatus;
    ImageView imgEmpTodayToken;
    TextView tvEmpTodayToken;
    TextView tvEnginStatus;
    TextView tvEnginNewToken;
    ImageView imgEnginNewToken;
    LinearLayout llEnginReport;
    LinearLayout llEnginNewToken;
    LinearLayout llEmpTodayToken;
     TextView tvHome;
     ImageView imgHome;
     TextView tvProfile;
     TextView tvMyPurchase;
     ImageView imgProfile;
     ImageView imgMyPurchase;
     /**
      * Wall-clock time in milliseconds of the previous BACK press. It starts at 0, so the first
      * press always shows the toast, because 0 + 1000 is far below any current epoch time.
      */
     long backPressed;
     /**
      * Shared by every case of the listener. Each tap replaces it with a freshly loaded animation,
      * so the AnimationListener set afterwards belongs to the tab just pressed, not to an earlier
      * one.
      */
     Animation anim;
     LinearLayout llStatus;
    TextView tvEmpHome;
     ImageView imgEmpHome;
     ImageView imgEmpReport;
     TextView tvEmpReport;
     TextView tvEmpSearch;
    ImageView imgEmpSearch;
     LinearLayout llEmpReport;
     LinearLayout llEmpSearch;
    ImageView imgEmpAddToken;
    TextView tvEmpAddToken;
    LinearLayout llEmpAddToken;
    TextView tvEnginMyToken;
    ImageView imgEnginMyToken;
    LinearLayout llEnginMyToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, because findViewById only finds views in
        // the current content view and returns null otherwise.
        setContentView(R.layout.base_bnv_activity);
        // Has to run before the role branch and the setOnClickListener calls below, which would
        // otherwise dereference null fields and throw a NullPointerException.
        initView();

        // Role names are compared with equalsIgnoreCase, so a stored "Operator" or "OPERATOR" also
        // selects the operator row. The preference is read again in each else-if, so the same key
        // is looked up up to three times.
        if (Pref.getStringValue(BaseBNVActivity.this, Const.loginRoleName, "").equalsIgnoreCase("operator")) {
            llEmpView.setVisibility(View.VISIBLE);
            llUserView.setVisibility(View.GONE);
            llEnginView.setVisibility(View.GONE);
        }
        else if (Pref.getStringValue(BaseBNVActivity.this, Const.loginRoleName, "").equalsIgnoreCase("engineer")) {
            llEnginView.setVisibility(View.VISIBLE);
            llUserView.setVisibility(View.GONE);
            llEmpView.setVisibility(View.GONE);
        }else if (Pref.getStringValue(BaseBNVActivity.this, Const.loginRoleName, "").equalsIgnoreCase("admin")) {
            llUserView.setVisibility(View.VISIBLE);
            llEmpView.setVisibility(View.GONE);
            llEnginView.setVisibility(View.GONE);
        }
        else{
            llUserView.setVisibility(View.VISIBLE);
            llEmpView.setVisibility(View.GONE);
            llEnginView.setVisibility(View.GONE);
        }
        // Listeners go on all fourteen tabs, including those in hidden rows. A GONE view receives
        // no touch events, so in practice only the tabs in the visible row can fire.
        llEnginHome.setOnClickListener(clickListener);
        llMyPurchase.setOnClickListener(clickListener);
        llHome.setOnClickListener(clickListener);
        llProfile.setOnClickListener(clickListener);
        llEmpTodayToken.setOnClickListener(clickListener);
        llEmpHome.setOnClickListener(clickListener);
        llEmpAddToken.setOnClickListener(clickListener);
        llEmpSearch.setOnClickListener(clickListener);
        llEmpReport.setOnClickListener(clickListener);
        llEnginMyToken.setOnClickListener(clickListener);
        llEnginNewToken.setOnClickListener(clickListener);
        llEnginReport.setOnClickListener(clickListener);
        llEnginStatus.setOnClickListener(clickListener);
        llStatus.setOnClickListener(clickListener);
    }

    // Each tab plays the press animation, then opens its screen in place of this one
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the tapped view's id. An id not listed below matches no case, so
            // nothing happens for it.
            switch (view.getId()) {
                case R.id.llEnginHome:
                    // loadAnimation builds a new Animation object from the icon_press resource on
                    // every tap, so no animation state carries over from a previous press.
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEnginHome.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Navigation waits for onAnimationEnd so the press animation finishes
                            // before the screen changes.
                            startActivity(new Intent(BaseBNVActivity.this, EnginHomeActivity.class));
                            // finish removes this screen after launching the next one, so tab
                            // switches replace the current activity instead of stacking copies on
                            // the back stack.
                            finish();
                            // Passing 0 for both the enter and exit animations suppresses the
                            // window transition, so the switch looks instant; it is called right
                            // after startActivity and finish, as the platform expects.
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;
                case R.id.llHome:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llHome.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The Home tab starts HomeActivity and then finishes this screen in
                            // the same way.
                            startActivity(new Intent(BaseBNVActivity.this, HomeActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;
                case R.id.llMyPurchase:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llMyPurchase.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The My Purchase tab starts MyPurchaseActivity.
                            startActivity(new Intent(BaseBNVActivity.this, MyPurchaseActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;
                case R.id.llProfile:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llProfile.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The Profile tab starts HomeActivity, the same target as the Home
                            // tab.
                            startActivity(new Intent(BaseBNVActivity.this, HomeActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEmpHome:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEmpHome.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The operator home tab starts EmpHomeActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EmpHomeActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEmpTodayToken:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEmpTodayToken.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEmpTodayToken starts EmpTodayTaskActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EmpTodayTaskActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEmpAddToken:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEmpAddToken.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEmpAddToken starts EmpAddTokenActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EmpAddTokenActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEmpSearch:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEmpSearch.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEmpSearch starts EmpReportActivity, the same activity the
                            // llEmpReport case opens.
                            startActivity(new Intent(BaseBNVActivity.this, EmpReportActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEmpReport:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEmpReport.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEmpReport starts EmpReportActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EmpReportActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEnginNewToken:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEnginNewToken.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEnginNewToken starts EnginNewTokenActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EnginNewTokenActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEnginMyToken:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEnginMyToken.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEnginMyToken starts EnginTaskListActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EnginTaskListActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEnginReport:
                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEnginReport.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEnginReport starts EnginReportActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EnginReportActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llEnginStatus:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llEnginStatus.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llEnginStatus starts EnginStatusActivity.
                            startActivity(new Intent(BaseBNVActivity.this, EnginStatusActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    break;

                case R.id.llStatus:

                    anim = AnimationUtils.loadAnimation(BaseBNVActivity.this, R.anim.icon_press);
                    llStatus.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // llStatus starts UserStatusActivity.
                            startActivity(new Intent(BaseBNVActivity.this, UserStatusActivity.class));
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    break;
            }
        }
    };

    /**
     * Binds each field to its view by id in base_bnv_activity. It depends on setContentView having
     * run first. If an id is absent from the layout, the matching field stays null, and for a tab
     * layout that surfaces as a NullPointerException when onCreate sets its listener.
     */
    private void initView() {
        // content_frame is looked up here along with the navigation views.
        frameLayout = findViewById(R.id.content_frame);
        llHome = findViewById(R.id.llHome);
        imgHome = findViewById(R.id.imgHome);
        tvHome = findViewById(R.id.tvHome);
        llProfile = findViewById(R.id.llProfile);
        tvProfile = findViewById(R.id.tvProfile);
        tvMyPurchase = findViewById(R.id.tvMyPurchase);
        imgProfile = findViewById(R.id.imgProfile);
        imgMyPurchase = findViewById(R.id.imgMyPurchase);
        llMyPurchase = findViewById(R.id.llMyPurchase);
        llEnginHome = findViewById(R.id.llEnginHome);
        llStatus = findViewById(R.id.llStatus);
        llEmpHome = findViewById(R.id.llEmpHome);
        llEmpTodayToken = findViewById(R.id.llEmpTodayToken);
        imgEmpHome = findViewById(R.id.imgEmpHome);
        tvEmpHome = findViewById(R.id.tvEmpHome);
        llEmpAddToken = findViewById(R.id.llEmpAddToken);
        imgEmpAddToken = findViewById(R.id.imgEmpAddToken);
        tvEmpAddToken = findViewById(R.id.tvEmpAddToken);
        llEmpReport = findViewById(R.id.llEmpReport);

        imgEmpReport = findViewById(R.id.imgEmpReport);
        tvEmpReport = findViewById(R.id.tvEmpReport);
        tvEmpSearch = findViewById(R.id.tvEmpSearch);
        imgEmpSearch = findViewById(R.id.imgEmpSearch);

        llEmpSearch = findViewById(R.id.llEmpSearch);

        // These three row containers are the only views whose visibility onCreate changes.
        llUserView = findViewById(R.id.llUserView);
        llEmpView = findViewById(R.id.llEmpView);
        llEnginView = findViewById(R.id.llEnginView);

        imgEnginHome = findViewById(R.id.imgEnginHome);
        tvEnginHome = findViewById(R.id.tvEnginHome);
        tvEnginReport = findViewById(R.id.tvEnginReport);
        imgEnginReport = findViewById(R.id.imgEnginReport);
        tvEnginStatus = findViewById(R.id.tvEnginStatus);
        imgEnginStatus = findViewById(R.id.imgEnginStatus);
        tvEnginNewToken = findViewById(R.id.tvEnginNewToken);
        imgEnginNewToken = findViewById(R.id.imgEnginNewToken);
        tvEmpTodayToken = findViewById(R.id.tvEmpTodayToken);
        imgEmpTodayToken = findViewById(R.id.imgEmpTodayToken);
        imgStatus = findViewById(R.id.imgStatus);
        tvStatus = findViewById(R.id.tvStatus);


        // Tab layouts for the engineer row; the listener cases for llEnginReport, llEnginNewToken
        // and llEnginStatus call startAnimation on these fields, so they must be bound before any
        // tap.
        llEnginReport = findViewById(R.id.llEnginReport);
        llEnginNewToken = findViewById(R.id.llEnginNewToken);
        llEnginStatus = findViewById(R.id.llEnginStatus);

        imgEnginMyToken = findViewById(R.id.imgEnginMyToken);
        tvEnginMyToken = findViewById(R.id.tvEnginMyToken);
        // Bound last; onCreate sets the listener on this field, so it must be assigned here before
        // onCreate continues.
        llEnginMyToken = findViewById(R.id.llEnginMyToken);

    }

    // Exits only when BACK is pressed twice within one second
    @Override
    public void onBackPressed() {
        // Exits when the previous press was less than 1000 ms ago. For example, a press at 5000 ms
        // shows the toast and stores 5000; a press at 5800 gives 6000 > 5800 and exits, while a
        // press at 6200 gives 6000 > 6200, which is false, so the toast shows again.
        if (backPressed + 1000 > System.currentTimeMillis()) {
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, rather than only this screen.
            finishAffinity();
        } else
            Toast.makeText(this, "Press BACK again to exit.", Toast.LENGTH_SHORT).show();

        // The timestamp is updated on every press, including one that only shows the toast. In the
        // example, the press at 6200 therefore opens a new one-second window that ends at 7200.
        backPressed = System.currentTimeMillis();
    }
}
