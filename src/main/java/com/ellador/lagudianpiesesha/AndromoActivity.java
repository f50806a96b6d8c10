/*
 * Gives every screen of the app a common lifecycle in a fixed order. onCreate asks the subclass
 * for its layout, tints the status bar, installs the toolbar as the action bar with an up arrow
 * when needed, and schedules a delayed ad hook. onPostCreate reads the toolbar's themed text
 * colour and hands it, with the primary colour, to the subclass. onStart logs a screen view from
 * the subclass's analytics strings, and onDestroy drops any ad callback still queued. Subclasses
 * supply all of this through the abstract methods, which the base calls at those points.
 */
package com.ellador.lagudianpiesesha;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: an AppCompatActivity whose toolbar is its action bar. A screen
 * sets its layout in setContentView(), and hears the toolbar's colours in onToolbarSwatchReady
 * after its onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Runs the delayed ad load on the thread that created the activity; onDestroy empties it so
     * the runnable does not outlive the screen.
     */
    private final Handler adHandler = new Handler();

    /**
     * Tells whether a screen can navigate up to one of its parent screens.
     */
    static class ParentChecker {
        /**
         * True when the activity names a parent, in getParentClassNamesArray, other than itself
         * that is declared in the manifest. The style names the navigation look and does not
         * change the answer.
         */
        boolean isReachable(Activity activity, String style) {
            // The cast means only AndromoActivity subclasses may be passed; names are relative to
            // the package, so "Main" is looked up as the package name plus ".Main".
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // Skipping the activity's own class keeps a screen from offering up-navigation to
                // itself, and resolveActivity returns null for a class the manifest does not
                // declare.
                if (!className.equals(activity.getClass().getName()) && activity.getPackageManager()
                        .resolveActivity(new Intent().setClassName(activity, className), 0) != null)
                    return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below, or findViewById would
        // find no toolbar.
        setContentView();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtil.primaryColor(this));
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // Ads are loaded a moment after the screen is up, so they do not slow its start.
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen that starts finishing within that second skips the ad load.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, 1000);
    }

    /**
     * The toolbar's colours are told once the screen's onCreate has built all its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Resolving textColorPrimary against the toolbar's own context picks up the toolbar's
            // theme rather than the activity's, and white (0xffffffff) is used when the attribute
            // is unset.
            TypedArray colors = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int titleTextColor = colors.getColor(0, 0xffffffff);
            // The TypedArray must be recycled once its value has been read.
            colors.recycle();
            onToolbarSwatchReady(ThemeUtil.primaryColor(this), titleTextColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // There is no analytics service: the screen view is only logged.
        Log.i("AndromoActivity", "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the 1000 ms ad
        // runnable.
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int primaryColor, int titleTextColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Does nothing by default; a screen that shows ads overrides it, and it runs only if the
     * screen is not finishing one second after onCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own menu; a screen whose menu
     * is all its own passes false for withCommonItems, and this app has no common items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
