/*
 * Callback that switches the search display mode, passing a Bundle.
 */
package jp.co.evrerio.irodori.fragment;

import android.os.Bundle;

public interface OnSearchChangeDisplayListener {

    void onSearchChangeMode(int mode, Bundle bundle);

}
