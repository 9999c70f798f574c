/*
 * Each test gets its own backend server on a free port, Const.BaseUrl pointing at it, the local
 * time moved to about noon and any stale progress dialog cleared; the server stops after the test.
 * The helpers drive screens the way a user would and wait on the main looper for asynchronous
 * replies. waitFor is the common step: it idles the looper until a condition holds or ten seconds
 * pass. Other helpers read what screens, dialogs, preferences, the Firebase database and the
 * backend's own token list hold.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;
import backend.BackendServer;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the backend stand-in on a free loopback port for each test and points the app at it. */
public abstract class AppTestBase {

    protected BackendServer server;
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Every test starts at local noon, so code that reads the time of day sees the same hour
        // on every run.
        atLocalHour(12);
        // A progress dialog an earlier test left open belongs to that test's windows.
        Field progress = Const.class.getDeclaredField("progress");
        // The field is private, so reflection is needed; clearing it stops showProgress from
        // dismissing a dialog of a window that no longer exists.
        progress.setAccessible(true);
        progress.set(null, null);
        // Port 0 lets the system choose a free port, and baseUrl reports the one chosen.
        server = new BackendServer(0);
        backend = server.backend;
        // BaseUrl is static, so every request the app makes during this test reaches this server.
        Const.BaseUrl = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Moves the default time zone so that the local time is now about the given hour. */
    protected static void atLocalHour(int hour) {
        // The value is the wanted hour minus the current UTC time of day, in milliseconds.
        // Example: at 20:00 UTC, hour 12 gives -8 hours, so the zone becomes GMT-08:00.
        long offset = hour * 3600000L - System.currentTimeMillis() % 86400000L;
        // These two steps keep the offset in the range from just above -12 hours up to +12 hours.
        // Example: at 23:30 UTC, hour 12 gives -11.5 hours, written as GMT-11:30.
        if (offset > 12 * 3600000L) offset -= 86400000L;
        if (offset <= -12 * 3600000L) offset += 86400000L;
        // The offset is cut to whole minutes, so the local time is within a minute of the hour.
        long minutes = Math.abs(offset) / 60000;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60)));
    }

    protected static String today(String pattern) {
        // LocalDate.now uses the default zone that atLocalHour set, so the date matches what the
        // app sees.
        return LocalDate.now().format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs callbacks that Volley threads posted to the main looper, and the 10 ms
            // sleep gives those threads time to finish.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** Signs in through the login screen, as a user would. */
    protected void signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Sign-in counts as done once the login screen finishes itself; a failed login runs out
        // the ten seconds and fails the test.
        waitFor(login::isFinishing);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the create, start and resume steps, and the idle lets work they posted run
        // before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    protected static void waitForRows(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // An exact 1080 by 20000 pixel layout is tall enough for every row to be bound, so row can
        // find the holders afterwards.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The item view of a row, once the list has laid it out. */
    protected static View row(RecyclerView list, int position) {
        // The holder exists only after waitForRows or another layout has bound that position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the newest framework AlertDialog, once one shows. */
    protected static String latestMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void clickYes() {
        // This does not wait; the dialog has to be showing already.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the row showing the given text in a dialog's list. */
    protected static void pick(Dialog dialog, int listId, String item) {
        ListView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                // The row view passed in is built freshly by the adapter, and the position is also
                // used as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    /** Taps the row showing the given text in the status picker, whose rows toggle themselves. */
    protected static void tapItem(Dialog dialog, String item) {
        ListView list = dialog.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(item)) {
                // The click goes to the row view itself, since these rows handle their own clicks;
                // unlike pick, the looper is not idled afterwards.
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    /** Runs the list's pull-to-refresh listener, as a swipe down does. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls it directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The value of a node of the Firebase stand-in, as a listener reads it. */
    protected static Map<?, ?> firebaseNode(String path) {
        Object[] value = new Object[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The first delivered value is stored here; if none arrives during the idle, the
                // method returns null.
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(getMainLooper()).idle();
        // The listener is removed, so later changes do not keep writing into the array.
        ref.removeEventListener(listener);
        return (Map<?, ?>) value[0];
    }

    protected String pref(String key) {
        return Pref.getStringValue(app, key, "");
    }

    protected Map<String, String> token(String id) {
        // Searches the backend's own token list by TOKEN_ID; it returns null when no token has
        // that id.
        for (Map<String, String> t : backend.tokens) {
            if (t.get("TOKEN_ID").equals(id)) return t;
        }
        return null;
    }

    /** A token as the app's list screens hold it: lower-cased keys, JSON null as "null". */
    protected HashMap<String, String> listRow(String tokenId, boolean get) throws Exception {
        // The backend is asked directly, with the signed-in user's stored token, and only the
        // first row of Data is kept; the get flag is passed on as it is.
        JSONObject row = backend.handle("TokenMasList", params("TokenNo", pref(Const.loginToken), "TokenID", tokenId), get)
                .getJSONArray("Data").getJSONObject(0);
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString writes a JSON null as "null", the same text the list screens hold.
            map.put(key.toLowerCase(), row.optString(key));
        }
        return map;
    }

    protected static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments go key, value, key, value; a later duplicate key overwrites the earlier one,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
