/*
 * Starts the backend server on port 8085, the port Const.BaseUrl already names, then runs
 * SplashActivity under Robolectric until it starts its next screen. That screen is built from the
 * same intent and given about a second of main-looper time for network replies. Its visible text
 * is then printed, and the server is stopped in all cases.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the backend stand-in on 127.0.0.1:8085 (Const.BaseUrl), then SplashActivity
 * in Robolectric, printing the screen it reaches. Run with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(8085);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Advancing the main-looper clock three seconds lets work the splash screen posted
            // with a delay run, including starting the next screen.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The class is taken from the started intent, so whichever screen the splash chose is
            // the one launched.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the same intent gives the screen the extras the splash put in it.
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            // About a second of idling and sleeping lets replies from Volley's background threads
            // reach the main looper and update the screen.
            for (int i = 0; i < 100; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("Screen reached: " + type.getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            // Stopping in finally frees the port even when a step above throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text is printed when present; an empty EditText shows its hint in brackets, and
            // other empty text views print nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first, so lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
