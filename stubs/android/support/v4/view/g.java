/*
 * Stand-in for an obfuscated support-library menu-item helper that no registry serves under this
 * name: b(item) shows an indeterminate progress bar (layout action_progress) as the item's action
 * view, a(item) removes it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static void b(MenuItem item) {

        item.setActionView(com.miritix.akon.R.layout.action_progress);
    }

    public static void a(MenuItem item) {

        item.setActionView(null);
    }
}
