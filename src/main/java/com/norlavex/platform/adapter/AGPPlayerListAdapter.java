/*
 * Adapts the saved-player list to single TextView rows for a list view. Rows follow list order and
 * use the position as the item id. Each row shows the player's nickname, or else the decoded
 * account name.
 */
package com.norlavex.platform.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.platform.a.AGPPlayer;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;

import java.util.ArrayList;

/**
 * Rows of the saved-account list: one line per player, its nickname or else its account name, in
 * list order.
 */
public class AGPPlayerListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held, not copied, so changes to it show on the next redraw.
     */
    private final ArrayList<AGPPlayer> players;

    public AGPPlayerListAdapter(Context context, ArrayList<AGPPlayer> players) {
        this.context = context;
        this.players = players;
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; anything else gets a new row.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 12 dp converted to pixels, for example 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setText(getName(players.get(position)));
        return row;
    }

    /**
     * A nickname wins; otherwise the stored, encoded account name is decoded; with neither, the
     * row is blank. For example, a player with no nickname and account "a1" encoded shows "a1".
     */
    private static String getName(AGPPlayer player) {
        if (!FormatUtil.isEmpty(player.getNickName())) {
            return player.getNickName();
        }
        return FormatUtil.isEmpty(player.getUserAccount()) ? "" : AppUtil.deCode(player.getUserAccount());
    }
}
