/*
 * Wraps one writable handle on the purchase database for inserts, replaces, deletes and lookups.
 * The constructor opens the database through GooglePlayDBHelper, so creating the first manager
 * also creates or upgrades the table. Each write runs in its own transaction and swallows any
 * exception, which leaves the table unchanged. Lookups return open Cursors that the caller must
 * close, and closeDB ends use of the shared handle.
 */
package com.norlavex.support.google.play;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GooglePlayDBManager {
    private GooglePlayDBHelper helper;
    /**
     * Opened once in the constructor and reused by every method until closeDB.
     */
    private SQLiteDatabase db;

    /**
     * 构造函数
     */
    public GooglePlayDBManager(Context context) {
        helper = new GooglePlayDBHelper(context);
        // getWritableDatabase may create or upgrade the database file here, so construction does
        // disk work on the calling thread.
        db = helper.getWritableDatabase();
    }

    /**
     * 表插入
     *
     * @param tableName   表名
     * @param nullColumnHack 字段
     * @param values       值
     */
    public void tableInsert(String tableName, String nullColumnHack, ContentValues values) {
        if (db != null) {
            db.beginTransaction();
            try {
                // SQLiteDatabase.insert returns -1 instead of throwing on a conflict such as a
                // repeated extra_1, and that return value is discarded here.
                db.insert(tableName, nullColumnHack, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached, so an
                // exception thrown inside the try rolls the write back.
                db.endTransaction();
            }
        }
    }

    /**
     * 表插入或替换
     *
     * @param tableName   表名
     * @param nullColumnHack 字段
     * @param initialValues  值
     */
    public void tableReplace(String tableName, String nullColumnHack, ContentValues initialValues) {
        if (db != null) {
            db.beginTransaction();
            try {
                // replace removes any row with the same extra_1 key before inserting, so this acts
                // as an upsert keyed on the developer payload.
                db.replace(tableName, nullColumnHack, initialValues);
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 删除表数据
     *
     * @param tableName   表名
     * @param whereClause 过滤条件
     * @param whereArgs   过滤条件
     */
    public void tableDelete(String tableName, String whereClause, String[] whereArgs) {
        if (db != null) {
            db.beginTransaction();
            try {
                // A null whereClause removes every row in the table.
                db.delete(tableName, whereClause, whereArgs);
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 查询表所有数据
     *
     * @param tableName 表名
     * @return Cursor
     */
    public Cursor tableSelectAll(String tableName) {
        // The table name is joined into the SQL as is. The returned Cursor belongs to the caller,
        // and unlike the write methods these reads do not check db for null.
        return db.rawQuery("SELECT * FROM " + tableName, null);
    }

    /**
     * 通过开发者透传的值查询表
     *
     * @return Cursor
     */
    public Cursor tableSelectWidthDeveloperPayload(String tableName, String payload) {
        // extra_1 is the primary key, so at most one row matches.
        return db.query(tableName, null, "extra_1=?", new String[]{payload}, null, null, null);
    }

    /**
     * 通过订单号查询表
     *
     * @return Cursor
     */
    public Cursor tableSelectWidthGoogleOrderId(String tableName, String orderId) {
        return db.query(tableName, null, "orderId=?", new String[]{orderId}, null, null, null);
    }

    /**
     * 通过purchaseToken查询表
     *
     * @return Cursor
     */
    public Cursor tableSelectWidthPurchaseToken(String tableName, String purchaseToken) {
        // The purchase token is stored in the extra_4 column.
        return db.query(tableName, null, "extra_4=?", new String[]{purchaseToken}, null, null, null);
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        if (db != null) {
            // Any later call on this manager uses the closed handle, so a new manager is needed to
            // reopen the database.
            db.close();
        }
    }

}
