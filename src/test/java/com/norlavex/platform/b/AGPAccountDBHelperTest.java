/*
 * Saves three players through AGPAccountDBHelper, the third with the first one's uid, and reads
 * them back through queryAccounts. The assertions pin one row per uid, newest save first, and the
 * later token replacing the earlier one. They also pin encoded accounts, an empty password column
 * and the presence of the channel columns.
 */
package com.norlavex.platform.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.support.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AGPAccountDBHelperTest {

    private static AGPPlayer player(String uid, String account, String token) {
        AGPPlayer player = new AGPPlayer();
        player.setAccountType("1");
        player.setLoginType("mail");
        // The true flag is passed for account and password alike; the cursor below gives the
        // account encoded and the password empty.
        player.setUserAccount(account, true);
        player.setEglsAccount(account, true);
        player.setPassword("secret", true);
        player.setEglsUid(uid);
        player.setEglsToken(token);
        player.setNickName("");
        return player;
    }

    @Test
    public void savedAccountsComeBackThroughTheScreenColumnsNewestFirst() throws Exception {
        AGPAccountDBHelper store = new AGPAccountDBHelper(RuntimeEnvironment.getApplication());
        store.savePlayer(player("10001", "ann@example.com", "t1"));
        // The short sleeps keep the saves from sharing one clock reading, so newest-first order is
        // settled.
        Thread.sleep(5);
        store.savePlayer(player("10002", "bob@example.com", "t2"));
        Thread.sleep(5);
        store.savePlayer(player("10001", "ann@example.com", "t3"));

        Cursor cursor = store.queryAccounts();
        // Two rows, not three: the third save replaced the row for uid 10001.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(cursor.getColumnIndex("account_type")));
        assertEquals("mail", cursor.getString(cursor.getColumnIndex("login_type")));
        assertEquals("ann@example.com", AppUtil.deCode(cursor.getString(cursor.getColumnIndex("user_account"))));
        assertEquals("ann@example.com", AppUtil.deCode(cursor.getString(cursor.getColumnIndex("egls_account"))));
        // The password was saved but this column reads empty.
        assertEquals("", cursor.getString(cursor.getColumnIndex("user_password")));
        assertEquals("10001", cursor.getString(cursor.getColumnIndex("egls_uid")));
        assertEquals("t3", cursor.getString(cursor.getColumnIndex("egls_token")));
        assertEquals("", cursor.getString(cursor.getColumnIndex("extra_3")));
        // getColumnIndex returns -1 for a missing column.
        for (String column : new String[]{"channel_uid", "channel_token"}) {
            assertFalse(column, cursor.getColumnIndex(column) < 0);
        }
        cursor.moveToNext();
        assertEquals("10002", cursor.getString(cursor.getColumnIndex("egls_uid")));
        cursor.close();
    }
}
