/*
 * Loads a paged list of users for mUserId from the server, as follows or followers as chosen by
 * isFollow, and shows it in a RecyclerView with pull-to-refresh and load-more on scroll.
 * mNextPageStr is the cursor sent with each request and replaced by each response, and mHasNext
 * says whether more pages exist. Each successful page is appended to mDataList. A full reload,
 * through updateTask or a swipe, resets the cursor, the scroll listener and the list before
 * loading again. Subclasses supply the adapter, the toolbar title and the follow/follower choice.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.ViewUserAdapter;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.EndlessRecyclerViewScrollListener;
import jp.co.evrerio.irodori.helper.RecyclerViewItemDecoration;
import jp.co.evrerio.irodori.model.retrofit.PostUser;
import jp.co.evrerio.irodori.model.retrofit.UsersContainer;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.NetworkCheck;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ViewUserListFragment extends UpdateReceiverFragment {

    private static final String TAG = ViewUserListFragment.class.getSimpleName();

    protected ArrayList<PostUser> mDataList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    protected LinearLayout mLoadingLayout;
    protected Toolbar mToolbar;
    protected int mUserId;
    protected ViewUserAdapter mAdapter;
    /**
     * True from the start of a request until its success or failure handler runs; only the
     * swipe-refresh handler reads it.
     */
    protected boolean mApiRunning = false;
    /**
     * Set to the list size after each page and reset to 0 on reload.
     */
    protected int mOffset = 0;

    // ページング用変数
    protected boolean mHasNext;
    /**
     * An empty string means the first page; load-more also refuses to run while it is empty.
     */
    protected String mNextPageStr;


    /**
     * アダプターオブジェクトの初期化
     */
    protected abstract void initAdapter();
    protected abstract void setToolbarTitle();
    protected abstract boolean isFollow();

    /**
     * リロードの処理
     */
    @Override
    public void updateTask() {
        // Same reset as the swipe refresh, but without the mApiRunning check, and skipped when
        // offline (0).
        int connect = NetworkCheck.getConnectedInfo(getActivity());
        if(connect != 0) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            // Restarts the scroll listener's own page counting so load-more works again from the
            // top.
            mScrollListener.resetState();
            mHasNext = true;
            mNextPageStr = "";
            mOffset = 0;
            // The list is cleared first and the adapter told right away, so the old users
            // disappear; the response handler appends the new ones and notifies again.
            mDataList.clear();
            loadData();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void execPostDelete(int postId) {
        // A post deletion leaves the user list as it is, and it also cancels any reload that an
        // earlier update broadcast had marked.
        setUpdateFlag(false);
    }

    @Override
    public void execBlock(int userId) {
        // A block marks the list for refetch on the next execUpdate.
        setUpdateFlag(true);
    }

    /**
     * Like, bookmark and comment broadcasts are ignored in user lists.
     */
    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) { }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) { }

    @Override
    public void execComment(int postId, String userName, String message, int commentCount) { }

    /**
     * フォロー・フォロワー一覧のロード
     */
    protected void loadData() {
        // The same paging fields serve both endpoints; only the request differs.
        if(isFollow())
            getFollows();
        else
            getFollowers();
    }

    /**
     * フォローユーザーの取得
     */
    private void getFollows() {
        mApiRunning = true;
        // A new connection is built for each request, against SERVER_URL with a trailing slash.
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(getActivity()));
        RetrofitConnection api = retrofitConnection.connection();

        // Sends the current cursor; it is "" for the first page after a reset.
        api.getFollows(mUserId, ApiInterface.LIMIT_VIEW_USER, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    onResponseSuccessful(response);
                } else {
                    onFailed();
                }
            }

            // Nothing happens here; the toast and hiding the loading layout come from
            // onAllFailure.
            @Override
            public void onFailure(Call call, Throwable t) { }

            @Override
            public void onAllFailure() {
                onFailed();
            }
        });
    }

    /**
     * フォロワーユーザーの取得
     */
    private void getFollowers() {
        mApiRunning = true;
        // Same setup as getFollows; only the endpoint differs.
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(getActivity()));
        RetrofitConnection api = retrofitConnection.connection();

        api.getFollowers(mUserId, ApiInterface.LIMIT_VIEW_USER, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    onResponseSuccessful(response);
                } else {
                    onFailed();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) { }

            @Override
            public void onAllFailure() {
                onFailed();
            }
        });
    }

    private void onResponseSuccessful(Response response) {
        // The response body is cast to UsersContainer, and hasNext and nextPage replace the paging
        // state that the next load-more uses.
        UsersContainer json = (UsersContainer) response.body();
        mHasNext = json.getHasNext();
        mNextPageStr = json.getNextPage();

        // Users are appended, not replaced. For example, 20 shown users plus a page of 20 gives a
        // list of 40, and mOffset becomes 40.
        for (PostUser user : json.getUser()) {
            mDataList.add(user);
        }
        mOffset = mDataList.size();

        mAdapter.notifyDataSetChanged();
        // Clearing the flag here lets the next swipe refresh run.
        mApiRunning = false;
        mLoadingLayout.setVisibility(View.GONE);
    }

    private void onFailed() {
        Log.d(TAG, "view fragment loading following or follower users");
        mApiRunning = false;
        // getString needs an attached fragment, and a response can arrive after the fragment is
        // detached, so the toast is skipped then.
        if (isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_followers_fragment, container, false);

        // An id of 0 is treated as absent, and mUserId then keeps its previous value, 0 on a new
        // instance.
        if (getArguments().getInt(KEY_USER_ID) != 0) {
            mUserId = getArguments().getInt(KEY_USER_ID);
        }
        Log.d(TAG, "userId: " + mUserId);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        // Shown until a response handler hides it.
        mLoadingLayout.setVisibility(View.VISIBLE);
        // Instance fields survive view recreation, such as returning from the back stack, so the
        // list and the paging cursor are reset first to avoid showing users twice or starting
        // at a later page.
        mOffset = 0;
        mNextPageStr = "";
        mDataList.clear();
        // The request starts before initAdapter and initiateViews; its handlers use mAdapter and
        // mLoadingLayout, so both must exist by the time a callback runs.
        loadData();
        initAdapter();
        initiateViews(view);
        // Runs after initiateViews, because mToolbar is assigned there.
        setToolbarTitle();
    }

    /**
     * コンポネント初期化
     */
    private void initiateViews(View view) {
        // ツールバー作成
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.icon_back);
        // The back arrow hands the press to the activity, as the device back button would.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Swipe Layoutの設定
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        // RecyclerViewの作成
        mRecyclerView = (RecyclerView) view.findViewById(R.id.follow_list_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // 1 is passed as-is to the item decoration.
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(getActivity(), 1));

        // スクロールリスナーを作成
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            // Needs both mHasNext and a non-empty cursor. Right after a reset mHasNext is true but
            // the cursor is "", so load-more waits until the first page sets it.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // next_pageが存在する時に処理を実行
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };
        // スクロールリスナーをセット
        mRecyclerView.addOnScrollListener(mScrollListener);
        // 設定したLayoutManagerを登録
        mRecyclerView.setLayoutManager(layoutManager);
        // アダプターを登録
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a request is running. The spinner is still stopped
                // below, and the loading layout shows progress instead.
                if (!mApiRunning) {
                    int connect = NetworkCheck.getConnectedInfo(getActivity());
                    if(connect != 0) {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        mScrollListener.resetState();
                        mHasNext = true;
                        mNextPageStr = "";
                        mOffset = 0;
                        mDataList.clear();
                        loadData();
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Runs on every path, including offline or busy, so the pull spinner never stays
                // on.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
