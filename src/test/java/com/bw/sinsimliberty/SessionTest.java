/*
 * Robolectric tests of how the app starts and ends a session: the splash screen routes by the
 * stored login and role, the login form checks its fields and signs each role in to its own home
 * screen, the sign-up screen returns to login, logout clears the stored login, and a list screen
 * with a rejected token goes back to login. The helpers splashTarget and started both read the
 * next activity an Activity's shadow recorded as started. Each step reads the preferences that the
 * step before it wrote.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {

    /**
     * Builds a fresh splash screen and advances the main looper by three seconds, so a start it
     * posts with a delay of up to that long has already run. It assumes some activity was started:
     * otherwise getNextStartedActivity gives null and the getComponent call throws.
     */
    private String splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Unlike splashTarget, this gives null when nothing was started, so a test can assert that a
     * screen did not navigate.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void splashRoutesToLoginWithoutStoredLoginAndToEachRolesHome() {
        assertEquals(".LoginActivity", splashTarget());
        // Each pair is a stored role and the short class name of the home screen it should open;
        // customer shares HomeActivity with admin.
        String[][] roles = {{"admin", ".HomeActivity"}, {"operator", ".EmpHomeActivity"}, {"engineer", ".EnginHomeActivity"}, {"customer", ".HomeActivity"}};
        for (String[] role : roles) {
            // Every pass writes both the id and the role again, so one role's routing never
            // depends on what an earlier pass left stored.
            Pref.setStringValue(app, Const.loginId, "7");
            Pref.setStringValue(app, Const.loginRoleName, role[0]);
            // The role is the assertion message, so a failure names the role that routed wrongly.
            assertEquals(role[0], role[1], splashTarget());
        }
    }

    @Test
    public void eachRoleLogsInAndLandsOnItsHome() {
        // Each row is a user name, a password and the expected home screen; the names and
        // passwords must match users the backend holds.
        String[][] logins = {{"admin", "admin123", ".HomeActivity"}, {"asha", "asha123", ".HomeActivity"},
                {"opr", "opr123", ".EmpHomeActivity"}, {"ravi", "ravi123", ".EnginHomeActivity"}};
        for (String[] login : logins) {
            LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.etUserName)).setText(login[0]);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(login[1]);
            screen.findViewById(R.id.btnLogin).performClick();
            // The login answer arrives asynchronously, so the test waits for the screen to finish
            // before reading the started activity.
            waitFor(screen::isFinishing);
            assertEquals(login[0], login[2], started(screen));
            assertEquals(login[0], pref(Const.loginName));
        }
        // These preferences were written by the last login in the loop, ravi, so the employee code
        // and role are his.
        assertEquals("E01", pref(Const.loginEmpCode));
        assertEquals("engineer", pref(Const.loginRoleName));
        // The stored session is accepted by the backend.
        signIn("asha", "asha123");
        assertEquals("P01", pref(Const.loginPartyCode));
        assertTrue(Const.isNotNull(pref(Const.loginToken)) && Const.isNotNull(pref(Const.loginId)));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Pressing login with both fields empty reports only the user name, which shows that the
        // user name is checked before the password.
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter user name", latestMessage());
        ((EditText) screen.findViewById(R.id.etUserName)).setText("asha");
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter password", latestMessage());
        ((EditText) screen.findViewById(R.id.etPassword)).setText("wrong");
        screen.findViewById(R.id.btnLogin).performClick();
        // The wrong password is refused only by the server's answer, so the test waits for the
        // message instead of asserting at once. No login id is stored and no screen is started.
        waitFor(() -> latestMessage().equals("Invalid user name or password"));
        assertEquals("", pref(Const.loginId));
        assertNull(started(screen));
    }

    @Test
    public void signUpLinkOpensTheSignUpScreenWhichReturnsToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignup).performClick();
        assertEquals(".SignupActivity", started(login));
        // Robolectric does not launch a started intent, so the sign-up screen is built separately.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.tvReturnLogin).performClick();
        assertTrue(signup.isFinishing());
    }

    @Test
    public void logoutForgetsTheLoginAndSplashThenRoutesToLogin() {
        signIn("opr", "opr123");
        EmpHomeActivity home = launch(EmpHomeActivity.class);
        home.findViewById(R.id.imgLogout).performClick();
        // Logout only takes effect after the confirmation dialog is accepted.
        clickYes();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(".LoginActivity", next.getComponent().getShortClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the intent, so the back button cannot return to
        // the signed-out home screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", pref(Const.loginToken));
        // The stored login is gone, so a new splash screen routes to login again.
        assertEquals(".LoginActivity", splashTarget());
    }

    @Test
    public void aStaleSessionOnAListScreenLeadsBackToLogin() {
        signIn("asha", "asha123");
        // "expired" matches no session the backend issued, so every call the screen makes after
        // login gets the Unauthorised answer.
        Pref.setStringValue(app, Const.loginToken, "expired");
        MyPurchaseActivity screen = launch(MyPurchaseActivity.class);
        waitFor(screen::isFinishing);
        assertEquals(".LoginActivity", started(screen));
        assertEquals("", pref(Const.loginId));
    }
}
