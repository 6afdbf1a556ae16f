/*
 * Owns the SQLite file info_mcd.db, which keeps one Mycard row per paid MyCard result until the
 * server confirms it. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.norlavex.support.mycard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MyCardDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "info_mcd.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, so any rows still waiting
     * for a server confirmation are lost.
     */
    private static final int DATABASE_VERSION = 5;

    MyCardDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            dropTable(db, "Mycard");
            createTable(db);
        }
    }

    /**
     * The composite key (authCode, myCardTradeNo) lets a replace overwrite a stored result instead
     * of adding a second row. extra_1 holds the product id.
     */
    private void createTable(SQLiteDatabase db) {
        //创建order info表
        db.execSQL("CREATE TABLE IF NOT EXISTS Mycard(" +
                "authCode VARCHAR NOT NULL, " +
                "amount VARCHAR NOT NULL, " +
                "myCardTradeNo VARCHAR NOT NULL, " +
                "facTradeSeq VARCHAR NOT NULL, " +
                "currency VARCHAR NOT NULL, " +
                "myCardType VARCHAR NOT NULL, " +
                "promoCode VARCHAR NOT NULL, " +
                "payResult VARCHAR NOT NULL, " +
                "paymentType VARCHAR NOT NULL, " +
                "returnCode VARCHAR NOT NULL, " +
                "returnMsg VARCHAR NOT NULL, " +
                "extra_1 TEXT, extra_2 TEXT, extra_3 TEXT, extra_4 TEXT, extra_5 TEXT, " +
                "PRIMARY KEY (authCode,myCardTradeNo))"
        );
    }

    private void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

}
