package com.velleto.songsofadele;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Static helpers that read styles and colours from themes. -1 stands for a colour that could not
 * be resolved.
 */
public class ThemeUtils
{
    /**
     * The style id that attr refers to in the context's theme, or 0 when unresolved.
     */
    public static int resolveToolbarTheme(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) return 0;
        return typedValue.resourceId;
    }

    public static Resources.Theme getTheme(Context context, int styleId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme)
    {
        return resolveColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallback)
    {
        return resolveColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getThemeColor(Context context, int attr)
    {
        return resolveColor(context.getTheme(), attr, -1);
    }

    /**
     * The colour attr resolves to in theme; for a colour state list, its default colour.
     */
    private static int resolveColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{ attr });
        ColorStateList colors = typedArray.getColorStateList(0);
        typedArray.recycle();
        return colors != null ? colors.getDefaultColor() : fallback;
    }
}
