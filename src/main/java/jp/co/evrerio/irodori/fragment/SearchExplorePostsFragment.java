/*
 * Shows the posts found for one search tag as a paged vertical list, and opens it scrolled to the
 * post the user picked on the previous screen. The getInstance arguments supply the tag, the post
 * id and the list position. onViewCreated turns the position into a number of pages to fetch, and
 * loadData chains that many requests, appending each page to mDataList before scrolling to the
 * post. Swipe refresh, updateTask, and successful deletes or reports all clear the paging state
 * and the list, then restart loadData from offset zero. Like, bookmark and comment notices patch
 * the matching post in place, and mApiRunning makes refresh, comment and share taps do nothing
 * while a request it tracks is running.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.adapter.TimelineAdapter;
import jp.co.evrerio.irodori.adapter.TimelinePlatformSwitchAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.EndlessRecyclerViewScrollListener;
import jp.co.evrerio.irodori.helper.ImageShareTask;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.ReportReason;
import jp.co.evrerio.irodori.model.retrofit.Comment;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.NetworkCheck;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 検索モード -> 投稿一覧表示フラグメントクラス
 */

public class SearchExplorePostsFragment extends UpdateReceiverFragment {
    private static final String TAG = SearchExplorePostsFragment.class.getSimpleName();
    /**
     * Bundle keys shared by getInstance and onViewCreated; if only one side changed, the read
     * would fall back to null or 0.
     */
    private static final String KEY_SEARCH_SKETCH_TAG = "key_search_sketch_tag";
    private static final String KEY_SELECTED_POST_ID = "key_selected_post_id";
    private static final String KEY_SEARCH_SELECTED_POSITION = "key_search_offset";

    private Toolbar mToolbar;
    private LinearLayout mLoadingLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private TimelinePlatformSwitchAdapter mAdapter;
    /**
     * Given to the adapter in recyclerViewSetting; this class never reassigns it, only adds to it
     * or clears it and then calls notifyDataSetChanged.
     */
    private ArrayList<TimelinePost> mDataList = new ArrayList<>();
    /**
     * mHasNext and mNextPageStr come from the last response; onLoadMore fetches only when mHasNext
     * is true and mNextPageStr is non-empty.
     */
    private boolean mHasNext;
    private String mNextPageStr;
    private String mSearchTag;
    /**
     * Id of the post to scroll to; it is matched against getPostId after the first load chain, so
     * a post that is missing from the list is simply not found.
     */
    private int mPostID;
    /**
     * Starts as the tapped position, becomes the found index, then -1 once the scroll is done, so
     * later pages never scroll again.
     */
    private int mSelectedPosition;
    /**
     * Requests still to run in the initial chain; it reaches 1 when the chain ends, and later
     * loads then fetch a single page.
     */
    private int mLoadsNum = 0;
    /**
     * Number of posts already held, sent as the offset of the next request.
     */
    private int mOffset = 0;
    /**
     * Set by deletePost so that execPostDelete skips one delete notice.
     */
    private boolean mBlockFlag = false;

    private OnSearchChangeDisplayListener mListener;
    private OnSearchBackBtnPress mBackListener;

    //連打防止
    private boolean mApiRunning = false;

    //toast
    private ToastPresenter toastPresenter;

