/*
 * Shows one user's profile header and posts in a RecyclerView that switches between a three-column
 * image grid and a one-column detailed list, with pull-to-refresh and endless scrolling. On view
 * creation the arguments set the user. initView then wires the toolbar, refresh and list, and
 * loadData fetches the profile and chains into loadPostData, which appends a page of posts to
 * mDataList. Paging state (mOffset, mNextPageStr, mHasNext) is reset together before every reload
 * and advanced after each page. Blocking, deleting and reporting run their own requests, share one
 * progress dialog and announce results through local broadcasts, while subclasses supply back
 * navigation, tap routing and the item select listener.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.GalleryProfileEditActivity;
import jp.co.evrerio.irodori.adapter.MyProfileAdapter;
import jp.co.evrerio.irodori.adapter.MyProfilePlatformSwitchAdapter;
import jp.co.evrerio.irodori.adapter.RecyclerViewWithHeaderBaseAdapter;
import jp.co.evrerio.irodori.adapter.SearchUserProfileAdapter;
import jp.co.evrerio.irodori.adapter.SearchUserProfilePlatformSwitchAdapter;
import jp.co.evrerio.irodori.adapter.TimelineUserProfileAdapter;
import jp.co.evrerio.irodori.adapter.TimelineUserProfilePlatformSwitchAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ControlScrollGridLayoutManager;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.EndlessRecyclerViewScrollListener;
import jp.co.evrerio.irodori.helper.GalleryGridSpacingWithHeaderItemDecoration;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.ReportReason;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.ProfileContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.NetworkCheck;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The two recycler setup methods create an adapter only when the concrete class is
 * SearchUserProfileFragment, TimelineUserProfileFragment or ProfileUserProfileFragment, so a
 * subclass must be one of these.
 */
public abstract class GalleryUserProfileFragment extends UpdateReceiverFragment {

    public static final int REQUEST_CODE = 4098;
    /**
     * Argument key for the user name. The user id and post id go under KEY_USER_ID and
     * KEY_POST_ID, which also key the broadcast extras.
     */
    protected static final String KEY_USER_NAME = "key_user_name";

    /**
     * Column count of the grid. It is also the span a full-width row takes in both span lookups,
     * and the column count given to every adapter and to the spacing decoration.
     */
    private static final int IMAGE_COLUMN_NUM = 3;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mToolbarUserName;
    private ImageView mBackBtn;
    private ImageView mToolbarUserMenuBtn;

    // Progress
    private ProgressDialog progressDialog;

    /**
     * True from loadData until the posts page arrives or a request fails. While it is set,
     * refresh, tab switches, bookmark mode and grid taps are ignored.
     */
    private boolean mLoadingFlag = false;
    /**
     * True while a profile, posts, block, delete or report request is in flight. The toolbar menu
     * opens the block dialog only when this is false.
     */
    private boolean mApiRunning = false;
    //投稿削除フラグ
    private boolean mBlockFlag = false;

    /**
     * When a subclass sets this, the next finished posts response calls onBackBtn, so the screen
     * closes right after loading.
     */
    protected boolean mFinishFlag = false;

    //GET parameters
    protected int mUserId;
    protected String mUserName;
    /**
     * Number of posts already held. It is set to mDataList.size() after each page and sent as the
     * offset of the next request; for example, a first page of 12 posts moves it from 0 to 12.
     */
    private int mOffset = 0;
    /**
     * Page size for post requests: LIMIT_GRID_LAYOUT in grid mode and LIMIT_TIMELINE in list mode.
     * Only the tab switches change it, and the change applies from the next request on.
     */
    private int mLimit;

    //データ管理
    protected ArrayList<TimelinePost> mDataList = new ArrayList<>();
    protected Profile mProfile;

    //タブの選択状態
    protected static final int TAB_GRID_MODE = 1;
    protected static final int TAB_DETAIL_LIST_MODE = 2;
    /**
     * Current tab; it is passed on to tapMethod so the subclass can tell which mode a tap came
     * from.
     */
    private int mSelectTab = TAB_GRID_MODE;

