/*
 * Reads and writes typed values, string lists and key removals in one private preferences file,
 * all through synchronized static methods. Each method first opens the file into the shared field
 * and then reads or edits it; every method except getListString clears that field before
 * returning. Writes use commit, so each write is stored before its call returns.
 */
package com.bw.sinsimliberty.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers over the Const.PREF_FILE preferences, opened in private mode on every call; most
 * methods null the shared field afterward, so each holds the class lock while it uses the field.
 */
public class Pref {
    /**
     * Holds a usable value only between openPref and the end of the same synchronized call, so it
     * should not be read anywhere else.
     */
    private  static  SharedPreferences sharedPreferences;

    private static void openPref(Context context){
        // Overwrites the shared field on every call, which is why each caller runs under the class
        // lock.
        sharedPreferences = context.getSharedPreferences(Const.PREF_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized String getStringValue (Context context,@NonNull String key, @Nullable  String defValue){
        openPref(context);
        String strValue = sharedPreferences.getString(key, defValue);
        sharedPreferences=null;
        return strValue;
    }

    public static synchronized void setStringValue (Context context,@NonNull String key,@Nullable String value){
        openPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit blocks until the write is stored and returns whether it succeeded; that result is
        // not checked here.
        editor.commit();
        sharedPreferences=null;
    }

    public static synchronized int getIntValue (Context context, @NonNull String key,@Nullable int defValue){
        openPref(context);
        int intValue = sharedPreferences.getInt(key, defValue);
        sharedPreferences=null;
        return intValue;
    }
    public static synchronized Integer setIntValue (Context context,@NonNull String key,@Nullable int value){
        openPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
        sharedPreferences=null;
        // Always returns null, so callers get no value back from this setter.
        return null;
    }

    public static synchronized boolean getBooleanValue (Context context,@NonNull String key,@Nullable boolean defValue){
        openPref(context);
        boolean boolValue = sharedPreferences.getBoolean(key, defValue);
        sharedPreferences=null;
        return boolValue;
    }

    public static synchronized void setBooleanValue (Context context,@NonNull String key,@Nullable boolean value){
        openPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        sharedPreferences=null;
    }

    // List items are stored as one string joined by a rarely used separator
    public static synchronized void putListString(Context context,@NonNull String key, @Nullable ArrayList<String> stringList){
        // A null list becomes an empty array, which joins to the empty string; for example, a list
        // holding "a" and "b" is stored as "a", the separator, then "b".
        String[] myStringList = stringList == null ? new String[0] : stringList.toArray(new String[stringList.size()]);
        openPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, TextUtils.join("‚‗‚", myStringList));
        editor.commit();
        sharedPreferences=null;
    }

    public static synchronized ArrayList<String> getListString(Context context, @NonNull String key){
        openPref(context);
        // A missing key reads as "", and TextUtils.split gives an empty array for it, so a list
        // holding one empty string also reads back as an empty list.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(sharedPreferences.getString(key, ""), "‚‗‚")));
    }

    public static synchronized void removeValue(Context context, @NonNull String key){
        openPref(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing a key that is absent still commits and leaves the file unchanged.
        editor.remove(key);
        editor.commit();
        sharedPreferences=null;
    }
}
