/*
 * Shows one post as a single-item vertical list, fetched by the post id from the fragment
 * arguments; the list's adapter also receives the follow flag. loadData empties the list, requests
 * the post, and replaces the list with the answer; if the list is still empty afterwards the
 * subclass back action runs. The adapter reports request state, block state, taps, and successful
 * delete or report back through the listener methods at the end. The exec callbacks patch the
 * like, bookmark or comment data of the shown post in place, or set the update flag only when a
 * block or deletion concerns it; updateTask then reloads.
 */
package jp.co.evrerio.irodori.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.GalleryPostAdapter;
import jp.co.evrerio.irodori.adapter.GalleryPostPlatformSwitchAdapter;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.retrofit.Comment;
import jp.co.evrerio.irodori.model.retrofit.Post;
import jp.co.evrerio.irodori.model.retrofit.PostContainer;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 投稿表示用のPostフラグメント
 */
public abstract class GalleryPostFragment extends UpdateReceiverFragment implements GalleryPostAdapter.GalleryPostAdapterListener {
    /**
     * Argument key for the follow flag; the post id is read with KEY_POST_ID.
     */
    protected static final String KEY_FOLLOW_FLAG = "key_follow_flag";

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    private GalleryPostPlatformSwitchAdapter mAdapter;

    private LinearLayout mLoadingLayout;
    private Toolbar mToolbar;

    private ToastPresenter toastPresenter;

    // リストデータ用
    protected ArrayList<Post> mDataList = new ArrayList<>();
    // 投稿ID
    private int mPostId;
    // フォロー状態
    private boolean mFollowFlag = true;
    /**
     * Written only by the adapter through onChangeApiRunning and read back through isApiRunning;
     * loadData does not change it.
     */
    private boolean mApiRunning = false;
    /**
     * Set by the adapter through onChangeBlockFlag and consumed by the next execPostDelete.
     */
    private boolean mBlockFlag = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fragmentの画面表示処理
        return inflater.inflate(R.layout.fragment_gallery_post, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 引数からキーを取得
        Bundle bundle = getArguments();
        // getArguments() must not be null here; absent keys give the Bundle defaults, post id 0
        // and follow flag false.
        mPostId = bundle.getInt(KEY_POST_ID);
        mFollowFlag = bundle.getBoolean(KEY_FOLLOW_FLAG);

        // 表示
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);