    //Progress
    private ProgressDialog progressDialog;
    /**
     * Posting progressShow and progressDismiss through one handler queues them in order, so a
     * dismiss posted after a show runs after it.
     */
    private Handler progressHandler = new Handler();
    /**
     * Both runnables check for null because progressDialog is created only on the first report
     * selection.
     */
    private Runnable progressShow = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };
    private Runnable progressDismiss = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * 結果画面が表示された時パラメータを受け取っておく
     * keyword: 検索ワード
     * searchPostId: 表示させる投稿ＩＤ
     * position: 選択位置（読み込み回数の算出に使用）
     * @return フラグメント
     */
    public static SearchExplorePostsFragment getInstance(int searchPostId, String keyword, int position) {
        SearchExplorePostsFragment fragment = new SearchExplorePostsFragment();

        // Arguments in a Bundle are restored when Android re-creates the fragment, so
        // onViewCreated reads them from there rather than from fields.
        Bundle args = new Bundle();
        args.putString(KEY_SEARCH_SKETCH_TAG, keyword);
        args.putInt(KEY_SELECTED_POST_ID, searchPostId);
        args.putInt(KEY_SEARCH_SELECTED_POSITION,position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 画面切り替え・戻るボタン用のリスナーを取得する
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts share one try, so a context that implements only
            // OnSearchChangeDisplayListener leaves mBackListener null; the error is only printed.
            this.mListener = (OnSearchChangeDisplayListener) context;
            this.mBackListener = (OnSearchBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画面生成
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_explore_search, container, false);
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        // The overlay starts visible and is hidden by loadData's handlers once the first chain
        // ends or fails.
        mLoadingLayout.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * 画面生成してからの流れが始まる
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, the tag stays null, the post id and position stay 0, and mLoadsNum
        // stays 0, which loadData treats like 1, so a single request runs.
        if (this.getArguments() != null){
            //引数から検索条件を取得
            mSearchTag = this.getArguments().getString(KEY_SEARCH_SKETCH_TAG);
            mPostID = this.getArguments().getInt(KEY_SELECTED_POST_ID);
            // mLoadsNum uses integer division: with a limit of 30, position 45 gives 46/30 = 1,
            // plus 1 = 2 requests, so 60 posts are held and index 45 is covered.
            mSelectedPosition = this.getArguments().getInt(KEY_SEARCH_SELECTED_POSITION);

            //選択位置まで読み込むのに必要な回数（1回30件）
            mLoadsNum = ((mSelectedPosition+1)/ApiInterface.LIMIT_POST_SEARCH) + 1;
        }

        //toast
        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());

        //データ初回ロード
        loadData();

        //画面UIの初期化
        initView(view);

        //キーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard open on this window once the results screen appears.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * データ引っ張ってくる
     */
    private void loadData() {
        // The first call comes from onViewCreated before initView, but the handlers below use
        // mAdapter, mRecyclerView and mScrollListener from initView, so they rely on the response
        // arriving after onViewCreated returns.
        mApiRunning = true;
        RetrofitConnection connection = RetrofitConnection.getConnection(getActivity());
        // Sends both mOffset and mNextPageStr; the first call sends a null page string because the
        // field starts unset, and later calls send what the previous response returned.
        connection.getSearch(null,mSearchTag, mOffset, ApiInterface.LIMIT_POST_SEARCH, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    TimelineContainer timelineContainer = (TimelineContainer) response.body();
                    // Each page replaces the previous paging values, so they always describe the
                    // newest response.
                    mHasNext = timelineContainer.getHasNext();
                    mNextPageStr = timelineContainer.getNextPage();

                    for (TimelinePost post : timelineContainer.getPost()) {
                        mDataList.add(post);
                    }
                    // The offset continues after the last held post: after two pages of 30, it is
                    // 60.
                    mOffset = mDataList.size();

                    // While mLoadsNum is above 1, each response decrements it and requests the
                    // next page without redrawing; with mLoadsNum 3, the list is drawn only after
                    // the third response.
                    if(mLoadsNum>1){
                        mLoadsNum --;
                        loadData();
                    }else{
                        mAdapter.notifyDataSetChanged();

                        // The id search gives the post's real index; if the post is not found, the
                        // list scrolls to the original position, and if the position is at or past
                        // the list size, no scroll happens.
                        if (mSelectedPosition != -1 && mSelectedPosition < mDataList.size()) {
                            for (int i = 0; i < mDataList.size(); i++) {
                                if (mDataList.get(i).getPostId() == mPostID) {
                                    mSelectedPosition = i;
                                    Log.d(TAG, "mSelectedPosition: " + mSelectedPosition);
                                    break;
                                }
                            }
                            mRecyclerView.scrollToPosition(mSelectedPosition);
                            // Setting -1 makes the check above false for later pages until
                            // deletePost or postReport sets the position to 0.
                            mSelectedPosition = -1;
                        }
                        // The overlay is hidden only when the chain ends, so it covers the
                        // intermediate pages.
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                }else{
                    // An unsuccessful HTTP response hides the overlay without a toast and keeps
                    // the list as it was.
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mApiRunning = false;
            }

            // Only onAllFailure handles failures here: it hides the overlay, shows a toast and
            // clears mApiRunning.
            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                mLoadingLayout.setVisibility(View.GONE);

                // getString needs an attached fragment, so the toast is skipped once the fragment
                // is detached.
                if (isAdded()) {
                    toastPresenter.showShortToast(getString(R.string.network_error_message));
                }
                mApiRunning = false;
            }
        });
    }

    /**
     * UIの初期化
     * ・Toolbar
     * ・SwipeRefreshLayout
     * ・リストビュー
     * @param view
     */
    private void initView(View view) {
        //toolbarの初期化
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The icon and title are set on the toolbar after it becomes the support action bar.
        mToolbar.setNavigationIcon(R.drawable.icon_back);
        mToolbar.setTitle(getActivity().getString(R.string.search_title));

        //バックボタン処理
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on onAttach having set mBackListener.
                mBackListener.onSearchBack();
            }
        });

        //SwipeRefresh ロード
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a request runs or when NetworkCheck reports status 0;
                // the spinner is stopped either way, since the loading overlay shows progress.
                if(!mApiRunning){
                    int networkStatus = NetworkCheck.getConnectedInfo(getActivity());
                    if(networkStatus != 0) {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        // resetState restarts the endless listener's counting for the emptied
                        // list.
                        mScrollListener.resetState();

                        //情報クリア
                        mHasNext = true;
                        // An empty page string stops onLoadMore from starting a load before the
                        // first new page arrives.
                        mNextPageStr = "";
                        mOffset = 0;
                        mDataList.clear();
                        loadData();

                        // Redraws right away so the emptied list shows; loadData appends the new
                        // posts later.
                        mAdapter.notifyDataSetChanged();
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        //リストビューの設定
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();
    }

    /**
     * リストビューセットアップ
     */
    private void recyclerViewSetting() {
        // The screen width in pixels, size.x, is passed to the adapter.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new TimelinePlatformSwitchAdapter(getActivity(), mDataList, size.x, 6);
        mRecyclerView.setAdapter(mAdapter);

        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // A load is started only when the last response had a next page and returned a
                // non-empty page string.
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };
        mRecyclerView.addOnScrollListener(mScrollListener);
        mAdapter.setOnPostClickListener(new TimelineAdapter.OnPostClickListener() {
            @Override
            public void onUserPortfolioOrUsernameClick(int userId, String userName) {
                Bundle args = new Bundle();
                args.putInt("key_onchange_user_id", userId);
                args.putString("key_onchange_user_name", userName);
                // These key strings must match what the listener's profile mode reads.
                mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_PROFILE, args);
            }

            @Override
            public void onMenuButtonClick(int userId, final int postId) {
                // The logged-in user id is compared with the post author: own posts get a delete
                // confirmation, and other users' posts get the report dialog.
                final int uid = AppPreference.getUserId(getActivity());

                MaterialDialog.Builder builder;
                if(uid == userId){
                    // 自分の投稿
                    builder = DialogHelper.displayPostDeleteConfirmationDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deletePost(postId);
                        }
                    });

                }else{
                    // 他人の投稿
                    final String[] items = ReportReason.convertToStringArray(getActivity());

                    builder = DialogHelper.createPostReportDialog(getActivity(), getString(R.string.post_report_title), getString(R.string.post_button_title), items, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                            // The progress dialog is created once and reused for later reports.
                            if(progressDialog == null){
                                progressDialog = DialogHelper.getReportProgressDialog(getActivity());
                            }

                            progressHandler.post(progressShow);

                            // An index equal to items.length is outside the reason list, so it is
                            // handled as no reason chosen and the progress dialog is dismissed
                            // with an error toast.
                            if (which == items.length) {
                                progressHandler.post(progressDismiss);
                                toastPresenter.showShortToast(getString(R.string.error_select_report_msg));
                            } else {
                                // Maps the chosen row to a reason by position, so the order of
                                // convertToStringArray must match ReportReason.values().
                                ReportReason reason = ReportReason.values()[which];
                                postReport(postId, reason.getId());
                            }
                            return false;
                        }
                    });
                }
                builder.show();
            }

            @Override
            public void onCommentButtonClick(TimelinePost item,  boolean keyboardFlag) {
                // Comment and share taps are ignored while mApiRunning is set.
                if(!mApiRunning) {
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    String json = new Gson().toJson(item);
                    intent.putExtra(CommentActivity.ParamPost, json);
                    intent.putExtra(CommentActivity.ParamKeyboardShowFlag, keyboardFlag);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onMailButtonClick(String imgUrl) {
                if(!mApiRunning) {
                    ImageShareTask task = new ImageShareTask(getActivity());
                    task.execute(imgUrl);
                }
            }
        });
    }

    @Override
    public void execPostDelete(int postId) {
        // When deletePost has set mBlockFlag, the first delete notice only clears it, because the
        // list was already reloaded; any other notice calls setUpdateFlag(true).
        if(!mBlockFlag) {
            setUpdateFlag(true);
        }else{
            mBlockFlag = false;
        }
    }

    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
        // Updates only the first post with this id; if none is loaded, nothing changes.
        for (int i = 0; i < mDataList.size(); i++) {
            TimelinePost timelinePost = mDataList.get(i);
            if (timelinePost.getPostId() == postId) {
                timelinePost.setLikeFlag(likeFlag);
                timelinePost.setLikeCount(likeCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        for (int i = 0; i < mDataList.size(); i++) {
            TimelinePost timelinePost = mDataList.get(i);
            if (timelinePost.getPostId() == postId) {
                timelinePost.setBookmarkFlag(bookmarkFlag);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String message, int commentCount) {
        for (int i = 0; i < mDataList.size(); i++) {
            TimelinePost timelinePost = mDataList.get(i);
            if (timelinePost.getPostId() == postId) {
                // Replaces the post's comment list with one comment built from the notice; the
                // count comes from the caller.
                ArrayList<Comment> arrayList = new ArrayList<>();
                Comment comment = new Comment();
                comment.setUserName(userName);
                comment.setMessage(message);
                arrayList.add(comment);
                timelinePost.setComment(arrayList);
                timelinePost.setCommentCount(commentCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @Override
    public void execBlock(int userId){
        // Every block notice calls setUpdateFlag(true), whichever user was blocked.
        setUpdateFlag(true);
    }

    @Override
    public void updateTask(){
        //ネット接続チェック
        int networkStatus = NetworkCheck.getConnectedInfo(getActivity());
        // Does the same reset as swipe refresh but without the mApiRunning check, so it can start
        // while another request runs.
        if(networkStatus != 0) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mScrollListener.resetState();

            //情報クリア
            mHasNext = true;
            mNextPageStr = "";
            mOffset = 0;
            mDataList.clear();
            loadData();

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 投稿削除
     * @param postId
     */
    private void deletePost(final int postId) {
        // A local dialog, separate from the progressDialog field used for reports.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Set before the request so this fragment's own delete notice is skipped; both failure
        // paths clear it again.
        mBlockFlag = true;
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.post_deleting));

        mApiRunning = true;
        RetrofitConnection connection = RetrofitConnection.getConnection(getActivity());
        connection.deletePost(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mScrollListener.resetState();

                    //情報クリア
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    // Position 0 makes the next loadData search for mPostID: if the post that was
                    // opened is still there, the list scrolls to it; if it was the one deleted,
                    // the list scrolls to the top. Once the initial chain has finished, mLoadsNum
                    // is 1, so only the first page is fetched.
                    mSelectedPosition = 0;
                    mDataList.clear();
                    // mApiRunning stays set here; loadData sets it again and its handlers clear
                    // it.
                    loadData();

                    mAdapter.notifyDataSetChanged();

                    // Announces the deleted id with ACTION_POST_DELETE through
                    // LocalBroadcastManager.
                    Intent intent = new Intent(ACTION_POST_DELETE);
                    intent.putExtra(KEY_POST_ID, postId);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    toastPresenter.showShortToast(getString(R.string.post_delete));

                } else {
                    //通信は成功だが何らかの理由で削除失敗
                    mBlockFlag = false;
                    mApiRunning = false;
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }
                // The dialog is dismissed whether or not the response succeeded.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {}

            @Override
            public void onAllFailure() {
                mBlockFlag = false;
                mApiRunning = false;
                //通信自体が失敗
                if (isAdded()) {
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 投稿通報
     * @param postId
     * @param reasonId
     */
    private void postReport(int postId, int reasonId) {
        // Cleared in both handlers below.
        mApiRunning = true;
        RetrofitConnection connection = RetrofitConnection.getConnection(getActivity());
        connection.postReport(postId, reasonId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // A successful report reloads the list from the start, like a delete, and then
                // sends ACTION_UPDATE.
                if (response.isSuccessful()) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mScrollListener.resetState();

                    //情報クリア
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mSelectedPosition = 0;
                    mDataList.clear();
                    loadData();

                    mAdapter.notifyDataSetChanged();

                    Intent intent = new Intent(ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    toastPresenter.showShortToast(getActivity().getString(R.string.post_report));
                }
                // An unsuccessful HTTP response only clears the flag and the dialog; no toast is
                // shown.
                mApiRunning = false;
                progressHandler.post(progressDismiss);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                if (isAdded()) {
                    toastPresenter.showShortToast(getActivity().getString(R.string.post_report_failure));
                }
                mApiRunning = false;
                // The dismiss goes through progressHandler so it runs after the show queued at
                // selection.
                progressHandler.post(progressDismiss);
            }
        });
    }
}
