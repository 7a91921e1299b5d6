/*
 * Single callback invoked when the profile back button is pressed.
 */
package jp.co.evrerio.irodori.fragment;

public interface OnProfileBackBtnPress {
    void onProfileBack();
}
