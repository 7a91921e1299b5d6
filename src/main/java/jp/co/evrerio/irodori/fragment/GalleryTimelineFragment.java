/*
 * Shows a vertically scrolling, paged timeline of posts for the stored user id, requested with the
 * filter that covers both own and other profiles. onViewCreated builds the views and calls
 * loadData for the first page. The endless scroll listener then asks for more pages, sending the
 * server's next-page token and the current offset, and new posts are appended to mDataList, the
 * list the adapter shares. Swipe refresh, updateTask, a successful delete and a successful report
 * each reset the paging state, clear the list and reload. mApiRunning blocks refresh and post
 * actions while a request is pending, and the like, bookmark and comment callbacks patch matching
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class GalleryTimelineFragment extends UpdateReceiverFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private TimelinePlatformSwitchAdapter mAdapter;
    /**
     * The adapter receives this same list instance in recyclerViewSetting, so it is only cleared
     * and appended, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<TimelinePost> mDataList = new ArrayList<>();
    private Toolbar mToolbar;
    /**
     * Has-next flag from the last timeline response; onLoadMore requires it together with a
     * non-empty mNextPageStr.
     */
    private boolean mHasNext;
    /**
     * Offset sent with each timeline request and kept equal to the number of loaded posts: with 40
     * posts in the list, the next request sends 40.
     */
    private int mOffset = 0;
    /**
     * Paging token returned by the server and sent back on the next request; empty means a
     * first-page request.
     */
    private String mNextPageStr = "";
    /**
     * True while a timeline, delete or report request is pending; gates refresh and every post
     * click action.
     */
    private boolean mApiRunning = false;
    private LinearLayout mLoadingLayout;
    /**
     * Report progress dialog, created lazily and reused; it is shown and dismissed only through
     * the Runnables posted to progressHandler.
     */
    private ProgressDialog progressDialog;
    private OnChangeDisplayListener mListener;
    /**
     * Set when this fragment starts its own delete, so that execPostDelete skips setting the
     * update flag once, because deletePost already reloads the list.
     */
    private boolean mBlockFlag = false;
    private ToastPresenter toastPresenter;
    /**
     * Created on the thread that constructs the fragment; posting progressShow and progressDismiss
     * queues the show and dismiss on that thread.
     */
    private Handler progressHandler = new Handler();

    public static GalleryTimelineFragment newInstance() {
        GalleryTimelineFragment fragment = new GalleryTimelineFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement OnChangeDisplayListener the cast fails, the exception
            // is only printed, and mListener stays null.
            mListener = (OnChangeDisplayListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());

        // The view can be recreated while this instance and its list survive, so paging is reset
        // before the first load.
        mOffset = 0;
        mDataList.clear();
        mLoadingLayout.setVisibility(View.VISIBLE);
        initView(view);
        loadData();

    }

    /**
     * Sends user id, filter, mOffset, the page limit and mNextPageStr; mApiRunning is raised
     * before the call and lowered in onResponse or onAllFailure.
     */
    private void loadData() {
        mApiRunning = true;

        int userId = AppPreference.getUserId(getActivity());

        Log.d("TAG", "UserId: " + userId);
        RetrofitConnection.getConnection(getActivity()).getTimeline(userId, ApiInterface.GET_TIMELINE_FILTER_MY_AND_OTHER_PROFILE, mOffset, ApiInterface.LIMIT_TIMELINE, mNextPageStr,
                new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TimelineContainer timelineContainer = (TimelineContainer) response.body();

                                mHasNext = timelineContainer.getHasNext();
                                // The empty view appears only for a first-page request (token null
                                // or empty) that returns no posts and no next page; a later page
                                // with zero posts takes the else branch, appends nothing and
                                // leaves the existing rows shown.
                                if ((mNextPageStr == null || mNextPageStr.isEmpty()) && !mHasNext && timelineContainer.getPost().size() == 0) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                } else {
                                    mEmptyView.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    // The new token is stored before appending so that the next
                                    // onLoadMore requests the following page.
                                    mNextPageStr = timelineContainer.getNextPage();
                                    for (TimelinePost post : timelineContainer.getPost()) {
                                        mDataList.add(post);
                                    }

                                    mOffset = mDataList.size();

                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        // Runs for successful and unsuccessful statuses alike; onFailure changes
                        // nothing, and onAllFailure resets the same state.
                        mApiRunning = false;
                        mLoadingLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {

                    }

                    @Override
                    public void onAllFailure() {
                        mApiRunning = false;
                        // getString needs the fragment to be attached, so the toast is skipped
                        // once it has been removed.
                        if (isAdded()) {
                            toastPresenter.showShortToast(getString(R.string.network_error_message));
                        }
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void initView(View view) {

        // The toolbar becomes the activity's action bar, with its title hidden.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a pending request is ignored, but the spinner is still stopped
                // below, so it never stays spinning.
                if (!mApiRunning) {
                    int connectedInfo = NetworkCheck.getConnectedInfo(getActivity());
                    // 0 means no connection
                    if (connectedInfo != 0) {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        // The scroll listener's counters are reset so that endless loading starts
                        // again from the top.
                        mScrollListener.resetState();
                        mHasNext = true;
                        mNextPageStr = "";
                        mOffset = 0;
                        mDataList.clear();
                        loadData();
                        // Notifying right after the clear drops the old rows at once; new rows
                        // appear when the response appends them.
                        mAdapter.notifyDataSetChanged();
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
    }

    private void recyclerViewSetting() {
        // The screen width in pixels (size.x) is passed to the adapter.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new TimelinePlatformSwitchAdapter(getActivity(), mDataList, size.x, 5);
        mAdapter.setFollowFlag(false);
        mRecyclerView.setAdapter(mAdapter);

        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads more only when the server reported another page and a token exists, so it
                // does nothing before the first response has set one.
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    loadData();
                }
            }
        };

        mRecyclerView.addOnScrollListener(mScrollListener);

        mAdapter.setOnPostClickListener(new TimelineAdapter.OnPostClickListener() {
            @Override
            public void onUserPortfolioOrUsernameClick(int userId, String userName) {
                // Navigation to the profile is passed to the host through mListener as a mode
                // change plus a bundle with the user id and name.
                if (!mApiRunning)  {
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_onchange_user_id", userId);
                    bundle.putString("key_onchange_user_name", userName);
                    mListener.onChangeMode(Constants.MODE_TIMELINE_USER_PROFILE, bundle);
                }
            }

            @Override
            public void onMenuButtonClick(int userId, final int postId) {
                if (!mApiRunning) {
                    int id = AppPreference.getUserId(getActivity());

                    MaterialDialog.Builder reportDialog = null;

                    // The post's author sees a delete confirmation; any other user gets the
                    // report-reason list.
                    if (id == userId) {
                        reportDialog = DialogHelper.displayPostDeleteConfirmationDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deletePost(postId);
                            }
                        });
                    } else {
                        final String[] items = ReportReason.convertToStringArray(getActivity());
                        reportDialog = DialogHelper.createPostReportDialog(getActivity(),
                                getString(R.string.post_report_title), getString(R.string.post_button_title), items,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        if (progressDialog == null) {
                                            progressDialog = DialogHelper.getReportProgressDialog(getActivity());
                                        }

                                        // Shows the dialog at once, before the report request
                                        // starts; postReport's callbacks dismiss it.
                                        progressHandler.post(progressShow);

                                        // A which equal to items.length counts as no reason
                                        // selected: the progress dialog is dismissed and an error
                                        // toast shown. Any other index maps by position onto
                                        // ReportReason.values(), so the string array must keep the
                                        // enum's order.
                                        if (which == items.length) {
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

                    reportDialog.show();
                }
            }

            @Override
            public void onCommentButtonClick(TimelinePost timelinePost, boolean flag) {
                if (!mApiRunning) {
                    // The post is serialized to JSON with Gson and passed to CommentActivity,
                    // together with the flag for showing the keyboard.
                    Intent i = new Intent(getActivity(), CommentActivity.class);
                    Gson gson = new Gson();
                    String postJson = gson.toJson(timelinePost);
                    i.putExtra(CommentActivity.ParamPost, postJson);
                    i.putExtra(CommentActivity.ParamKeyboardShowFlag, flag);
                    getActivity().startActivity(i);
                }
            }

            @Override
            public void onMailButtonClick(String imagePath) {
                if (!mApiRunning) {
                    // Shares the post image by running ImageShareTask on its path.
                    ImageShareTask task = new ImageShareTask(getActivity());
                    task.execute(imagePath);
                }
            }
        });
    }

    @Override
    public void execPostDelete(int postId) {
        // A delete started here consumes mBlockFlag without marking an update; any other delete
        // marks the timeline for refresh.
        if (!mBlockFlag) {
            setUpdateFlag(true);
        } else {
            mBlockFlag = false;
        }
    }

    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
        // Linear scan by post id; only the first match is updated, followed by one adapter
        // refresh.
        for (int i=0; i<mDataList.size(); i++) {
            TimelinePost item = mDataList.get(i);

            if (item.getPostId() == postId) {
                item.setLikeFlag(likeFlag);
                item.setLikeCount(likeCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        for (int i=0; i<mDataList.size(); i++) {
            TimelinePost item = mDataList.get(i);

            if (item.getPostId() == postId) {
                item.setBookmarkFlag(bookmarkFlag);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String comment, int commentCount) {
        for (int i=0; i<mDataList.size(); i++) {
            TimelinePost item = mDataList.get(i);

            if (item.getPostId() == postId) {
                // The post's comment list is replaced by a single entry holding the new comment,
                // and the total count comes from the caller.
                ArrayList<Comment> data = new ArrayList<>();

                Comment newComment = new Comment();
                newComment.setUserName(userName);
                newComment.setMessage(comment);
                data.add(newComment);
                item.setComment(data);
                item.setCommentCount(commentCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execBlock(int userId) {
        // Blocking a user always marks the timeline for refresh, because the list may hold that
        // user's posts.
        setUpdateFlag(true);
    }

    @Override
    public void updateTask() {
        // The same reset as swipe refresh, but not gated by mApiRunning.
        int connectedInfo = NetworkCheck.getConnectedInfo(getActivity());
        // 0 means no connection
        if (connectedInfo != 0) {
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

    private void deletePost(final int postId) {

        // Raised before the request so that execPostDelete can tell this delete apart from others.
        mBlockFlag = true;

        // A local dialog, separate from the report progressDialog field, dismissed in both
        // callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.post_deleting));

        mApiRunning = true;

        RetrofitConnection.getConnection(getActivity()).deletePost(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // After a successful delete the list is reloaded from the first page, then
                    // ACTION_POST_DELETE is broadcast locally with the post id.
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();
                    loadData();
                    mAdapter.notifyDataSetChanged();

                    Intent i = new Intent(ACTION_POST_DELETE);
                    i.putExtra(KEY_POST_ID, postId);

                    LocalBroadcastManager.getInstance(getActivity()).
                            sendBroadcast(i);

                    toastPresenter.showShortToast(getString(R.string.post_delete));
                } else {
                    mBlockFlag = false;
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }

                mApiRunning = false;
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // Total failure clears mBlockFlag here, as a failed status does above. After a
                // successful delete it stays set until execPostDelete consumes it.
                mBlockFlag = false;
                mApiRunning = false;
                if (isAdded()) {
                    toastPresenter.showShortToast(getString(R.string.post_delete_failure));
                }
                progressDialog.dismiss();
            }
        });
    }

    private void postReport(final int postId, int reasonId) {
        // The progress dialog was already posted for display by onSelection before this call.
        mApiRunning = true;

        RetrofitConnection.getConnection(getActivity()).postReport(postId, reasonId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mScrollListener.resetState();
                    mHasNext = true;
                    mNextPageStr = "";
                    mOffset = 0;
                    mDataList.clear();
                    loadData();
                    mAdapter.notifyDataSetChanged();
                    // ACTION_UPDATE is broadcast locally without extras after the reload starts.
                    Intent i = new Intent(ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(getActivity()).
                            sendBroadcast(i);

                    toastPresenter.showShortToast(getString(R.string.post_report));
                }

                mApiRunning = false;
                // Dismissed for every response status; an unsuccessful status shows no toast.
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
     * The null check covers a run before any report dialog has been created.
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
}
