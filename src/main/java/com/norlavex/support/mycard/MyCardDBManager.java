/*
 * Opens the writable MyCard database as soon as it is constructed, then runs single insert,
 * replace, delete and select-all calls on it. Each write runs in its own transaction. Callers
 * create one manager per operation and call closeDB when they are done.
 */
package com.norlavex.support.mycard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class MyCardDBManager {

    private MyCardDBHelper helper;
    private SQLiteDatabase db;

    public MyCardDBManager(Context context) {
        helper = new MyCardDBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Add data
     *
     * @param table         The table to insert the row into
     * @param nullColumnHack Optional; may be null
     * @param value         ContentValues
     */
    public void tableInsert(String table, String nullColumnHack, ContentValues value) {
        if (db != null) {
            // setTransactionSuccessful is reached only if the write does not throw, so
            // endTransaction commits a completed write and rolls back otherwise.
            db.beginTransaction();
            try {
                db.insert(table, nullColumnHack, value);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * If the value already exists, update this data, otherwise insert new data
     *
     * @param table         The table to insert the row into
     * @param nullColumnHack Optional; may be null
     * @param value         ContentValues
     */
    public void tableReplace(String table, String nullColumnHack, ContentValues value) {
        if (db != null) {
            db.beginTransaction();
            try {
                // This is SQLite INSERT OR REPLACE: a row with the same authCode and myCardTradeNo
                // is removed, and the new values are inserted.
                db.replace(table, nullColumnHack, value);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete data
     *
     * @param table       The table to delete rows from
     * @param whereClause Optional; may be null
     * @param whereArgs   You may include ?s in where clause in the query,which will be replaced by the values from whereArgs
     */
    public void tableDelete(String table, String whereClause, String[] whereArgs) {
        if (db != null) {
            db.beginTransaction();
            try {
                // Every row that matches the clause is deleted. A null whereClause deletes all
                // rows.
                db.delete(table, whereClause, whereArgs);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Query data
     *
     * @param table All data in the specified table
     * @return Cursor
     */
    public Cursor tableSelect(String table) {
        String sql = "SELECT * FROM " + table;
        // The returned cursor reads through this manager's connection, so closeDB must not be
        // called until the caller has finished with the cursor.
        return db.rawQuery(sql, null);
    }

    public void closeDB() {
        if (db != null) {
            db.close();
        }
    }
}
