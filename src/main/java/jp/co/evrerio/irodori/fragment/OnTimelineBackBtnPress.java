/*
 * Single callback invoked when the timeline back button is pressed.
 */
package jp.co.evrerio.irodori.fragment;

public interface OnTimelineBackBtnPress {
    void onTimelineBack();
}
