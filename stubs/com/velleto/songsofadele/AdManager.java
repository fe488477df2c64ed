package com.velleto.songsofadele;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. The banner layout is
 * left empty.
 */
public class AdManager
{
    public static void showBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void resume()
    {
    }
}
