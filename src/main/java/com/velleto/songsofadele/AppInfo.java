package com.velleto.songsofadele;

import android.content.Context;

/**
 * The app's name, as used in share texts.
 */
public class AppInfo
{
    /**
     * index (the screen's position in the screen list, or -1) does not change the result.
     */
    public static String getAppName(Context context, int index)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
