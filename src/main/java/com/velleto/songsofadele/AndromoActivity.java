package com.velleto.songsofadele;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. Lets the subclass inflate its layout, sets up the action bar
 * and, once the layout is complete, hands the toolbar colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * The subclass inflates its layout here.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views the colours apply to exist by now.
     * -1 stands for a colour that could not be resolved.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        int toolbarColor = toolbarThemeId != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId)) : -1;
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), toolbarColor);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * swatchColor is the theme's colorPrimary, toolbarColor the toolbar theme's primary text
     * colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * Screen class names relative to the package; the first one is the home screen.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentHelper
    {
        /**
         * True when the activity is listed in its getParentClassNamesArray after the first entry
         * (the home screen, which has no parent). flavor is unused.
         */
        public boolean isReachable(Activity activity, String flavor)
        {
            if (!(activity instanceof AndromoActivity)) return false;
            String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
            String className = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (int i = 1; i < classNames.length; i++)
            {
                if (className.equals(prefix + classNames[i])) return true;
            }
            return false;
        }
    }
}
