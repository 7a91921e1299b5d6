/*
 * Single callback invoked when the search back button is pressed.
 */
package jp.co.evrerio.irodori.fragment;

public interface OnSearchBackBtnPress {
    void onSearchBack();
}
