package jp.co.evrerio.irodori.fragment;

// フォローフラグメント画面の表示タイプ
public enum FollowMode {
    // フォロワー一覧
    FOLLOWER,
    // フォロー一覧
    FOLLOWING,
}
