/*
 * Shows the bookmarked timeline posts of the user id kept in AppPreference as a three-column image
 * grid. The posts are loaded page by page from the timeline API with the bookmark filter.
 * onViewCreated resets paging and starts the first request, then builds the toolbar,
 * pull-to-refresh and grid. Each successful response appends to mDataList, which the grid adapter
 * reads directly, stores the server's next-page token and has-next flag, and sets the next offset
 * to the list size. Scrolling near the end, pull-to-refresh and updateTask all reuse loadData; the
 * last two first clear the list and paging state. Subclasses decide what the back button and an
 * image tap do.
 */
package jp.co.evrerio.irodori.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.PhotoGridViewAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.EndlessRecyclerViewScrollListener;
import jp.co.evrerio.irodori.helper.GalleryGridSpacingItemDecoration;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.NetworkCheck;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ブックマークリスト用フラグメント
 */
public abstract class BookmarkFragment extends UpdateReceiverFragment {
    // グリッドの列数
    private static final int IMAGE_COLUMN_NUM = 3;

    private Toolbar mToolbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    private LinearLayout mEmptyLayout;
    private ImageView mBackBtn;

    private EndlessRecyclerViewScrollListener mScrollListener;
    private PhotoGridViewAdapter mAdapter;

    private LinearLayout mLoadingLayout;

    // リストデータ用
    protected ArrayList<TimelinePost> mDataList = new ArrayList<>();

    // 最後まで読み込み時用
    private boolean mHasNext;

    /**
     * Page token from the last response, sent with the next request; it is null until a response
     * sets it, and refresh and updateTask reset it to an empty string, which onLoadMore treats as
     * no further page.
     */
    private String mNextPageStr;

    /**
     * Offset sent to the API, re-derived from mDataList.size() after each successful response; for
     * example, after pages of 30 and 12 posts it is 42.
     */
    private int mOffset = 0;
    /**
     * True while a loadData request is outstanding; cleared in onResponse and onAllFailure, and
     * checked by pull-to-refresh so a refresh is ignored during a request.
     */
    private boolean mApiRunning = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fragmentの画面表示処理
        View view = inflater.inflate(R.layout.fragment_profile_bookmark, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 表示
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        // The list field outlives the view, so it and the offset are reset here to keep a
        // recreated view from appending the first page to posts already held.
        mOffset = 0;
        mDataList.clear();
        mLoadingLayout.setVisibility(View.VISIBLE);

        // APIにアクセス
        loadData();

        // Viewを準備
        initView(view);
    }

    /**
     * データを読み込み処理
     */
    private void loadData() {
        mApiRunning = true;
        // retrofitを使えるようにする
        RetrofitConnection retrofitConnection
                = new RetrofitConnection(BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(), ApiInterface.class,
                RetrofitConnection.getClient(getActivity()));
        // APIにアクセス(モード4: ブックマーク)
        retrofitConnection.connection().getTimeline(
                AppPreference.getUserId(this.getActivity()), ApiInterface.GET_TIMELINE_FILTER_BOOKMARK, mOffset, ApiInterface.LIMIT_TIMELINE, mNextPageStr,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // 通信が成功した場合
                        if (response.isSuccessful() && response.body() != null) {
                            // JSONデータを変換
                            TimelineContainer timelineContainer
                                    = (TimelineContainer) response.body();

                            // 最後まで読み込み用
                            mHasNext = timelineContainer.getHasNext();
                            mNextPageStr = timelineContainer.getNextPage();

                            // アダプタで使うリストデータに変換処理
                            for (TimelinePost post : timelineContainer.getPost()) {
                                // Posts are appended without checking for duplicates, so paging
                                // relies on the offset and token moving forward.
                                mDataList.add(post);
                            }
                            // アダプタで使うリストデータを取得数を増やす
                            mOffset = mDataList.size();

                            // アダプタデータリロード
                            mAdapter.notifyDataSetChanged();
                            // 表示切替
                            changeDisplay(mDataList.size() > 0);
                        }
                        // Cleared even when the status is unsuccessful or the body is null, in
                        // which case the list and the grid/empty switch keep their previous state.
                        mApiRunning = false;

                        mLoadingLayout.setVisibility(View.GONE);
                    }

                    // A single failed attempt changes nothing here; the view is updated only when
                    // onAllFailure reports the request as finally failed.
                    @Override
                    public void onFailure(Call call, Throwable t) {
                    }

                    @Override
                    public void onAllFailure() {
                        // A total failure shows the empty layout only when no posts are in the
                        // list yet.
                        changeDisplay(mDataList.size() > 0);
                        mApiRunning = false;
                        // The screen may have been left before the last retry failed.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                        }
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 画面を準備する
     */
    private void initView(View view) {
        // 戻るボタンのイベントを設定
        mBackBtn = (ImageView) view.findViewById(R.id.icon_back);
        // The back action is left to the subclass through onBackBtn.
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackBtn();
            }
        });

