/*
 * Shows the signed-in user's own profile, with that user's posts below it in a RecyclerView,
 * either as a three-column image grid or as a one-item-per-row list, and loads the posts page by
 * page. Each load first fetches the profile and hands it to the adapter, then fetches the next
 * timeline page and appends it to mDataList, which the adapter reads directly. mApiRunning and
 * mLoadingFlag stay raised for that whole chain and block taps, tab switches and pull-to-refresh
 * until it ends. Switching tabs rebuilds the layout manager, adapter and scroll listener around
 * the same list, and most selections are forwarded to the host activity as mode changes carrying a
 * Bundle. Deleting or reporting a post, a pull-to-refresh and an update task each reset paging
 * state, clear the list and rerun the load, while like, bookmark and comment events patch single
 * posts in place.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.GalleryProfileEditActivity;
import jp.co.evrerio.irodori.adapter.MyProfilePlatformSwitchAdapter;
import jp.co.evrerio.irodori.adapter.RecyclerViewWithHeaderBaseAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ControlScrollGridLayoutManager;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.EndlessRecyclerViewScrollListener;
import jp.co.evrerio.irodori.helper.GalleryGridSpacingWithHeaderItemDecoration;
import jp.co.evrerio.irodori.model.ReportReason;
import jp.co.evrerio.irodori.model.retrofit.Comment;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.ProfileContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.NetworkCheck;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Overrides the exec* callbacks and updateTask of UpdateReceiverFragment, and uses its
 * setUpdateFlag, execUpdate, ACTION_POST_DELETE, ACTION_UPDATE and KEY_POST_ID.
 */
public class GalleryProfileFragment extends UpdateReceiverFragment {

    /**
     * Column count of the grid layout manager in both modes. Full-width rows use it as their span,
     * and it is also passed to the adapter and to the spacing decoration.
     */
    private static final int IMAGE_COLUMN_NUM = 3;
    /**
     * Request code used when starting GalleryProfileEditActivity from the edit-profile button.
     */
    public static final int REQUEST_CODE = 3098;

    private int loginType;
    /**
     * True from the start of loadData until the timeline page or a failure ends the chain. While
     * it is true, a pull-to-refresh is ignored.
     */
    private boolean mLoadingFlag = false;
    private ControlScrollGridLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private RecyclerViewWithHeaderBaseAdapter mAdapter;
    private ProgressDialog progressDialog;
    private LinearLayout mLoadingLayout;
    private RecyclerView mRecyclerView;
    private OnProfileChangeDisplayListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Toolbar mToolbar;
    private GridLayout mGridLayout;
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Null until a profile response arrives with a body. Each newly built adapter receives the
     * current value.
     */
    private Profile mProfile;
    /**
     * Overwritten in onCreateView with the stored id of the signed-in user, so the profile and
     * timeline requests always target that user.
     */
    private int mUserId = 0;
    /**
     * Paging token from the last timeline response. It is empty before the first page or when the
     * server gave none, and onLoadMore only starts a load when it is non-empty and mHasNext is
     * true.
     */
    private String mNextPageStr = "";
    private boolean mHasNext = true;
    /**
     * Page size sent with each timeline request. The grid and list tabs each set their own value
     * from ApiInterface.
     */
    private int mLimit;
    /**
     * Raised by every request chain here. While it is true, the select listener ignores profile,
     * tab, grid-item, edit, post-count and follower taps.
     */
    private boolean mApiRunning = false;
    /**
     * One-shot marker set by deletePost so that the next execPostDelete clears it instead of
     * calling setUpdateFlag.
     */
    private boolean mBlockFlag = false;

    private static final int TAB_GRID_MODE = 1;
    private static final int TAB_DETAIL_LIST_MODE = 2;
    private static final int TAB_BOOKMARK_MODE = 3;

    private ArrayList<TimelinePost> mDataList = new ArrayList<>();

    /**
     * Number of posts already loaded, sent as the offset of the next timeline request. It is set
     * to mDataList.size() after each page, so after two pages of 30 posts it is 60.
     */
    private int mOffset = 0;
    private int mSelectTab = TAB_GRID_MODE;

