package com.velleto.songsofadele;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default SharedPreferences.
 */
public class PodcastPreferences
{
    /**
     * The PlayerType name stored under "player_type", STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
