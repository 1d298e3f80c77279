// Stand-in for roughike's BottomBar library (not served by any registry): the listener
// NewMainTabActivity sets.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    /** Called with the selected tab's view id. */
    void onTabSelected(int tabId);
}