    /**
     * progressShow and progressDismiss are posted to this handler rather than called directly, so
     * show and dismiss of the shared report dialog run in the order they were posted. Both do
     * nothing while progressDialog has not been created.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressShow = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };

    private Runnable progressDismiss = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };


    /**
     * Grid mode: view types 0, 1 and 3 span all three columns, while type 2 takes one column, so
     * three posts sit side by side in each row.
     */
    private GridLayoutManager.SpanSizeLookup mGridSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int span;
            switch (mAdapter.getItemViewType(position)) {
                case 0:
                case 1:
                case 3:
                    span = IMAGE_COLUMN_NUM;
                    break;
                case 2:
                    // グリッドのセルは1列分
                    span = 1;
                    break;
                default:
                    span = -1;
                    break;
            }
            return span;
        }
    };

    /**
     * List mode: every known view type, 0 to 3, spans the full three columns, so each row holds
     * exactly one item.
     */
    private GridLayoutManager.SpanSizeLookup mTimelineSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int span;
            switch (mAdapter.getItemViewType(position)) {
                case 0:
                case 1:
                case 2:
                case 3:
                    span = IMAGE_COLUMN_NUM;
                    break;
                default:
                    span = -1;
                    break;
            }
            return span;
        }
    };


    private RecyclerViewWithHeaderBaseAdapter.OnSelectListener mSelectListener = new RecyclerViewWithHeaderBaseAdapter.OnSelectListener() {
        @Override
        public void onSelectListUserProfile(int position) {
            // アカウント情報画面に遷移
            if (!mApiRunning) {
                // Here position indexes mDataList directly, whereas onSelectGridItem subtracts two
                // first.
                int userId = mDataList.get(position).getUserId();
                String userName = mDataList.get(position).getUserName();
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_user_id", userId);
                bundle.putString("key_onchange_user_name", userName);
                // Hands the tapped post author's id and name to the host, which switches the
                // display mode.
                mListener.onProfileChangeMode(Constants.MODE_PROFILE_USER_PROFILE, bundle);
            }
        }

        @Override
        public void onSelectGridTab() {
            if (!mApiRunning) {
                // mLimit is changed before the rebuild so that the next page request uses the grid
                // page size. Posts already loaded stay in mDataList and are shown by the new
                // adapter.
                mSelectTab = TAB_GRID_MODE;
                mLimit = ApiInterface.LIMIT_GRID_LAYOUT;
                gridRecyclerViewSetting();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSelectListTab() {
            if (!mApiRunning) {
                mSelectTab = TAB_DETAIL_LIST_MODE;
                mLimit = ApiInterface.LIMIT_TIMELINE;
                listDetailRecyclerViewSetting();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSelectBookmarkTab() {
            if (!mApiRunning) {
                mSelectTab = TAB_BOOKMARK_MODE;
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_user_id", mUserId);
                // The bookmark tab does not rebuild the list here; it only asks the host to switch
                // to the bookmark mode for this user.
                mListener.onProfileChangeMode(Constants.MODE_PROFILE_BOOKMARK, bundle);
            }
        }

        @Override
        public void onSelectGridItem(int position) {
            if (!mApiRunning) {
                // Adapter positions are two ahead of list indexes, so adapter position 2 maps to
                // mDataList index 0 and position 5 maps to index 3.
                TimelinePost currentPost = mDataList.get(position - 2);
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_post_id", currentPost.getPostId());
                mListener.onProfileChangeMode(Constants.MODE_PROFILE_DETAIL_POST, bundle);
            }
        }

        @Override
        public void onSelectEditProfileBtn() {
            // 編集画面に遷移
            if (!mApiRunning) {
                Intent intent = GalleryProfileEditActivity.createIntent(getActivity());
                // The activity, not this fragment, starts the edit screen with REQUEST_CODE.
                // Passing zero for both animations makes the switch instant.
                getActivity().startActivityForResult(intent, REQUEST_CODE);
                getActivity().overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onPostNum() {
            if (!mApiRunning) {
                int headerHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.header_size);
                // Scrolls the list down by the header_size dimension, in pixels.
                mRecyclerView.scrollBy(0, headerHeight);
            }
        }

        @Override
        public void onViewFollower() {
            onViewFollowers();
        }

        @Override
        public void onViewFollowedUser() {
            onViewFollows();
        }

        @Override
        public void onSelectOptionMenu(final int userId, final int postId) {
            // The user's own posts get a delete confirmation; anyone else's post gets a report
            // dialog listing the ReportReason strings.
            int myUserId = AppPreference.getUserId(getActivity());
            MaterialDialog.Builder dialog;
            if (myUserId == userId) {
                // 投稿削除ダイアログ表示
                dialog = DialogHelper.displayPostDeleteConfirmationDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
                    // ok button action
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deletePost(postId);
                    }
                });
            } else {
                // 投稿違反報告ダイアログ表示
                final String[] items = ReportReason.convertToStringArray(getActivity());
                dialog = DialogHelper.createPostReportDialog(getActivity(), getString(R.string.post_report_title), getString(R.string.post_button_title), items, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The report progress dialog is built once, on first use, and reused for
                        // later reports.
                        if (progressDialog == null) {
                            progressDialog = DialogHelper.getReportProgressDialog(getActivity());
                        }
                        progressHandler.post(progressShow);
                        // which はそのチェックボックスの位置を表します。
                        if (which == items.length) {
                            progressHandler.post(progressDismiss);
                            Toast.makeText(getActivity(), getString(R.string.error_select_report_msg), Toast.LENGTH_SHORT).show();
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

    };

    /**
     * GalleryProfileFragmentのインスタンスの生成を行います
     *
     *
     * @return GalleryProfileFragment
     */
    public static GalleryProfileFragment newInstance() {

        GalleryProfileFragment fragment = new GalleryProfileFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // コンテキストからOnProfileChangeDisplayListenerを取得する
        try {
            // If the host activity does not implement OnProfileChangeDisplayListener, the cast
            // fails, the exception is printed and mListener stays null.
            mListener = (OnProfileChangeDisplayListener) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gallery_profile, container,
                false);

        // The user id and login type are read here, before onViewCreated calls initView, which
        // reads loginType.
        mUserId = AppPreference.getUserId(getActivity());
        loginType = AppPreference.getLoginType(getActivity());


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        // Paging state and the list are reset each time the view is created, so a recreated view
        // starts again from the first page with the grid page size.
        mOffset = 0;
        mLimit = ApiInterface.LIMIT_GRID_LAYOUT;
        // The loading layout is shown now and is hidden by loadPostData or by a failure callback.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mDataList = new ArrayList<>();
        initView(view);
        loadData();
    }

    /**
     * Starts a load: it requests the profile of mUserId, pushes it to the adapter, then chains
     * loadPostData for the next timeline page, so posts are never requested without a profile
     * request first. onLoadMore, refresh, updateTask, delete and report all go through it.
     */
    private void loadData() {
        mApiRunning = true;
        mLoadingFlag = true;
        RetrofitConnection connection = new RetrofitConnection(
                BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getClient(getActivity()));
        connection.connection().getProfile(mUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {

                ProfileContainer container = (ProfileContainer) response.body();
                // A response without a body keeps the previous profile but still continues to the
                // timeline request.
                if (container != null) {
                    mProfile = container.getProfile();
                    mAdapter.reloadProfileData(mProfile);
                }
                loadPostData(mUserId);
                // Re-enables scrolling that onRefresh turned off. It acts on the current
                // layoutManager, which a tab switch may have replaced.
                layoutManager.setScrollEnabled(true);

            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // Without a profile the timeline is never requested, so both busy flags are
                // cleared and the loading layout is hidden here.
                mLoadingFlag = false;
                mApiRunning = false;
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
                mLoadingLayout.setVisibility(View.GONE);
                layoutManager.setScrollEnabled(true);
            }
        });

    }

    /**
     * Fetches one timeline page for userId using the shared paging state: mOffset, mLimit and
     * mNextPageStr go out with the request, and the response updates them.
     */
    private void loadPostData(int userId) {
        RetrofitConnection connection = new RetrofitConnection(
                BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getClient(getActivity()));
        connection.connection().getTimeline(userId, ApiInterface.GET_TIMELINE_FILTER_MY_PROFILE, mOffset, mLimit, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // On a failed status nothing is appended and paging state is kept, but the busy
                // flags are still cleared below so that taps and refresh work again.
                if (response.isSuccessful()) {
                    TimelineContainer timelineContainer = (TimelineContainer) response.body();
                    mHasNext = timelineContainer.getHasNext();
                    mNextPageStr = timelineContainer.getNextPage();
                    // New posts are appended, never replacing old ones, so callers that want a
                    // fresh list clear mDataList first.
                    mDataList.addAll(timelineContainer.getPost());

                    mAdapter.notifyDataSetChanged();
                    // The offset follows the list size after appending; for example, 20 posts
                    // loaded and then 20 more gives 40.
                    mOffset = mDataList.size();
                }
                mLoadingFlag = false;
                mApiRunning = false;
                mLoadingLayout.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mLoadingFlag = false;
                mApiRunning = false;
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
                mLoadingLayout.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Sets up the toolbar, the settings button, pull-to-refresh and the recycler view. It runs
     * from onViewCreated before the first load, because loadData's callbacks use mAdapter and
     * layoutManager.
     */
    private void initView(View rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // With login type 1 the settings button is made invisible but still takes up its space;
        // with any other type, tapping it opens the settings mode.
        if (loginType == 1) {
            rootView.findViewById(R.id.setting_frame).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.setting_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsMenu();
                }
            });
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // 「新しい投稿を更新」が表示されるまでの距離を広くする。
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh during a load is ignored, and with no connection (connectedInfo 0)
                // nothing is reset, so the old list stays.
                if (!mLoadingFlag) {
                    int connectedInfo = NetworkCheck.getConnectedInfo(getActivity());
                    if (connectedInfo != 0) {
                        // リフレッシュ時に再びローディングするのを許可する
                        mScrollListener.resetState();
                        mHasNext = true;
                        mNextPageStr = "";
                        mOffset = 0;
                        mDataList.clear();
                        // Scrolling is locked while the list is empty and reloading; loadData's
                        // callbacks unlock it.
                        layoutManager.setScrollEnabled(false);
                        loadData();
                    }
                }
                // The swipe spinner is stopped straight away in every case, so it does not show
                // progress during the reload.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerViewSetting();
    }


    private void showSettingsMenu() {
        if (!mApiRunning) {
            Bundle bundle = new Bundle();
            mListener.onProfileChangeMode(Constants.MODE_PROFILE_SETTINGS_MENU, bundle);
        }
    }

    private void recyclerViewSetting() {
        gridRecyclerViewSetting();
    }

    /**
     * Switches to grid mode by replacing the decoration, scroll listener, layout manager and
     * adapter. The old decoration and listener are removed first; otherwise each tab switch would
     * add another set.
     */
    public void gridRecyclerViewSetting() {
        Point size = getDisplaySize();
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        if (mScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        layoutManager = new ControlScrollGridLayoutManager(getActivity(), IMAGE_COLUMN_NUM);
        layoutManager.setSpanSizeLookup(mGridSpanSizeLookup);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        // The new adapter shares mDataList and the current mProfile, so no data is refetched.
        mAdapter = new MyProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList, IMAGE_COLUMN_NUM, size.x);
        mAdapter.setDisplayMode(RecyclerViewWithHeaderBaseAdapter.TAB_MODE.MODE_GRID);
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads further pages only when the last response gave both a has-next flag and a
                // non-empty token.
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };

        mAdapter.setOnSelectImageListener(mSelectListener);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mScrollListener);

        int spacingInPixels = getActivity().getResources().getDimensionPixelSize(R.dimen.grid_spacing);

        // Spacing is added only in grid mode; listDetailRecyclerViewSetting removes it and adds
        // none.
        mItemDecoration = new GalleryGridSpacingWithHeaderItemDecoration(spacingInPixels, IMAGE_COLUMN_NUM);

        mRecyclerView.addItemDecoration(mItemDecoration);

    }


    /**
     * List-mode counterpart of gridRecyclerViewSetting. It follows the same removal and rebuild
     * order, but uses the list span lookup and display mode and adds no item spacing.
     */
    public void listDetailRecyclerViewSetting() {
        Point size = getDisplaySize();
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
        mAdapter = new MyProfilePlatformSwitchAdapter(getActivity(), mProfile, mDataList, IMAGE_COLUMN_NUM, size.x);
        mAdapter.setDisplayMode(RecyclerViewWithHeaderBaseAdapter.TAB_MODE.MODE_LIST);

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
        mRecyclerView.addOnScrollListener(mScrollListener);
    }


    /**
     * Returns the default display size in pixels; its x value is passed to each new adapter.
     */
    private Point getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    /**
     * If deletePost raised mBlockFlag, this call only clears it, since deletePost reloads by
     * itself. Otherwise the fragment is marked for update through setUpdateFlag.
     */
    @Override
    public void execPostDelete(int postId) {
        if (!mBlockFlag) {
            setUpdateFlag(true);
        } else {
            mBlockFlag = false;
        }

    }

    @Override
    public void execBlock(int userId) {
        // Any block marks the fragment for update, whichever user was blocked.
        setUpdateFlag(true);
    }

    @Override
    public void execLike(int postId, boolean isLike, int count) {
        // Updates the first loaded post with a matching id in place and redraws the list. If no
        // loaded post matches, nothing changes.
        for (int i = 0, l = mDataList.size(); i < l; i++) {
            TimelinePost post = mDataList.get(i);
            if (post.getPostId() == postId) {
                post.setLikeFlag(isLike);
                post.setLikeCount(count);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }

    }

    @Override
    public void execBookmark(int postId, boolean isBookmark) {
        for (int i = 0, l = mDataList.size(); i < l; i++) {
            TimelinePost post = mDataList.get(i);
            if (post.getPostId() == postId) {
                post.setBookmarkFlag(isBookmark);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String msg, int count) {
        for (int i = 0, l = mDataList.size(); i < l; i++) {
            TimelinePost post = mDataList.get(i);
            if (post.getPostId() == postId) {
                // The post's comment list is replaced by a one-element list holding only the new
                // comment. The count is set from the event rather than incremented.
                ArrayList<Comment> dataList = new ArrayList<>();
                Comment comment = new Comment();
                comment.setUserName(userName);
                comment.setMessage(msg);
                dataList.add(comment);
                post.setComment(dataList);
                post.setCommentCount(count);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Reloads from the first page only while the stored signed-in user id still equals mUserId and
     * a connection is available; otherwise it does nothing.
     */
    @Override
    public void updateTask() {

        int userId = AppPreference.getUserId(getActivity());
        if (mUserId == userId) {
            int connectedInfo = NetworkCheck.getConnectedInfo(getActivity());
            if (connectedInfo != 0) {
                mLoadingLayout.setVisibility(View.VISIBLE);
                // リフレッシュ時に再びローディングするのを許可する
                mScrollListener.resetState();
                mHasNext = true;
                mNextPageStr = "";
                mOffset = 0;
                mDataList.clear();
                loadData();
            }
        }
    }

    private void deletePost(final int postId) {
        // This is set before the request so that execPostDelete skips one update request and
        // clears the flag. This fragment reloads by itself on success, so the extra update is not
        // needed. A failed status and onAllFailure clear the flag because no reload follows.
        mBlockFlag = true;
        // A new progress dialog is made for each delete. It is shown before its message is set and
        // dismissed in both outcome callbacks.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.show();
        dialog.setMessage(getString(R.string.post_deleting));
        mApiRunning = true;

        RetrofitConnection.getConnection(getActivity()).deletePost(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {

                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // リフレッシュ時に再びローディングするのを許可する
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();

                    // loadData raises mApiRunning again and clears it when its chain ends, so the
                    // flag set above stays up through the reload.
                    loadData();

                    mAdapter.notifyDataSetChanged();

                    // Tells other screens, through LocalBroadcastManager, which post was removed.
                    Intent intent = new Intent(ACTION_POST_DELETE);
                    intent.putExtra(KEY_POST_ID, postId);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    Toast.makeText(getActivity(), getString(R.string.post_delete), Toast.LENGTH_SHORT).show();

                } else {
                    // Nothing was deleted and no reload runs, so both flags are cleared here.
                    mBlockFlag = false;
                    mApiRunning = false;
                    Toast.makeText(getActivity(), getString(R.string.post_delete_failure), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mBlockFlag = false;
                mApiRunning = false;
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.post_delete_failure), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

    }

    private void postReport(int postId, int reason) {

        // Unlike deletePost, this clears mApiRunning in every response, success or not, and
        // dismisses the shared report progress dialog.
        mApiRunning = true;
        RetrofitConnection.getConnection(getActivity()).postReport(postId, reason, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // リフレッシュ時に再びローディングするのを許可する
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();

                    loadData();

                    mAdapter.notifyDataSetChanged();

                    // A successful report reloads this list and broadcasts a general update rather
                    // than a delete.
                    Intent intent = new Intent(ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.post_report), Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(getActivity(), getActivity().getString(R.string.post_report_failure), Toast.LENGTH_SHORT).show();
                }
                mApiRunning = false;
                progressHandler.post(progressDismiss);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request or result code, triggers execUpdate.
        execUpdate();
    }

    private void onViewFollowers() {
        // Opens the follower list only when the profile reports a non-null, non-zero follower
        // count and no request is running.
        if (mProfile.getFollowers() != null && mProfile.getFollowers() != 0 && !mApiRunning) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_onchange_user_id", mUserId);
            mListener.onProfileChangeMode(Constants.MODE_VIEW_FOLLOWER, bundle);
        }

    }

    private void onViewFollows() {
        // Same rule as onViewFollowers, applied to the followed-user count.
        if (mProfile.getFollows() != null && mProfile.getFollows() != 0 && !mApiRunning) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_onchange_user_id", mUserId);
            mListener.onProfileChangeMode(Constants.MODE_VIEW_FOLLOWING, bundle);
        }

    }

}
