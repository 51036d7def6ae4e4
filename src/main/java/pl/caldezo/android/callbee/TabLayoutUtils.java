/*
 * Toggles every tab view of a TabLayout at once.
 */
package pl.caldezo.android.callbee;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

/**
 * Switches the tabs of a TabLayout on and off, so they can't be tapped while the pager is locked.
 */
public class TabLayoutUtils {

    public static void enableTabs(TabLayout tabLayout, boolean enable) {
        // Child 0 of a TabLayout is its inner strip of tab views, and this cast depends on that
        // layout.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab is both disabled and made unclickable, and passing true sets both back.
            tabs.getChildAt(i).setEnabled(enable);
            tabs.getChildAt(i).setClickable(enable);
        }
    }
}
