/*
 * Shows a three-column photo grid that pages through either a general feed or keyword search
 * results, chosen by whether the toolbar's search text is empty. loadData and loadSearchData share
 * the paging fields and replace mCall; each response appends posts to mDataList, the list the
 * adapter draws. Every typing change clears the list, cancels the running request and restarts a
 * 500 ms timer, so only the final text is searched. Swipe-to-refresh, scrolling to the end and
 * updateTask all reset the paging fields and reload in whichever mode the text selects.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.PhotoGridViewAdapter;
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

public class GallerySearchFragment extends UpdateReceiverFragment {
    private RecyclerView mPhotoRecyclerView;
    /**
     * Shared with PhotoGridViewAdapter, which is built on this same list, so posts are added or
     * cleared here and the adapter is then notified.
     */
    private ArrayList<TimelinePost> mDataList = new ArrayList<>();
    private PhotoGridViewAdapter mAdapter;
    /**
     * Paging state sent with every request: mOffset is the count of posts loaded so far,
     * mNextPageStr is the server's token for the next page ("" on the first page), and mHasNext is
     * the server's flag for more pages.
     */
    private int mOffset = 0;
    private Call<TimelineContainer> mCall;
    private String mNextPageStr = "";
    private boolean mHasNext;
    /**
     * True from the start of a request until onResponse or onAllFailure clears it; refresh and
     * updateTask do nothing while it is set.
     */
    private boolean mApiRunning = false;
    private TextView mEmptyView;
    private OnSearchChangeDisplayListener mListener;
    private LinearLayout mLoadingLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Toolbar mToolbar ;
    private EditText mSearchEditText;
    private LinearLayout mGalleryCont;
    private LinearLayout mSearchBarCont;
    private ImageView mClearSearchButton;
    private EndlessRecyclerViewScrollListener mScrollListener;
    /**
     * The typed text with all whitespace removed; searches use it and image taps pass it to the
     * host.
     */
    private String mSearchTag;
    private static final int IMAGE_COLUMN_NUM = 3;

    public static GallerySearchFragment newInstance() {
        GallerySearchFragment fragment = new GallerySearchFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host activity does not implement the listener, the cast fails, mListener
            // stays null and image taps are ignored.
            mListener = (OnSearchChangeDisplayListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_search, container, false);
        mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        // The loading layout stays visible until the first request answers.
        mLoadingLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request starts before initView, and its callbacks use mEmptyView, mAdapter and
        // mPhotoRecyclerView, which initView assigns, so the answer must arrive after initView
        // returns.
        loadData();
        initView(view);
    }

    private void loadData() {
        mApiRunning = true;
        RetrofitConnection apiService = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(getActivity())).connection();
        // Kept in mCall like a search, so a keystroke can cancel it too.
        mCall = apiService.getSearch(mOffset, ApiInterface.LIMIT_POST_SEARCH, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // A non-success response leaves the list unchanged, but loading is still hidden
                // and mApiRunning is cleared below.
                if (response.isSuccessful()) {
                    TimelineContainer t = (TimelineContainer) response.body();
                    mHasNext = t.getHasNext();
                    // The empty view shows only when a first page (empty token) returns no posts
                    // and no further page; a later page that comes back empty keeps the grid
                    // visible.
                    if ((mNextPageStr != null && !mNextPageStr.isEmpty()) || mHasNext || t.getPost().size() != 0) {
                        mEmptyView.setVisibility(View.GONE);
                        mPhotoRecyclerView.setVisibility(View.VISIBLE);
                        mNextPageStr = t.getNextPage();
                        for (TimelinePost post : t.getPost()) {
                            mDataList.add(post);
                        }
                        // With 30 posts loaded, the next request asks from offset 30.
                        mOffset = mDataList.size();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPhotoRecyclerView.setVisibility(View.GONE);
                    }
                }
                mLoadingLayout.setVisibility(View.GONE);
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                mLoadingLayout.setVisibility(View.GONE);
                // getString needs the fragment to be attached, so the toast is skipped once it has
                // been detached.
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
                mApiRunning = false;
            }
        });
    }

    private void initView(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        mGalleryCont = (LinearLayout) view.findViewById(R.id.gallery);
        mSearchBarCont = (LinearLayout) view.findViewById(R.id.search);

        // On the Google Play flavor the search bar is shown and the gallery bar hidden; on other
        // flavors the reverse.
        mGalleryCont.setVisibility(Constants.isThisGooglePlayFlavor() ? View.GONE : View.VISIBLE);
        mSearchBarCont.setVisibility(Constants.isThisGooglePlayFlavor() ? View.VISIBLE : View.GONE);

        mSearchEditText = (EditText) mToolbar.findViewById(R.id.edit_text);
        mSearchEditText.addTextChangedListener(commonTextWatcher);
        // Input is capped at 255 characters.
        mSearchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});

        mClearSearchButton = (ImageView) mToolbar.findViewById(R.id.clear_edit_text);
        mClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which empties the list and schedules a
                // search with empty text.
                mSearchEditText.getText().clear();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Constants.DISTANCE_SWIPE_REFRESH);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both branches reset paging and empty the list in the same way; empty text
                // reloads the feed, any other text reloads the search for mSearchTag.
                if (mSearchEditText.getText().toString().isEmpty()) {
                    if(!mApiRunning) {
                        int networkCheck = NetworkCheck.getConnectedInfo(getActivity());
                        // When NetworkCheck returns 0 nothing is reloaded and only the spinner is
                        // stopped below.
                        if(networkCheck != 0){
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
                }else {
                    if(!mApiRunning) {
                        int networkCheck = NetworkCheck.getConnectedInfo(getActivity());
                        if(networkCheck != 0){
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        mScrollListener.resetState();
                        mHasNext = true;
                        mNextPageStr = "";
                        mOffset = 0;
                        mDataList.clear();
                        loadSearchData(mSearchTag);
                        mAdapter.notifyDataSetChanged();
                         }
                    }
                }
                // The swipe spinner is stopped at once; progress is shown by mLoadingLayout
                // instead.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        mPhotoRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerViewSetting();

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
    }

    private void recyclerViewSetting() {
        // The screen width in pixels (size.x) is passed to the adapter along with the column
        // count.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), IMAGE_COLUMN_NUM);
        int spacing = getActivity().getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        mPhotoRecyclerView.addItemDecoration(new GalleryGridSpacingItemDecoration(spacing, IMAGE_COLUMN_NUM));
        mPhotoRecyclerView.setLayoutManager(layoutManager);
        mPhotoRecyclerView.setHasFixedSize(true);
        mAdapter = new PhotoGridViewAdapter(getActivity(), mDataList, IMAGE_COLUMN_NUM, size.x);
        mPhotoRecyclerView.setAdapter(mAdapter);
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // More pages are fetched only while the server reports one and has given a
                // non-empty token; the mode again follows the search text.
                if (mHasNext && !mNextPageStr.isEmpty()) {
                    if (mSearchEditText.getText().toString().isEmpty()) {
                        loadData();
                    } else {
                        loadSearchData(mSearchTag);
                    }
                }
            }
        };
        mPhotoRecyclerView.addOnScrollListener(mScrollListener);
        mAdapter.setOnSelectImageListener(new PhotoGridViewAdapter.OnSelectImageListener() {
            @Override
            public void onSelectImage(int postId, int position) {
                // The host gets the post id, its position in the grid and the stripped search
                // text, with the mode set to MODE_SEARCH_EXPLORE.
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    // These bundle keys are what the host receives with MODE_SEARCH_EXPLORE.
                    bundle.putInt("key_selected_post_ID", postId);
                    bundle.putString("key_searched_keyword", mSearchTag);
                    bundle.putInt("key_selected_post_position",position);
                    mListener.onSearchChangeMode(Constants.MODE_SEARCH_EXPLORE, bundle);
                }
            }
        });
    }

    private void loadSearchData(String search) {
        mApiRunning = true;
        RetrofitConnection apiService = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(getActivity())).connection();
        // The call is kept in mCall so the next keystroke can cancel it before a new search
        // starts.
        mCall = apiService.getSearch(null, search, mOffset, ApiInterface.LIMIT_POST_SEARCH, mNextPageStr, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    TimelineContainer t = (TimelineContainer) response.body();
                    mHasNext = t.getHasNext();
                    // Same rule as the feed: the empty view shows only when a first page of the
                    // search returns no posts and no further page.
                    if ((mNextPageStr != null && !mNextPageStr.isEmpty()) || mHasNext || t.getPost().size() != 0) {
                        mEmptyView.setVisibility(View.GONE);
                        mPhotoRecyclerView.setVisibility(View.VISIBLE);
                        mNextPageStr = t.getNextPage();
                        for (TimelinePost post : t.getPost()) {
                            mDataList.add(post);
                        }
                        mOffset = mDataList.size();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPhotoRecyclerView.setVisibility(View.GONE);
                    }
                }
                mLoadingLayout.setVisibility(View.GONE);
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                mLoadingLayout.setVisibility(View.GONE);
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
                mApiRunning = false;
            }
        });
    }
    /**
     * Debounces typing: each change resets the grid straight away, but the search waits until
     * DELAY has passed with no further change.
     */
    private TextWatcher commonTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
            mClearSearchButton.setVisibility(s.length() == 0? View.INVISIBLE : View.VISIBLE);
            // Paging restarts from the first page, so the search that follows asks from offset 0
            // with an empty token.
            mScrollListener.resetState();
            mHasNext = true;
            mNextPageStr = "";
            mOffset = 0;
            mDataList.clear();
            mAdapter.notifyDataSetChanged();
            // The request running when the text changes is cancelled at once, so its results
            // are not appended to the list that was just cleared.
            if (mCall != null) {
                mCall.cancel();
                mCall = null;
            }
            // Every whitespace character is removed, so typing "blue sky" searches "bluesky".
            mSearchTag = s.toString().isEmpty() ? "" : s.toString().replaceAll("\\s", "");
            // A cancelled java.util.Timer cannot schedule again, so each change cancels the old
            // timer, which drops its pending search, and creates a new one.
            timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The timer runs on its own thread; the search starts on the main
                            // thread, which owns the paging fields and mCall.
                            mSearchEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A load-more or refresh may have started a request while the
                                    // timer waited, so it is cancelled before the search starts.
                                    if (mCall != null) {
                                        mCall.cancel();
                                        mCall = null;
                                    }
                                    // The search also runs when the text is empty, with an empty
                                    // keyword.
                                    loadSearchData(s.toString().replaceAll("\\s", ""));
                                }
                            });
                        }
                    },
                    DELAY
            );
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Created up front so the first keystroke has a timer to cancel.
     */
    private Timer timer = new Timer();
    /**
     * The quiet interval after the last change before the search starts.
     */
    private long DELAY = 500; // ミリ秒で指定

    @Override
    public void onDestroy() {
        // A pending search must not run once the fragment is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void execPostDelete(int postId) {
        // A deleted post is not removed from the list here; the update flag is set and updateTask
        // does a full reload.
        setUpdateFlag(true);
    }

    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        // Only the first post with a matching id is updated; if that post is not loaded, nothing
        // changes.
        for (int i = 0; i < mDataList.size(); i++) {
            TimelinePost item = mDataList.get(i);
            if (item.getPostId() == postId) {
                item.setBookmarkFlag(bookmarkFlag);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String message, int commentCount) {
    }

    @Override
    public void execBlock(int userId) {
        // Posts by a blocked user are not filtered here; the update flag is set, as for a deleted
        // post.
        setUpdateFlag(true);
    }

    @Override
    public void updateTask() {
        // Resets paging and reloads from the first page in the mode the search text selects; does
        // nothing while a request is running or when NetworkCheck returns 0.
        if (!mApiRunning) {
            int networkCheck = NetworkCheck.getConnectedInfo(getActivity());
            if (networkCheck != 0) {
                mLoadingLayout.setVisibility(View.VISIBLE);
                mScrollListener.resetState();
                mHasNext = true;
                mNextPageStr = "";
                mOffset = 0;
                mDataList.clear();
                if (mSearchEditText.getText().toString().isEmpty()) {
                    loadData();
                } else {
                    loadSearchData(mSearchTag);
                }
                // Redraws the now-empty grid at once; the response will fill it again.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
