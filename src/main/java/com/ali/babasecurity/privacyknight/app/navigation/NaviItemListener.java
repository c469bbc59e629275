/*
 * Callbacks from the navigation adapter for a header click or an item chosen by id.
 */
package com.ali.babasecurity.privacyknight.app.navigation;

public interface NaviItemListener {
    void onHeaderClicked();
    void onItemSelected(int id);
}
