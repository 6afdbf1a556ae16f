/*
 * Opens a local SQLite database that holds one purchase table, "GooglePlay", with app id, order
 * id, signature, data, purchase time and five extra columns, keyed by extra_1. The table is
 * created on first open and rebuilt empty whenever the schema version rises.
 */
package com.norlavex.support.google.play;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class GooglePlayDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "info_gms.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and that drops
     * every stored row.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * 构造函数
     */
    GooglePlayDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "GooglePlay");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a higher version triggers the rebuild. Rows are discarded, not migrated.
        if (newVersion > oldVersion) {
            dropTable(db, "GooglePlay");
            createTable(db, "GooglePlay");
        }
    }

    /**
     * 创建表
     *
     * @param db        SQLiteDatabase
     * @param tableName 表名
     */
    private void createTable(SQLiteDatabase db, String tableName) {
        // The table name is joined into the statement without quoting, so it must be a valid SQL
        // identifier. IF NOT EXISTS makes a repeated call harmless. With extra_1 as the primary
        // key, two rows can never share an extra_1 value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(" +
                "appId VARCHAR NOT NULL, " +
                "orderId VARCHAR, " +
                "signature VARCHAR, " +
                "data VARCHAR, " +
                "purchaseTime VARCHAR, " +
                "extra_1 VARCHAR NOT NULL, " +
                "extra_2 TEXT, " +
                "extra_3 TEXT, " +
                "extra_4 TEXT, " +
                "extra_5 TEXT, " +
                "PRIMARY KEY (extra_1))");
    }

    /**
     * 删除表
     *
     * @param db        SQLiteDatabase
     * @param tableName 表名
     */
    private void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

}
