/*
 * Callback that switches display mode, passing a mode number and Bundle data.
 */
package jp.co.evrerio.irodori.fragment;

import android.os.Bundle;

public interface OnChangeDisplayListener {

    void onChangeMode(final int mode, Bundle bundle);

}
