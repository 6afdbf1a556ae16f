/*
 * Keeps the OneStore purchases whose notify the server has not yet confirmed, one "OneStore" row
 * per txid in info_one.db, in the same shape as the MyCard and Google Play stores.
 */
package com.norlavex.support.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OneStoreDBManager {

    private static class OneStoreDBHelper extends SQLiteOpenHelper {
        OneStoreDBHelper(Context context) {
            super(context, "info_one.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS OneStore(" +
                    "txid VARCHAR NOT NULL, " +
                    "receipt TEXT, " +
                    "time VARCHAR, " +
                    "orderId VARCHAR, " +
                    "appId VARCHAR, " +
                    "sandbox VARCHAR, " +
                    "purchaseData TEXT, " +
                    "PRIMARY KEY (txid))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SQLiteDatabase db;

    public OneStoreDBManager(Context context) {
        db = new OneStoreDBHelper(context).getWritableDatabase();
    }

    public void tableReplace(String table, String nullColumnHack, ContentValues value) {
        db.replace(table, nullColumnHack, value);
    }

    public void tableDelete(String table, String whereClause, String[] whereArgs) {
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * The cursor reads through this manager's connection, so closeDB must wait until it is done.
     */
    public Cursor tableSelect(String table) {
        return db.query(table, null, null, null, null, null, null);
    }

    public void closeDB() {
        db.close();
    }
}
