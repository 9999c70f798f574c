package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {

    private Class<?> splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashRoutesToLoginWithoutStoredLoginAndToEachRolesHome() {
        assertEquals(LoginActivity.class, splashTarget());
        String[][] roles = {{"admin", "HomeActivity"}, {"operator", "EmpHomeActivity"}, {"engineer", "EnginHomeActivity"}, {"customer", "HomeActivity"}};
        for (String[] role : roles) {
            Pref.setStringValue(app, Const.loginId, "7");
            Pref.setStringValue(app, Const.loginRoleName, role[0]);
            assertEquals(role[0], "com.bw.sinsimliberty." + role[1], splashTarget().getName());
        }
    }
}
