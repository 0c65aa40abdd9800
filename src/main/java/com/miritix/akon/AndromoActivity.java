/*
 * Base screen that builds a subclass's layout, toolbar and Up navigation in two lifecycle stages.
 * onCreate calls the subclass's setContentView and, if the toolbar is enabled and found, makes it
 * the action bar, showing the Up arrow when isParentReachable says so. onPostCreate runs after the
 * subclass's onCreate: it resolves the toolbar theme colours, paints the toolbar and optionally
 * the status bar, and passes the pair to onToolbarSwatchReady. Up is handled by finishing the
 * screen. ParentChecker is a per-instance cache a subclass can use to answer isParentReachable by
 * testing whether a listed parent class can be loaded.
 */
package com.miritix.akon;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's toolbar
 * (R.id.toolbar) the action bar with an Up arrow when a parent screen is reachable, and hands the
 * toolbar theme's colours to the subclass once its onCreate is done.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * The class names of the screens this one returns to with Up.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Read in onCreate to show the Up arrow, and again on every home press in
     * onOptionsItemSelected; when it returns false there, the press goes to the superclass.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the status bar takes the toolbar's background colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called from onPostCreate with the toolbar theme's background colour and the text colour
     * that contrasts with it; both are -1 when the theme names no toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    /**
     * Only gates the action bar setup in onCreate; onPostCreate still colours a view with id
     * R.id.toolbar whenever the layout has one.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called at the start of onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before the findViewById below, which can only find the toolbar once the layout
        // is set.
        this.setContentView();

        if (this.isToolbarEnabled()) {

            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);

            if (toolbar != null) {

                // The bar is installed first, so the getActionBar() call on the next line refers
                // to this toolbar.
                this.setActionBar(toolbar);

                this.getActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    /**
     * The swatch is handed on here rather than in onCreate: the subclass's views (such as the
     * inflated music controls) exist only once its onCreate has returned.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // -1 means "no colour" for the rest of this method and is what the subclass receives when
        // no toolbar theme is set.
        int bgColor = -1;

        int textColor = -1;

        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        // A 0 resource id is taken to mean the theme has no toolbar_theme attribute, and then
        // nothing is painted.
        if (toolbarTheme != 0) {

            bgColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);

            // The text colour is derived from the background colour, not read from the theme.
            textColor = ThemeUtils.getForegroundColor(bgColor);
        }

        // Looked up again rather than kept from onCreate, so it is coloured even when
        // isToolbarEnabled is false.
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);

        if (toolbar != null && bgColor != -1) {

            toolbar.setBackgroundColor(bgColor);

            toolbar.setTitleTextColor(textColor);
        }

        if (this.getHandleCustomWindowColor() && bgColor != -1) {

            this.getWindow().setStatusBarColor(bgColor);
        }

        // Called on every path, including with both values -1, so subclasses must handle the
        // no-theme case.
        this.onToolbarSwatchReady(bgColor, textColor);
    }

    /**
     * Sets the title the toolbar shows.
     */
    protected void setToolbarTitle(int titleId) {

        // The action bar is null when onCreate installed no toolbar; then only the activity title
        // changes.
        this.setTitle(titleId);

        ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {

            actionBar.setTitle(titleId);
        }
    }

    /**
     * The subclass calls this after filling the menu. The menu shows when it has a visible item,
     * or always when showEmpty is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {

        // Not an override of the framework method, which takes only the Menu. An empty menu, or
        // one whose only item is hidden, gives false unless showEmpty is true.
        return showEmpty || menu.hasVisibleItems();
    }

    /**
     * Up returns to the parent screen, which is below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {

            // No parent intent is started; finishing relies on the parent already being in the
            // back stack beneath this screen.
            this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the ad manager when an ad may be loaded after the screen has shown; nothing to do
     * here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Answers whether a screen's parent can be reached, once per key.
     */
    public static class ParentChecker {

        /**
         * Holds one answer per key for the life of this checker; a key is never evaluated again,
         * even when a different activity later asks with it.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        /**
         * True when a class named in the activity's getParentClassNamesArray() exists and is not
         * the activity itself. The answer is cached under key.
         */
        public boolean isReachable(Activity activity, String key) {

            Boolean reachable = this.answers.get(key);

            if (reachable == null) {

                reachable = false;

                // The cast requires the activity to be an AndromoActivity; any other Activity
                // throws ClassCastException here. An empty array leaves the answer false.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {

                    // A screen naming itself as its parent does not count; an activity that lists
                    // only its own class name gets false.
                    if (!name.equals(activity.getClass().getName()) && classExists(activity, name)) {

                        reachable = true;

                        break;
                    }
                }

                this.answers.put(key, reachable);
            }

            return reachable;
        }

        private static boolean classExists(Activity activity, String name) {

            try {

                // Passing false for initialize loads the class without running its static
                // initialisers; only whether the class loader finds it matters.
                Class.forName(name, false, activity.getClassLoader());

                return true;

            } catch (ClassNotFoundException e) {

                return false;
            }
        }
    }
}
