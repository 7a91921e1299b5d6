package jp.co.evrerio.irodori.fragment;

/**
 * ホーム画面（カテゴリ一覧）
 */
public class SelectCategoryFragment extends CategoryViewFragment {
}
