/*
 * Callback that switches the profile display mode, passing a Bundle.
 */
package jp.co.evrerio.irodori.fragment;

import android.os.Bundle;

public interface OnProfileChangeDisplayListener {

    void onProfileChangeMode(int mode, Bundle bundle);

}
