/*
 * Back handling here first closes an open toolbar menu, and only otherwise passes the press to the
 * activity. toolbar must be set before the first back press.
 */
package jp.co.evrerio.irodori.fragment;

import android.support.v4.app.Fragment;

import jp.co.evrerio.irodori.view.ViewToolbar;

public class MenuToolbarFragment extends Fragment {

    protected ViewToolbar toolbar;

    /**
     * 所属するActivityの戻る処理を呼ぶ
     * また、ツールバーのメニューが表示されている場合は、ツールバーを閉じるのみ
     */
    public void onBackPressed() {

        if ( toolbar.isMenuOpen() ) {

            toolbar.toggleMenu();

        }
        else {
            getActivity().onBackPressed();
        }
    }

}