        // Fragment(画面)でツールバーの設定
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // スワイプUI設定
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // スワイプでリロードイベントを設定
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A refresh runs only when no request is in flight and NetworkCheck returns a non-zero
            // value; otherwise the current list stays as it is.
            @Override
            public void onRefresh() {
                // データ読み込み中ではない場合
                if (!mApiRunning) {
                    // ネットワークへの接続を確認する
                    int ret = NetworkCheck.getConnectedInfo(getActivity());
                    // ネットワーク接続済みの場合
                    if (ret != 0) {
                        // ロード中を表示
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        // スクロール状態をリセット
                        mScrollListener.resetState();
                        // Paging restarts from the first page: has-next true, an empty token and
                        // offset 0, so the next request asks for offset 0.
                        mHasNext = true;
                        mNextPageStr = "";
                        mOffset = 0;
                        // 既存データを一旦削除
                        mDataList.clear();

                        // データコンテンツを再度アクセス
                        loadData();
                        // リロード
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // The swipe spinner is stopped at once even when the refresh was skipped; progress
                // during a reload is shown by mLoadingLayout instead.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // 空のレイアウト
        mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);

        // リストUIの設定
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();
    }

    /**
     * リストUIの設定
     */
    private void recyclerViewSetting() {
        // ディスプレイの横幅を取得
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // size.x, the display width in pixels, is passed to the adapter together with the column
        // count.
        display.getSize(size);

        // グリッド表示の設定項目
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), IMAGE_COLUMN_NUM);
        // スペース(空白)
        int spacingInPixels = getActivity().getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        // スペースをグリッド表示に適用
        mRecyclerView.addItemDecoration(new GalleryGridSpacingItemDecoration(spacingInPixels, IMAGE_COLUMN_NUM));
        // レイアウトマネージャを設定
        mRecyclerView.setLayoutManager(layoutManager);
        // よりパフォーマンスが上がる設定
        mRecyclerView.setHasFixedSize(true);

        // アダプタにリストデータを適用
        mAdapter = new PhotoGridViewAdapter(getActivity(), mDataList, IMAGE_COLUMN_NUM, size.x);
        // The adapter is given mDataList itself, so every add or clear elsewhere must be followed
        // by notifyDataSetChanged for the grid to match.
        mRecyclerView.setAdapter(mAdapter);

        // スクロールリスナーの設定
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            // page and totalItemsCount are not used; the request position comes from mOffset and
            // mNextPageStr, and nothing is requested once the server reports no next page or
            // returns an empty token.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // 最後まで取得できていない場合
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    // データ取得を実行
                    loadData();
                }
            }
        };
        // リストUI設定にイベットのリスナーを登録
        mRecyclerView.addOnScrollListener(mScrollListener);

        // アダプタにイベントを登録
        mAdapter.setOnSelectImageListener(new PhotoGridViewAdapter.OnSelectImageListener() {
            // Only the grid position is passed on; the post id is ignored.
            @Override
            public void onSelectImage(int postId, int position) {
                // 画像タップ時
                tapMethod(position);
            }
        });
    }

    /**
     * 画面表示切替
     */
    private void changeDisplay(boolean hasPosts) {
        // Shows the grid when hasPosts is true and the empty layout otherwise; callers pass
        // whether mDataList holds any post.
        if (hasPosts) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * (他コンテンツで変更があった場合に呼ばれる時の)実装処理
     */
    @Override
    public void updateTask() {
        // ネットワークへの接続を確認する
        int ret = NetworkCheck.getConnectedInfo(getActivity());
        // ネットワーク接続済みの場合
        if (ret != 0) {
            // ロード中を表示
            mLoadingLayout.setVisibility(View.VISIBLE);
            // スクロール状態をリセット
            mScrollListener.resetState();
            // Same reset as pull-to-refresh, but without the mApiRunning check, so it runs
            // whenever NetworkCheck reports a connection.
            mHasNext = true;
            mNextPageStr = "";
            mOffset = 0;
            // 既存データを一旦削除
            mDataList.clear();

            // データコンテンツを再度アクセス
            loadData();
            // リロード
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any block, post deletion or bookmark change, whichever post it concerns, marks this list for
     * reloading.
     */
    @Override
    public void execBlock(int userId) {
        // 各処理の完了後、コンテンツを更新するようセット
        setUpdateFlag(true);
    }

    @Override
    public void execPostDelete(int postId) {
        // 各処理の完了後、コンテンツを更新するようセット
        setUpdateFlag(true);
    }

    /**
     * Like changes are ignored and flag no reload.
     */
    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        // 各処理の完了後、コンテンツを更新するようセット
        setUpdateFlag(true);
    }

    /**
     * Comment changes are likewise ignored.
     */
    @Override
    public void execComment(int postId, String userName, String message, int commentCount) {
    }

    /**
     * Called by the toolbar back button.
     */
    abstract protected void onBackBtn();

    /**
     * Called with the grid position of a tapped image; the position indexes mDataList.
     */
    abstract protected void tapMethod(int position);
}
