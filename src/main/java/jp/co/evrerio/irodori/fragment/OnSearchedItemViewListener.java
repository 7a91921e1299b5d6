package jp.co.evrerio.irodori.fragment;

import android.os.Bundle;

/**
 * 検索結果表示画面Fragmentに表示されるアイテムに相当するFragmentを抜き差しするインターフェース
 */
public interface OnSearchedItemViewListener {

    /**
     * アイテムに応じたFragmentを抜き差しする
     *
     * @param mode int型
     * @param bundle Fragment間でデータを渡すためのBundle
     */
    void onSearchMode(int mode, Bundle bundle);

    /**
     * Kept apart from onSearchMode, so a back press needs neither mode nor bundle.
     */
    void onBackButtonPressedOnExploreSearchFragment();

}
