/*
 * Shows an untitled dialog whose only content is a spinner centred on a transparent window, and it
 * ignores the back key. onCreate builds the view tree in code with no layout resource. A private
 * helper finds an unpaused activity by reading internal ActivityThread state through reflection.
 */
package com.bw.sinsimliberty.Class;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.Map;

public class CustomDialog extends Dialog {

    private Context objContext;

    public CustomDialog(Context context) {
        super(context);
        this.objContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView below, because requesting a window feature after
        // content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout objLinearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        objLinearLayout.setLayoutParams(layoutParams);
        objLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        objLinearLayout.setGravity(Gravity.CENTER);

        ProgressBar objProgressBar = new ProgressBar(getContext());
        objLinearLayout.addView(objProgressBar);
        setContentView(objLinearLayout);

        // Replaces the default dialog frame, so only the spinner is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true marks back as handled, so the dialog stays open; every other key falls
        // through to the default Dialog handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Ignore and consume. Do nothing
            return true;
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Reads the hidden mActivities map of the current ActivityThread and returns the activity of
     * the first record whose paused field is false. It returns null if the map is null, if no
     * record is unpaused, or if any reflective step throws, for example when a field name is
     * absent on the running platform.
     */
    private Activity getActivity() {

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            if (activities == null)
                return null;

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }
}
