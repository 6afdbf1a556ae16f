package com.norlavex.platform.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlavex.platform.a.AGPPlayer;

/**
 * SQLite store of the accounts that logged in on this device, one row per egls uid. Account names
 * are stored encoded (AppUtil.enCode); no password is stored, a saved account logs in again with
 * its token.
 */
public class AGPAccountDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "egls_agp_accounts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "accounts";

    public AGPAccountDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_type TEXT, login_type TEXT, user_account TEXT, egls_account TEXT, "
                + "user_password TEXT, egls_uid TEXT UNIQUE, channel_uid TEXT, egls_token TEXT, "
                + "channel_token TEXT, extra_3 TEXT, login_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves the player under its egls uid, replacing the earlier row of that uid, and makes it the
     * most recent account.
     */
    public void savePlayer(AGPPlayer player) {
        ContentValues values = new ContentValues();
        values.put("account_type", player.getAccountType());
        values.put("login_type", player.getLoginType());
        values.put("user_account", player.getUserAccount());
        values.put("egls_account", player.getEglsAccount());
        values.put("user_password", "");
        values.put("egls_uid", player.getEglsUid());
        values.put("channel_uid", player.getChannelUid());
        values.put("egls_token", player.getEglsToken());
        values.put("channel_token", player.getChannelToken());
        values.put("extra_3", player.getNickName());
        values.put("login_time", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All saved accounts, most recent first, with the columns the sign-in screen reads by name.
     * The caller closes the cursor.
     */
    public Cursor queryAccounts() {
        return getReadableDatabase().query(TABLE, new String[]{"account_type", "login_type",
                        "user_account", "egls_account", "user_password", "egls_uid", "channel_uid",
                        "egls_token", "channel_token", "extra_3"},
                null, null, null, null, "login_time DESC, _id DESC");
    }

    /**
     * The player of the cursor's current row. Columns are read by name; getColumnIndex returns -1
     * for a missing column, so the cursor must hold all ten columns of queryAccounts.
     */
    public static AGPPlayer readPlayer(Cursor cursor) {
        AGPPlayer player = new AGPPlayer();
        player.setAccountType(cursor.getString(cursor.getColumnIndex("account_type")));
        player.setLoginType(cursor.getString(cursor.getColumnIndex("login_type")));
        player.setUserAccount(cursor.getString(cursor.getColumnIndex("user_account")), false);
        player.setEglsAccount(cursor.getString(cursor.getColumnIndex("egls_account")), false);
        player.setPassword(cursor.getString(cursor.getColumnIndex("user_password")), false);
        player.setEglsUid(cursor.getString(cursor.getColumnIndex("egls_uid")));
        player.setChannelUid(cursor.getString(cursor.getColumnIndex("channel_uid")));
        player.setEglsToken(cursor.getString(cursor.getColumnIndex("egls_token")));
        player.setChannelToken(cursor.getString(cursor.getColumnIndex("channel_token")));
        player.setNickName(cursor.getString(cursor.getColumnIndex("extra_3")));
        return player;
    }
}
