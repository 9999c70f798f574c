/*
 * Stores location samples in one SQLite table and returns them as JSON arrays for upload.
 * insertRecord adds rows one at a time and deleteAll wipes them. getAllRecord reads every row
 * newest-first, and getAllRecordByDate reads the rows whose date matches exactly. Every column
 * except the id holds text.
 */
package com.bw.sinsimliberty.Class;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bw.sinsimliberty.Utils.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "SinSimLiberty.db";
    public static final String CONTACTS_TABLE_NAME = "LibertyTable";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LONGG = "longg";
    public static final String COLUMN_PARTY_LOC = "party_loc";

    public DBHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table and every stored row
        // before recreating it.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an integer primary key, so SQLite assigns it when insertRecord leaves it out.
        db.execSQL("create table "+CONTACTS_TABLE_NAME+" (id integer primary key, date text,lat text,longg text,party_loc text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Values go in exactly as passed; the lng argument lands in the longg column.
     */
    public void insertRecord (String date, String lat, String lng,String party_loc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", date);
        contentValues.put("lat", lat);
        contentValues.put("longg", lng);
        contentValues.put("party_loc", party_loc);
        db.insert(CONTACTS_TABLE_NAME, null, contentValues);
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME,null,null);
    }

    /**
     * Emits one JSON object per row, in descending id order, with longg exposed under the key lng.
     * When isShowDate is false the date key is left out, and party_loc appears only when
     * Const.isNotNull accepts it. An empty table yields an empty array.
     */
    public JSONArray getAllRecord(boolean isShowDate) {
        JSONArray data = new JSONArray();
        JSONObject record;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + CONTACTS_TABLE_NAME + " order by id desc", null);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        c.moveToFirst();
        while(c.isAfterLast() == false){
            record = new JSONObject();

            try {
                if(isShowDate) record.put("date", c.getString(c.getColumnIndex(COLUMN_DATE)));
                record.put("lat", c.getString(c.getColumnIndex(COLUMN_LAT)));
                record.put("lng", c.getString(c.getColumnIndex(COLUMN_LONGG)));
                if (Const.isNotNull(c.getString(c.getColumnIndex(COLUMN_PARTY_LOC))))
                record.put("party_loc", c.getString(c.getColumnIndex(COLUMN_PARTY_LOC)));

                data.put(record);
            } catch (JSONException e) {
                // A row whose put throws is skipped; moveToNext below still advances past it.
                e.printStackTrace();
            }

            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Same mapping as getAllRecord, but filtered by an exact string match on date, which is bound
     * as a query argument rather than concatenated. Rows come back without an ORDER BY, and date
     * and party_loc are always written.
     */
    public JSONArray getAllRecordByDate(String date) {
        JSONArray data = new JSONArray();
        JSONObject record;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + CONTACTS_TABLE_NAME + " where date = ?", new String[]{date});
        c.moveToFirst();
        while(c.isAfterLast() == false){
            record = new JSONObject();

            try {
                record.put("date", c.getString(c.getColumnIndex(COLUMN_DATE)));
                record.put("lat", c.getString(c.getColumnIndex(COLUMN_LAT)));
                record.put("lng", c.getString(c.getColumnIndex(COLUMN_LONGG)));
                record.put("party_loc", c.getString(c.getColumnIndex(COLUMN_PARTY_LOC)));

                data.put(record);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            c.moveToNext();
        }
        c.close();

        return data;
    }
}