        // 領域初期化
        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());

        // APIにアクセス
        loadData();

        // Viewを準備
        initView(view);

    }

    @Override
    public void updateTask() {
        // Reloads the same post id.
        loadData();
    }

    @Override
    public void execBlock(int userId) {
        // 表示中の投稿のユーザーがブロックされた場合のみ更新必要フラグをセット
        if(mDataList.size() > 0){
            // Only the first item is checked, the single post this screen shows; with an empty
            // list the flag keeps its previous value, and a block of another user sets it to
            // false.
            if (mDataList.get(0).getUser().getUserId() == userId) {
                setUpdateFlag(true);
            } else {
                setUpdateFlag(false);
            }
        }
    }

    @Override
    public void execPostDelete(int postId) {
        // 表示中の投稿が削除された場合のみ更新必要フラグをセット
        if(!mBlockFlag) {
            if (mPostId == postId) {
                setUpdateFlag(true);
            } else {
                setUpdateFlag(false);
            }
        } else {
            // While the block flag is set, one deletion notice is skipped without touching the
            // update flag, and the block flag is cleared so the next notice is handled normally.
            mBlockFlag = false;
        }
    }

    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
        // いいね処理を行ったのでマスターとなるデータを更新
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            // Linear search by post id that stops at the first match; when no post matches,
            // nothing is changed or redrawn.
            Post post = mDataList.get(i);
            if (post.getPostId() == postId) {
                // The like flag and the like count from the caller both replace the stored values.
                post.setLikeFlag(likeFlag);
                post.setLikeCount(likeCount);
                // リロード
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        // ブックマーク処理を行ったのでマスターとなるデータを更新
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            Post post = mDataList.get(i);
            if (post.getPostId() == postId) {
                // Only the bookmark state changes; counts are not touched.
                post.setBookmarkFlag(bookmarkFlag);
                // リロード
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String message, int commentCount) {
        // コメント送信処理を行ったのでマスターとなるデータを更新
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            Post post = mDataList.get(i);
            if (post.getPostId() == postId) {
                // コメントを送信した一件のみのリストに置き換える
                ArrayList<Comment> comments = new ArrayList<>();
                Comment comment = new Comment();
                comment.setUserName(userName);
                comment.setMessage(message);
                comments.add(comment);
                post.setComment(comments);
                // The count comes from the caller, not from the one-item list; for example a post
                // with 12 comments keeps commentCount 12 while only the new comment is listed.
                post.setCommentCount(commentCount);
                // リロード
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * データを読み込み処理
     */
    protected void loadData() {
        // 表示
        mLoadingLayout.setVisibility(View.VISIBLE);
        // Cleared before the request, so only the newly fetched post is shown. The adapter is
        // told at once; on the first load it does not exist yet.
        mDataList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // retrofitを使えるようにする
        RetrofitConnection retrofitConnection
                = new RetrofitConnection(BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(), ApiInterface.class,
                RetrofitConnection.getClient(getActivity()));
        // APIにアクセス
        retrofitConnection.connection().getPost(mPostId,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // レスポンスがある場合
                        if (response.body() != null) {
                            // JSONデータを変換
                            PostContainer container
                                    = (PostContainer) response.body();
                            // アダプタで使うリストデータに変換処理
                            Post post = container.getPost();
                            // An earlier reload's answer may already have added the post.
                            mDataList.clear();
                            mDataList.add(post);
                            // アダプタデータリロード
                            mAdapter.notifyDataSetChanged();
                        }
                        mLoadingLayout.setVisibility(View.GONE);
                        // Runs when the body was null, since the list was emptied before the
                        // request; for example, a reload after a deletion whose response has no
                        // body closes the screen.
                        if(mDataList.size() == 0) {
                            onBackBtn();
                        }
                    }

                    // Individual failed attempts change nothing; the final failure is handled in
                    // onAllFailure.
                    @Override
                    public void onFailure(Call call, Throwable t) {
                    }

                    @Override
                    public void onAllFailure() {
                        // On total failure the list stays empty and the screen stays open, unlike
                        // the empty-response case.
                        mLoadingLayout.setVisibility(View.GONE);
                        if (isAdded()) {
                            toastPresenter.showShortToast(getString(R.string.network_error_message));
                        }
                    }
                });
    }

    /**
     * 画面を準備する
     */
    private void initView(View view) {
        // Fragment(画面)でツールバーの設定
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        ImageView backBtn = (ImageView) view.findViewById(R.id.icon_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackBtn();
            }
        });

        // The subclass fills in the toolbar title.
        settingToolbarTitle(toolbarTitle);

        // スワイプUI設定
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // スワイプでリロードイベントを設定
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // データコンテンツを再度アクセス
                loadData();
                // The swipe spinner stops at once; loadData shows mLoadingLayout while the request
                // runs.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // リストUIの設定
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();
    }


    /**
     * リストUIの設定
     */
    private void recyclerViewSetting() {
        // setHasFixedSize(true) tells the RecyclerView that adapter changes do not change its own
        // size.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // レイアウトマネージャを設定
        mRecyclerView.setLayoutManager(layoutManager);

        // アダプタにリストデータを適用
        mAdapter = new GalleryPostPlatformSwitchAdapter(getActivity(), this, mDataList, mFollowFlag);
        // The toast presenter is created in onViewCreated before initView, so it is set when
        // handed to the adapter.
        mAdapter.setToastPresenter(toastPresenter);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onChangeApiRunning(boolean apiRunning) {
        mApiRunning = apiRunning;
    }

    @Override
    public boolean isApiRunning() {
        return mApiRunning;
    }

    @Override
    public void onTapMethod() {
        tapMethod();
    }

    @Override
    public void onChangeBlockFlag(boolean blockFlag) {
        mBlockFlag = blockFlag;
    }

    /**
     * After the adapter deletes the post, loadData requests it again; if no body comes back the
     * empty list makes onBackBtn close the screen.
     */
    @Override
    public void onDeleteSuccess() {
        // 表示
        mLoadingLayout.setVisibility(View.VISIBLE);
        loadData();
    }

    /**
     * 通報成功コールバック
     */
    @Override
    public void onReportSuccess() {
        // 表示
        mLoadingLayout.setVisibility(View.VISIBLE);
        // 他コンテンツに更新を通知
        sendBroadcastForUpdate();

        loadData();
    }

    /**
     * Called once from initView with the toolbar title view.
     */
    abstract protected void settingToolbarTitle(TextView toolbarTitle);

    /**
     * Used by the back button and when a load leaves the list empty.
     */
    abstract protected void onBackBtn();

    /**
     * Called when the adapter reports a tap through onTapMethod.
     */
    abstract protected void tapMethod();
}