    private LinearLayout mLoadingLayout;
    protected FrameLayout mTabContainer;
    protected RecyclerViewWithHeaderBaseAdapter mAdapter;
    /**
     * Only the profile request is held here, so that onPause can cancel it. Post requests are
     * started without keeping their call.
     */
    protected Call<ProfileContainer> mCall;

    //画面設定
    protected RecyclerView mRecyclerView;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private ControlScrollGridLayoutManager layoutManager;

    //次のページがあるか
    private String mNextPageStr = "";
    /**
     * mNextPageStr is the server's cursor for the next page and is empty before the first page.
     * Load-more runs only when mHasNext is true and that cursor is non-empty.
     */
    private boolean mHasNext = true;

    /**
     * Kept so that each mode switch can remove the grid spacing before adding another; list mode
     * leaves it removed.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    private ToastPresenter toastPresenter;

    /**
     * Built once in onCreateView by the subclass and handed to every adapter that the mode
     * switches create.
     */
    private RecyclerViewWithHeaderBaseAdapter.OnSelectListener mSelectListener;

    private OnEmptyTabTapListener mListener;

    /**
     * Requires arguments to be present. A zero user id or a null user name leaves the field
     * unchanged. It then inflates the three-tab layout for the signed-in user's own profile and
     * the two-tab layout for others into mTabContainer.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_user_profile, container, false);
        // Asked for first, before any adapter exists, so the recycler setup in onViewCreated can
        // hand it on.
        mSelectListener = initSelectListener();

        //UserID受け取り
        if (getArguments().getInt(KEY_USER_ID) != 0) {
            mUserId = getArguments().getInt(KEY_USER_ID);
            Log.d(GalleryUserProfileFragment.class.getSimpleName(), "UserId: " + mUserId);
        }
        if (getArguments().getString(KEY_USER_NAME) != null) {
            mUserName = getArguments().getString(KEY_USER_NAME);
        }

        // The profile counts as one's own when the argument id equals the stored signed-in id; the
        // same test picks the menu visibility and the adapters.
        int userId = AppPreference.getUserId(getActivity());
        if (mUserId == userId) {
            inflater.inflate(R.layout.layout_three_tab, mTabContainer);
        } else {
            inflater.inflate(R.layout.layout_two_tab, mTabContainer);
        }

        return view;
    }

    /**
     * Order matters here. mDataList is replaced and the paging fields reset before initView builds
     * the adapter from them, and loadData runs last because its callbacks use the mAdapter and
     * layoutManager created there. mProfile can still be null at this point; the profile reaches
     * the adapter later through reloadProfileData.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //レイアウトの参照取得
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);

        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());
        // Grid is the starting mode, so paging starts at the grid page size.
        mLimit = ApiInterface.LIMIT_GRID_LAYOUT;
        mOffset = 0;

        //データ初期化
        mLoadingLayout.setVisibility(View.VISIBLE);
        mDataList = new ArrayList<>();

        initView(view);

        loadData();
    }

    /**
     * Only the profile request stored in mCall is cancelled here; the posts request from
     * loadPostData is not stored.
     */
    @Override
    public void onPause() {
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }
        super.onPause();
    }

    /**
     * Fetches the profile and then, after any response, the next posts page. Both flags are set up
     * front and cleared by loadPostData's response or by a failure. This method is also the
     * load-more step, so each extra page fetches the profile again and refreshes the header with
     * it.
     */
    protected void loadData() {
        mApiRunning = true;
        mLoadingFlag = true;

        //プロフィール取得
        mCall = RetrofitConnection.getConnection(getActivity()).getProfile(mUserId,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        ProfileContainer container = (ProfileContainer) response.body();
                        // A response without a body keeps the old profile but still goes on to
                        // load posts.
                        if (container != null) {
                            mProfile = container.getProfile();
                            mAdapter.reloadProfileData(mProfile);
                        }

                        loadPostData(mUserId);
                        // Unlocks scrolling after pull-to-refresh locked it, whether or not a
                        // profile came back.
                        layoutManager.setScrollEnabled(true);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {

                    }

                    // No posts are requested on failure, so the flags are cleared here, the
                    // loading layout is hidden and scrolling is unlocked. The toast needs the
                    // fragment to still be attached, because Fragment.getString throws when it is
                    // not.
                    @Override
                    public void onAllFailure() {
                        mLoadingFlag = false;
                        mApiRunning = false;
                        if (isAdded()) {
                            toastPresenter.showShortToast(getString(R.string.network_error_message));
                        }
                        mLoadingLayout.setVisibility(View.GONE);
                        layoutManager.setScrollEnabled(true);
                    }
                });
    }

    /**
     * Requests posts for userId with the current offset, page size and cursor. The first page is
     * requested with an empty cursor.
     */
    protected void loadPostData(int userId) {
        //Posts取得
        RetrofitConnection.getConnection(getActivity()).getTimeline(userId, 1, mOffset, mLimit, mNextPageStr,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            TimelineContainer container = (TimelineContainer) response.body();
                            // The cursor and has-next flag are stored first, then the posts are
                            // appended and the offset becomes the new list size, so the next call
                            // continues after them; for example, 12 held plus 12 received gives
                            // offset 24.
                            mHasNext = container.getHasNext();
                            mNextPageStr = container.getNextPage();
                            mDataList.addAll(container.getPost());
                            mAdapter.notifyDataSetChanged();
                            mOffset = mDataList.size();
                        }

                        // The flags clear even on an unsuccessful response, which leaves paging
                        // where it was and lets a new load start.
                        mLoadingFlag = false;
                        mApiRunning = false;

                        mLoadingLayout.setVisibility(View.GONE);
                        if (mFinishFlag) {
                            onBackBtn();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                    }

                    @Override
                    public void onAllFailure() {
                        mLoadingFlag = false;
                        mApiRunning = false;
                        if (isAdded()) {
                            toastPresenter.showShortToast(getString(R.string.network_error_message));
                        }
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Wires the toolbar (back, name, block menu), pull-to-refresh and the recycler view.
     * recyclerViewSetting comes last because it needs mRecyclerView.
     */
    private void initView(View view) {
        //バックボタン
        mBackBtn = (ImageView) view.findViewById(R.id.icon_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackBtn();
            }
        });
        //トップユーザー名
        mToolbarUserName = (TextView) view.findViewById(R.id.toolbar_user_name);
        mToolbarUserName.setText(mUserName);
        //ユーザーメニューボタン
        mToolbarUserMenuBtn = (ImageView) view.findViewById(R.id.user_menu);
        // The block menu is hidden on one's own profile.
        if (mUserId == AppPreference.getUserId(getActivity())) {
            mToolbarUserMenuBtn.setVisibility(View.GONE);
        } else {
            mToolbarUserMenuBtn.setVisibility(View.VISIBLE);
        }
        mToolbarUserMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while any request runs, so a block cannot start during a load or during
                // another block.
                if (!mApiRunning) {
                    //ブロックダイアログを生成
                    final String[] items = ReportReason.convertToStringArray(getActivity());
                    MaterialDialog.Builder blockDialog = DialogHelper.createPostReportDialog(
                            getActivity(),
                            getString(R.string.user_block_title),
                            getString(R.string.do_block_confirm),
                            items,
                            new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int
                                        which, CharSequence text) {
                                    // One progress dialog is shared with the report flow:
                                    // whichever flow creates it first fixes its message, and the
                                    // other flow reuses it.
                                    if (progressDialog == null) {
                                        progressDialog = DialogHelper.getReportProgressDialog(getActivity());
                                    }
                                    // Show and dismiss go through the same handler queue, so in
                                    // the branch below the dismiss runs after the show.
                                    progressHandler.post(progressShow);
                                    // An index equal to items.length is the choice past the report
                                    // reasons and sends nothing. Any other index picks
                                    // ReportReason.values()[which], so the string array must
                                    // follow the enum order.
                                    if (which == items.length) {
                                        //「その他」の選択
                                        progressHandler.post(progressDismiss);
                                        toastPresenter.showShortToast(getString(R.string.error_select_block_msg));
                                    } else {
                                        //ブロックする
                                        ReportReason reason = ReportReason.values()[which];
                                        doBlock(reason.getId());
                                    }
                                    return false;
                                }
                            });
                    blockDialog.show();
                }
            }
        });

        // プルダウンリフレッシュ
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // Runs only when no load is running and NetworkCheck.getConnectedInfo returns non-zero. It
        // resets paging, cancels the adapter's requests and locks scrolling until the profile
        // response or a failure unlocks it. The spinner is stopped in every case, and the loading
        // layout is not shown for this path.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mLoadingFlag && NetworkCheck.getConnectedInfo(getActivity()) != 0) {
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();
                    mAdapter.requestCancel();
                    layoutManager.setScrollEnabled(false);
                    loadData();
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();
    }

    // リロード
    protected void reload() {
        // Unlike pull-to-refresh, this shows the loading layout and skips the mLoadingFlag and
        // network checks. It also neither cancels adapter requests nor locks scrolling.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mScrollListener.resetState();
        mHasNext = true;
        mNextPageStr = "";
        mOffset = 0;
        mDataList.clear();
        loadData();
    }

    /**
     * Grid is always the first mode.
     */
    private void recyclerViewSetting() {
        gridRecyclerViewSetting();
    }

    /**
     * Rebuilds the list for grid mode. The old decoration and scroll listener are removed first so
     * that repeated switches do not stack them. Then a fresh layout manager, adapter, scroll
     * listener and spacing decoration are installed, and the display width in pixels (point.x)
     * goes to the adapter with the column count.
     */
    public void gridRecyclerViewSetting() {
        Point point = getDisplaySize();
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        if (mScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }

        // The new layout manager replaces the field, and the load callbacks unlock scrolling on
        // whichever one is current.
        layoutManager = new ControlScrollGridLayoutManager(getActivity(), IMAGE_COLUMN_NUM);
        layoutManager.setSpanSizeLookup(mGridSpanSizeLookup);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        // One's own profile always gets MyProfileAdapter. For other users, the search subclass
        // gets SearchUserProfileAdapter, while the timeline and profile subclasses share
        // TimelineUserProfileAdapter.
        if (this instanceof SearchUserProfileFragment) {
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfileAdapter(getActivity(), mProfile, mDataList, IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new SearchUserProfileAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        } else if (this instanceof TimelineUserProfileFragment) {
            // タイムラインユーザー
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfileAdapter(getActivity(), mProfile, mDataList, IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new TimelineUserProfileAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        } else if (this instanceof ProfileUserProfileFragment) {
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfileAdapter(getActivity(), mProfile, mDataList, IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new TimelineUserProfileAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        }

        mAdapter.setDisplayMode(RecyclerViewWithHeaderBaseAdapter.TAB_MODE.MODE_GRID);

        //Recyclerview スクロールリスナー設定
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Load-more goes through loadData, so it happens only once a page has supplied a
                // non-empty cursor and mHasNext is true; mLoadingFlag is not checked here.
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };
        mAdapter.setOnSelectImageListener(mSelectListener);
        mRecyclerView.setAdapter(mAdapter);

        //ハンドラーを登録する
        mRecyclerView.addOnScrollListener(mScrollListener);

        //ItemDecoration
        int spacingPx = getActivity().getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        // Spacing is the grid_spacing dimension in pixels, spread over the three columns.
        mItemDecoration = new GalleryGridSpacingWithHeaderItemDecoration(spacingPx, IMAGE_COLUMN_NUM);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    /**
     * Same steps as the grid setup, but with the one-column span lookup and the platform-switch
     * adapters. It removes the grid spacing decoration and adds none.
     */
    public void listDetailRecyclerViewSetting() {
        Point point = getDisplaySize();
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        if (mScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }

        layoutManager = new ControlScrollGridLayoutManager(getActivity(), IMAGE_COLUMN_NUM);
        layoutManager.setSpanSizeLookup(mTimelineSpanSizeLookup);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        // Same choice as in grid mode, made with the platform-switch adapters.
        if (this instanceof SearchUserProfileFragment) {
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new SearchUserProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        } else if (this instanceof TimelineUserProfileFragment) {
            // タイムラインユーザー
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new TimelineUserProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        } else if (this instanceof ProfileUserProfileFragment) {
            if (mUserId == AppPreference.getUserId(getActivity())) {
                mAdapter = new MyProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x);
            } else {
                mAdapter = new TimelineUserProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList,
                        IMAGE_COLUMN_NUM, point.x, mUserId);
            }
        }

        mAdapter.setDisplayMode(RecyclerViewWithHeaderBaseAdapter.TAB_MODE.MODE_LIST);

        //Recyclerview スクロールリスナー設定
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };
        mAdapter.setOnSelectImageListener(mSelectListener);
        mRecyclerView.setAdapter(mAdapter);

        //ハンドラーを登録する
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    /**
     * Size of the default display in pixels, read fresh on each setup so that the adapters get the
     * current width.
     */
    private Point getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * Ignored while loading. It sets the page size for later requests, rebuilds the list with grid
     * adapters over the posts already held and redraws without refetching them.
     */
    protected void gridModeShow() {
        if (!mLoadingFlag) {
            mSelectTab = TAB_GRID_MODE;
            mLimit = ApiInterface.LIMIT_GRID_LAYOUT;
            gridRecyclerViewSetting();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counterpart of gridModeShow for the detailed list, with the timeline page size.
     */
    protected void listModeShow() {
        if (!mLoadingFlag) {
            mSelectTab = TAB_DETAIL_LIST_MODE;
            mLimit = ApiInterface.LIMIT_TIMELINE;
            listDetailRecyclerViewSetting();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null while loading, so callers must check for it. Otherwise it returns a bundle
     * carrying this user's id under key_onchange_user_id.
     */
    protected Bundle bookmarkModeShow() {
        Bundle bundle = null;
        if (!mLoadingFlag) {
            bundle = new Bundle();
            bundle.putInt("key_onchange_user_id", mUserId);
        }
        return bundle;
    }

    /*
     * タイルのタップ時の処理
     * @param position タイル位置
     */
    protected void itemSelected(int position) {
        // Taps act only in grid mode and only when no load runs. The index into mDataList is the
        // adapter position minus 2, so position 2 opens mDataList.get(0).
        if (!mLoadingFlag && mAdapter.getDisplayMode() == RecyclerViewWithHeaderBaseAdapter.TAB_MODE.MODE_GRID) {
            int postId = mDataList.get(position - 2).getPostId();
            Bundle args = new Bundle();
            args.putInt(KEY_POST_ID, postId);
            tapMethod(args, mSelectTab);
        }
    }

    /**
     * プロフィール編集
     */
    protected void profileEdit() {
        Intent intent = GalleryProfileEditActivity.createIntent(getActivity());
        getActivity().startActivity(intent);
        // Passing 0 for both arguments turns off the enter and exit animations.
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * ユーザーの選択
     *
     * @param position
     */
    protected void userProfileSelect(int position) {
        // position is taken as a direct index into mDataList, so callers pass a list index rather
        // than an adapter position.
        int userId = mDataList.get(position).getUserId();
        String userName = mDataList.get(position).getUserName();
        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USER_NAME, userName);
        tapMethod(args, mSelectTab);
    }

    /**
     * ユーザーをブロックする
     */
    private void doBlock(int reasonNo) {
        // Marks a request as running and posts the block for the shown user with the chosen
        // reason. On success it tells other screens through ACTION_BLOCK with the user id.
        mApiRunning = true;
        RetrofitConnection.getConnection(getActivity()).postBlocks(mUserId, reasonNo, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    //ブロック後の更新を行う
                    Intent intent = new Intent(ACTION_BLOCK);
                    intent.putExtra(KEY_USER_ID, mUserId);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    //成功通知
                    Handler handler = new Handler();
                    // After 1000 ms the flag clears, the progress dialog closes, the screen goes
                    // back and the success toast shows; the broadcast has already gone out by
                    // then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mApiRunning = false;
                            progressHandler.post(progressDismiss);
                            onBackBtn();
                            toastPresenter.showShortToast(getActivity().getString(R.string.do_block));
                        }
                    }, 1000);
                } else {
                    // A refused block ends as a failed one.
                    onAllFailure();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                // The progress dialog closes and the flag clears on every failure, including the
                // refused response routed here.
                progressHandler.post(progressDismiss);
                mApiRunning = false;
                //エラー通知
                if (isAdded()) {
                    toastPresenter.showShortToast(getString(R.string.do_block_failure));
                }
            }
        });
    }

    /**
     * 投稿オプション選択
     * @param postUserId
     * @param postId
     */
    protected void selectOptionMenu(int postUserId, final int postId) {
        //オプション初期化
        int userId = AppPreference.getUserId(getActivity());
        MaterialDialog.Builder dialog = null;

        // The user's own post gets the delete confirmation; anyone else's gets the report list
        // with the same reason mapping as blocking. dialog is set on both branches before it is
        // shown.
        if (userId == postUserId) {
            //ユーザーIDが同じ場合は、投稿削除
            dialog = DialogHelper.displayPostDeleteConfirmationDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    deletePost(postId);
                }
            });
        } else {
            //ユーザーIDが異なる場合、通報項目を表示する
            final String[] items = ReportReason.convertToStringArray(getActivity());
            dialog = DialogHelper.createPostReportDialog(getActivity(), getString(R.string.post_report_title), getString(R.string.post_button_title),
                    items,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Created here, with the reporting message, only when no dialog exists
                            // yet.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage(getString(R.string.comment_reporting));
                            }
                            progressHandler.post(progressShow);
                            if (which == items.length) {
                                //「その他」の選択
                                progressHandler.post(progressDismiss);
                                toastPresenter.showShortToast(getString(R.string.error_select_report_msg));
                            } else {
                                ReportReason reason = ReportReason.values()[which];
                                postReport(postId, reason.getId());
                            }
                            return false;
                        }
                    });
        }

        dialog.show();
    }

    /**
     * 投稿の削除
     *
     * @param postId 投稿ID
     */
    private void deletePost(final int postId) {
        // Set before the request so that the ACTION_POST_DELETE this method broadcasts is
        // recognised in execPostDelete as this fragment's own notice rather than an outside
        // change.
        mBlockFlag = true;
        mApiRunning = true;
        RetrofitConnection.getConnection(getActivity()).deletePost(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    //ローディング表示
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // Paging is reset and the posts reloaded, then ACTION_POST_DELETE carries the
                    // deleted post id to other screens.
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();

                    //再取得
                    loadData();
                    mAdapter.notifyDataSetChanged();

                    //削除後の更新を行う
                    Intent intent = new Intent(ACTION_POST_DELETE);
                    intent.putExtra(KEY_POST_ID, postId);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    toastPresenter.showShortToast(getString(R.string.post_delete));
                } else {
                    // Nothing was deleted, so no delete notice of this fragment's own will come.
                    mBlockFlag = false;
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mBlockFlag = false;
                mApiRunning = false;
                //エラー通知
                if (isAdded()) {
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }
            }
        });
    }

    /**
     * 投稿の通報
     *
     * @param postId 投稿ID
     */
    private void postReport(int postId, int reasonId) {
        // On success it clears and reloads the posts and sends ACTION_UPDATE with no extras; an
        // unsuccessful response shows no toast. The progress dialog closes and the flag clears on
        // every outcome.
        mApiRunning = true;
        RetrofitConnection.getConnection(getActivity()).postReport(postId, reasonId,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            //ローディング表示
                            mLoadingLayout.setVisibility(View.VISIBLE);
                            //通報されたのでタイムラインをリロード
                            mScrollListener.resetState();
                            mHasNext = true;
                            mNextPageStr = "";
                            mOffset = 0;
                            mDataList.clear();

                            //再取得
                            loadData();
                            mAdapter.notifyDataSetChanged();

                            //通報後の更新を行う
                            Intent intent = new Intent(ACTION_UPDATE);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            toastPresenter.showShortToast(getActivity().getString(R.string.post_report));
                        }
                        mApiRunning = false;
                        progressHandler.post(progressDismiss);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {

                    }

                    @Override
                    public void onAllFailure() {
                        if (isAdded()) {
                            toastPresenter.showShortToast(getString(R.string.post_report_failure));
                        }
                        mApiRunning = false;
                        progressHandler.post(progressDismiss);
                    }
                });
    }

    /**
     * 投稿が削除されたときのコールバック
     *
     * @param postId
     */
    @Override
    public void execPostDelete(int postId) {
        // A delete notice from elsewhere sets the update flag to true when the current adapter is
        // a MyProfileAdapter and to false otherwise. A notice arriving while mBlockFlag is set
        // only resets that flag.
        if (!mBlockFlag) {
            if (mAdapter instanceof MyProfileAdapter) {
                //強制リロードフラグ
                setUpdateFlag(true);
            } else {
                setUpdateFlag(false);
            }
        } else {
            //自身の削除による通知なのでフラグをリセット
            mBlockFlag = false;
        }
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. Both
     * runnables skip a null dialog, so a post made before any dialog exists does nothing.
     */
    private Handler progressHandler = new Handler();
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
     * プロフィール用3カラムマップ
     */
    private GridLayoutManager.SpanSizeLookup mGridSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Reads whichever adapter is current in mAdapter. View types 0, 1 and 3 fill the whole
            // row of three spans, while type 2 takes one span, so type-2 items sit three to a row.
            switch (mAdapter.getItemViewType(position)) {
                case 0:
                case 1:
                case 3:
                    return IMAGE_COLUMN_NUM;
                case 2:
                    return 1;
                default:
                    return -1;
            }
        }
    };

    /**
     * タイムライン用1カラムリスト
     */
    private GridLayoutManager.SpanSizeLookup mTimelineSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Every known view type fills the whole row, so the list shows one item per row over
            // the same three-span layout manager.
            switch (mAdapter.getItemViewType(position)) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return IMAGE_COLUMN_NUM;
                default:
                    return -1;
            }
        }
    };

    /**
     * Called from the toolbar back button, after a successful block, and after loading when
     * mFinishFlag is set.
     */
    protected abstract void onBackBtn();

    /**
     * タブのイベントに渡す情報
     *
     * @param args      引数
     * @param selectTab どのタブか
     */
    protected abstract void tapMethod(Bundle args, int selectTab);

    /**
     * セレクトリスナー
     *
     * @return mSelectListener
     */
    protected abstract RecyclerViewWithHeaderBaseAdapter.OnSelectListener initSelectListener();

    // タブ内クリック
    public void setOnEmptyTabTapListener(OnEmptyTabTapListener listener) {
        mListener = listener;
    }

    /**
     * Receives taps for the follower, following and bookmark tabs; it is registered through
     * setOnEmptyTabTapListener.
     */
    public interface OnEmptyTabTapListener {
        void onClickFollower();

        void onClickFollowing();

        void onClickBookmark();
    }
}
