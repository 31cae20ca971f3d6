/*
 * Base for the app's screens: onCreate calls the subclass hooks in a fixed order to set the
 * layout, install the toolbar and show Up. Up presses use one ParentChecker per screen, which
 * resolves a parent class once and caches it. The other hooks (analytics names, swatch colours,
 * delayed ads, the menu variant) have empty or pass-through defaults here.
 */
package com.aldemex.freeonlinemusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: onCreate sets the screen's layout through the setContentView() hook, makes
 * its toolbar the action bar, and shows Up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether a screen named in getParentClassNamesArray() exists and is not this one. */
    public static class ParentChecker {
        /**
         * Cached result of the first lookup; stays null when no listed name loads as a class other
         * than the activity's own.
         */
        private Class<?> parent;
        /**
         * Set before the loop runs, so a lookup that finds nothing is not retried and later calls
         * return the same null.
         */
        private boolean checked;

        public boolean isReachable(AndromoActivity activity, String style) {
            return getParent(activity) != null;
        }

        /**
         * Walks the names in order and keeps the first class that loads and is not the activity's
         * own class; e.g. names {this screen, A, B} give A, and names that fail Class.forName are
         * skipped.
         */
        Class<?> getParent(AndromoActivity activity) {
            if (!checked) {
                checked = true;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        final Class<?> type = Class.forName(name);
                        if (type != activity.getClass()) {
                            parent = type;
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        // not in this build
                    }
                }
            }
            return parent;
        }
    }

    /**
     * One checker per activity instance, so each screen resolves its parent at most once.
     */
    private final ParentChecker upChecker = new ParentChecker();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Colours taken from a toolbar image; -1 for none. This base has no image to take them from. */
    protected void onToolbarSwatchReady(int windowSwatchColor, int toolbarSwatchColor) {
    }

    /** Ads are a stand-in that shows nothing, so nothing loads late. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below, since R.id.toolbar is only found once the
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        // getSupportActionBar() can be null when no toolbar was installed, so Up is shown only
        // when a bar exists.
        if (isParentReachable() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The inflater and addDefaultItems are not used here; the call passes straight to the platform
     * menu callback.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Falls back to the window title when no support action bar was installed.
     */
    protected void setToolbarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Up opens the parent screen, reusing it when it is below this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings an existing parent instance forward and closes the screens above
            // it; finish() also removes this screen when the parent was not below it.
            startActivity(new Intent(this, upChecker.getParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
