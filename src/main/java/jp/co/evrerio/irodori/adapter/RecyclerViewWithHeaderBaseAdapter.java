/*
 * Adapts a user profile and that user's posts to a RecyclerView that has a fixed header row, a tab
 * row, and then either post rows or a single empty row. getItemCount and getItemViewType define
 * the positions. onCreateViewHolder builds holders through four abstract factory methods, chosen
 * by view type and the current TAB_MODE, and onBindViewHolder fills each holder according to its
 * class. Clicks go out through OnSelectListener, or go straight to server calls for like, bookmark
 * and follow actions, whose results update mDataList in place and are broadcast locally. The
 * shared mApiRunning flag blocks most clicks while a like or bookmark request is in flight.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.fragment.UnFollowUserDialog;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DateCalcuHelper;
import jp.co.evrerio.irodori.helper.ImageShareTask;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.helper.ReadMoreHelper;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * RecyclerView用BaseAdapter
 */

public abstract class RecyclerViewWithHeaderBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType: HEADER is always position 0 and TAB is always
     * position 1, while ITEM or EMPTY fill the positions from 2 onward.
     */
    public static final int HEADER = 0;
    public static final int TAB = 1;
    public static final int ITEM = 2;
    public static final int EMPTY = 3;

    /**
     * Callbacks the hosting screen registers through setOnSelectImageListener. Most click handlers
     * below call it only when it is non-null and mApiRunning is false.
     */
    public interface OnSelectListener {
        void onSelectEditProfileBtn();
        /**
         * Receives the adapter position, which counts the header and tab rows, so subtract 2 to
         * index the post list.
         */
        void onSelectGridItem(int position);
        void onSelectGridTab();
        void onSelectListTab();
        void onSelectBookmarkTab();
        /**
         * Receives the index into the post list, already shifted past the header and tab rows.
         */
        void onSelectListUserProfile(int position);
        void onSelectOptionMenu(int userId, int postId);
        void onPostNum();
        void onViewFollower();
        void onViewFollowedUser();
    }

    /**
     * Decides which holder onCreateViewHolder builds for post rows and which tab icon
     * toggleTabView marks as selected.
     */
    public enum  TAB_MODE{
        MODE_GRID,
        MODE_LIST
    }

    /**
     * Used to inflate resources and start CommentActivity. In layoutHeaderProfileEditButton it is
     * cast to FragmentActivity to show a dialog, so it must be such an activity when that button
     * is tapped.
     */
    protected Context mContext;

    protected OnSelectListener mListener;

    /**
     * Profile shown in the header. When it is null, the header shows a placeholder image and
     * dashes instead.
     */
    protected Profile mProfileData;
    /**
     * Posts shown from position 2 onward, at index = adapter position - 2. The like and bookmark
     * callbacks write back into this list using the same offset.
     */
    protected List<TimelinePost> mDataList;

    /**
     * Available width in pixels. It is divided by mColumnNum for grid cells, used as the height of
     * list-row images, and, less a margin, used as the width for abridging messages.
     */
    protected int mWidth;
    protected int mColumnNum;

    /**
     * Starts in grid mode and is changed only through setDisplayMode.
     */
    protected TAB_MODE mDisplayMode = TAB_MODE.MODE_GRID;
    /**
     * Set true by the like and bookmark click handlers before their request, and cleared by that
     * request's onResponse or onAllFailure. Those handlers only start a request while it is false,
     * so at most one such request runs at a time.
     */
    protected boolean mApiRunning = false;

    /**
     * Keeps the given list itself rather than a copy, so changes the caller makes to it appear
     * after a notify call.
     */
    public RecyclerViewWithHeaderBaseAdapter(Context context, Profile profileData, List<TimelinePost> item, int columnNum, int width) {
        mContext = context;
        mProfileData = profileData;
        mDataList = item;
        mWidth =width;
        mColumnNum = columnNum;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == HEADER) {
            holder = createHeaderLayout(parent);
        } else if (viewType == TAB) {
            holder = createTabLayout(parent);
        } else {
            if (mDataList.size() == 0) {
                holder = new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.data_empty_layout, parent, false));
            } else {
                if (mDisplayMode == TAB_MODE.MODE_GRID) {
                    holder = createGridItemLayout(parent);
                } else {
                    holder = createListItemlayout(parent);
                }
            }
        }
        return holder;
    }

    /**
     * Subclasses supply the holders. onBindViewHolder fills only holders that are, or extend,
     * HeaderViewHolder, TabViewHolder, ItemViewHolder, TimelineViewHolder or EmptyHolder.
     */
    protected abstract RecyclerView.ViewHolder createHeaderLayout(ViewGroup parent);
    protected abstract RecyclerView.ViewHolder createTabLayout(ViewGroup parent);
    protected abstract RecyclerView.ViewHolder createGridItemLayout(ViewGroup parent);
    protected abstract RecyclerView.ViewHolder createListItemlayout(ViewGroup parent);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (mProfileData != null) {
                // The profile stores a server-relative path, so the server base URL from
                // BuildConfig is prefixed to it.
                String thumbnail = BuildConfig.SERVER_URL + mProfileData.getThumbnailPath();
                Glide.with(headerHolder.itemView.getContext()).load(thumbnail)
                        .fitCenter()
                        .dontAnimate()
                        .placeholder(R.drawable.thumbnail_def)
                        .into(headerHolder.userImage);
                headerHolder.userName.setText(mProfileData.getName());

                // Each of the three counts may be null in the profile, and null is shown as 0.
                int postsNum = 0;
                if (mProfileData.getPosts() == null) {
                    postsNum = 0;
                } else {
                    postsNum = mProfileData.getPosts();
                }
                headerHolder.postNum.setText(String.valueOf(postsNum));

                int followersNum = 0;
                if (mProfileData.getFollowers() == null) {
                    followersNum = 0;
                } else {
                    followersNum = mProfileData.getFollowers();
                }
                headerHolder.followersNum.setText(String.valueOf(followersNum));

                int followsNum = 0;
                if (mProfileData.getFollows() == null) {
                    followsNum = 0;
                } else {
                    followsNum = mProfileData.getFollows();
                }
                headerHolder.followingNum.setText(String.valueOf(followsNum));

                // The count container and the number view get the same handler, so a tap on either
                // fires onPostNum; the follower and following pairs below work the same way.
                headerHolder.postNumContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null && !mApiRunning) {
                            mListener.onPostNum();
                        }
                    }
                });

                headerHolder.postNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null && !mApiRunning) {
                            mListener.onPostNum();
                        }
                    }
                });

                headerHolder.followersContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null && !mApiRunning){
                            mListener.onViewFollower();
                        }
                    }
                });

                headerHolder.followersNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null && !mApiRunning){
                            mListener.onViewFollower();
                        }
                    }
                });
                headerHolder.followingContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null && !mApiRunning){
                            mListener.onViewFollowedUser();
                        }
                    }
                });

                headerHolder.followingNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null && !mApiRunning){
                            mListener.onViewFollowedUser();
                        }
                    }
                });

                // Sets the follow button's look and click action from the profile's follow flag.
                layoutHeaderProfileEditButton(headerHolder,mProfileData);

            } else {
                // With no profile, only the image and name are reset; the counts and click
                // handlers keep whatever an earlier bind set.
                headerHolder.userImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.thumbnail_def));
                headerHolder.userName.setText("---");
            }

        } else if (holder instanceof RecyclerViewWithHeaderBaseAdapter.TabViewHolder) {
            final RecyclerViewWithHeaderBaseAdapter.TabViewHolder tabHolder = (RecyclerViewWithHeaderBaseAdapter.TabViewHolder) holder;
            // Marks the icon for the current mode as selected before wiring the tab clicks. The
            // clicks only notify the listener and do not change mDisplayMode here.
            toggleTabView(tabHolder);
            tabHolder.tabGridFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectGridTab();
                    }
                }
            });
            tabHolder.tabGridImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectGridTab();
                    }
                }
            });
            tabHolder.tabListFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectListTab();
                    }
                }
            });
            tabHolder.tabListImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectListTab();
                    }
                }
            });
        } else if (holder instanceof RecyclerViewWithHeaderBaseAdapter.ItemViewHolder) {
            final RecyclerViewWithHeaderBaseAdapter.ItemViewHolder itemHolder = (RecyclerViewWithHeaderBaseAdapter.ItemViewHolder) holder;
            // Grid cell: only the post image is bound.
            TimelinePost item = mDataList.get(position - 2);
            String resourcePath;
            // Uses the thumbnail path when it is present and non-empty; otherwise it loads the
            // full resource path.
            if (item.getResourceThumbnailPath() != null && !item.getResourceThumbnailPath().isEmpty()) {
                resourcePath = BuildConfig.SERVER_URL + item.getResourceThumbnailPath();
            } else {
                resourcePath = BuildConfig.SERVER_URL + item.getResourcePath();
            }


            Glide.with(itemHolder.itemView.getContext()).load(resourcePath)
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(R.drawable.icon_picture)
                    .into(itemHolder.imageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        // Passes the adapter position, not the list index.
                        mListener.onSelectGridItem(position);
                    }
                }
            });
        } else if (holder instanceof RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder) {

            final RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder timelineHolder = (RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder) holder;
            final TimelinePost item = mDataList.get(position - 2);

            // Usable text width is the row width less the text margin, for example 1080 - 48 =
            // 1032 pixels. It is passed to ReadMoreHelper along with the post's open flag and the
            // read-more label.
            final float textWidth = mWidth - mContext.getResources().getDimensionPixelSize(R.dimen.text_margin_size);
            SpannableStringBuilder text= ReadMoreHelper.abridgementText(item.getOpenFlag(), mContext,
                    timelineHolder.message, textWidth,
                    item.getUserName(), item.getMessage(), mContext.getString(R.string.read_more)
            );
            timelineHolder.message.setText(text);
            timelineHolder.message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expands only once. Setting the open flag on the post makes later binds of
                    // this row pass true to ReadMoreHelper. The text is rebuilt here as the user
                    // name, a space and the full message, with the name styled.
                    if (!item.getOpenFlag()) {
                        item.setOpenFlag(true);
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        TextAppearanceSpan userNameTextAppearanceSpan = new TextAppearanceSpan(mContext, R.style.UserNameTextAppearance);
                        ssb.append(item.getUserName() + " " + item.getMessage());
                        // The span end is capped at the builder's length, so setSpan never gets an
                        // end past the text.
                        ssb.setSpan(
                                userNameTextAppearanceSpan,
                                0,
                                (item.getUserName().length() > ssb.length()) ? ssb.length(): item.getUserName().length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        timelineHolder.message.setText(ssb);
                    }
                }
            });
            timelineHolder.userNameView.setText(item.getUserName());

            // The selected state drives the like and bookmark icons, and their click handlers read
            // it back to choose between delete and post.
            if (item.getLikeFlag()) {
                timelineHolder.likeBtn.setSelected(true);
            } else {
                timelineHolder.likeBtn.setSelected(false);
            }
            if (item.getBookmarkFlag()) {
                timelineHolder.bookmarkBtn.setSelected(true);
            } else {
                timelineHolder.bookmarkBtn.setSelected(false);
            }

            timelineHolder.likeCountText.setText(mContext.getString(R.string.like_count, item.getLikeCount()));

            // The all-comments link is shown only when the post has at least one comment.
            if (item.getCommentCount() > 0) {
                timelineHolder.allCommentShowText.setVisibility(View.VISIBLE);
                timelineHolder.allCommentShowText.setText(mContext.getString(R.string.all_comment_show, item.getCommentCount()));
            } else {
                timelineHolder.allCommentShowText.setVisibility(View.GONE);
            }

            timelineHolder.allCommentShowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mApiRunning) {
                        // Opens the comment screen with the post serialized as JSON and the
                        // keyboard flag set to false. The comment button below sends the same post
                        // without that flag.
                        Intent i = new Intent(mContext, CommentActivity.class);
                        i.putExtra(CommentActivity.ParamPost, new Gson().toJson(item));
                        i.putExtra(CommentActivity.ParamKeyboardShowFlag, false);
                        mContext.startActivity(i);
                    }
                }
            });

            // The preview shows only the first comment, formatted by LayoutUtility.titleToBold,
            // and is hidden when the comment list is null or empty.
            if (item.getComment() != null) {
                if (item.getComment().size() > 0) {
                    timelineHolder.commentText.setVisibility(View.VISIBLE);
                    timelineHolder.commentText.setText(
                            LayoutUtility.titleToBold(mContext,
                                    item.getComment().get(0).getUserName(),
                                    item.getComment().get(0).getMessage()));
                } else {
                    timelineHolder.commentText.setVisibility(View.GONE);
                }

            } else {
                timelineHolder.commentText.setVisibility(View.GONE);
            }

            // A trailing Z is rewritten to +0000 because the pattern letter Z expects a numeric
            // offset, so a UTC timestamp ending in Z parses with offset +0000. A null, empty or
            // unparsable value leaves postedDate null.
            Date postedDate = null;
            try {
                String dateStr = item.getPostedAt();
                if (dateStr != null && !dateStr.isEmpty()) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    postedDate = format.parse(dateStr.replaceAll("Z$", "+0000"));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // When no date was parsed, cCalendar keeps the current time, so both calendars passed
            // to DateCalcuHelper hold about the same moment.
            Calendar nCalendar = Calendar.getInstance();
            Calendar cCalendar = Calendar.getInstance();
            nCalendar.setTime(new Date());
            if (postedDate != null) {
                cCalendar.setTime(postedDate);
            }

            String createAtStr = DateCalcuHelper.getCreateAtToString(mContext, nCalendar, cCalendar);
            timelineHolder.createAtText.setText(createAtStr);
            // The poster's avatar is also a server-relative path; it is center-cropped to fill the
            // circular view.
            String thumbnail = BuildConfig.SERVER_URL + item.getThumbnail();

            Glide.with(timelineHolder.itemView.getContext()).load(thumbnail)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.thumbnail_def)
                    .into(timelineHolder.profileImageView);

            final String resourcePath;
            if (item.getResourceThumbnailPath() != null && !item.getResourceThumbnailPath().isEmpty()) {
                resourcePath = BuildConfig.SERVER_URL + item.getResourceThumbnailPath();
            } else {
                resourcePath = BuildConfig.SERVER_URL + item.getResourcePath();
            }
            // Sharing stays disabled until the image has loaded
            timelineHolder.mailBtn.setAlpha(0.5f);
            timelineHolder.mailBtn.setEnabled(false);
            // Both listener callbacks return false, so Glide still applies its own handling to the
            // image view and the listener only re-enables sharing once a resource is ready. The
            // disable just above matters because a reused holder may carry an enabled button from
            // another post.
            Glide.with(timelineHolder.itemView.getContext()).load(resourcePath)
                    .fitCenter()
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            timelineHolder.mailBtn.setAlpha(1.0f);
                            timelineHolder.mailBtn.setEnabled(true);
                            return false;
                        }
                    })
                    .placeholder(R.drawable.icon_picture)
                    .into(timelineHolder.imageView);

            timelineHolder.profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        // Passes the list index, position - 2.
                        mListener.onSelectListUserProfile(position - 2);
                    }
                }
            });

            timelineHolder.userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectListUserProfile(position - 2);
                    }
                }
            });

            timelineHolder.likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the busy flag before the request, so further guarded taps are ignored
                    // until the response or failure clears it. The current selection chooses
                    // unlike or like, and the bind-time count is passed in to compute the new
                    // total.
                    if (!mApiRunning) {
                        mApiRunning = true;
                        if (v.isSelected()) {
                            deleteLike(position, item.getPostId(), v, timelineHolder.likeCountText, item.getLikeCount());
                        } else {
                            postLike(position, item.getPostId(), v, timelineHolder.likeCountText, item.getLikeCount());
                        }
                    }
                }
            });

            // Hide the menu on reported posts of other users
            timelineHolder.itemView.findViewById(R.id.menu_btn).setVisibility(View.VISIBLE);
            // Visibility is reset to VISIBLE just above because holders are reused, so a button
            // hidden for another post must be restored. INVISIBLE, unlike GONE, keeps the button's
            // space in the row. The comparison uses the user id stored in AppPreference.
            if (item.getReportReason() != null) {
                if (AppPreference.getUserId(mContext) != item.getUserId()) {
                    timelineHolder.itemView.findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);
                }
            }
            timelineHolder.itemView.findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mApiRunning) {
                        mListener.onSelectOptionMenu(item.getUserId(), item.getPostId());
                    }
                }
            });

            timelineHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mApiRunning) {
                        Intent i = new Intent(mContext, CommentActivity.class);
                        i.putExtra(CommentActivity.ParamPost, new Gson().toJson(item));
                        mContext.startActivity(i);
                    }
                }
            });

            timelineHolder.mailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mApiRunning) {
                        // Shares resourcePath, the same URL loaded into the row image; the button
                        // is enabled only after that load succeeds.
                        ImageShareTask imageShareTask = new ImageShareTask(mContext);
                        imageShareTask.execute(resourcePath);
                    }
                }
            });

            timelineHolder.bookmarkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same busy-flag flow as the like button, without a count.
                    if (!mApiRunning) {
                        mApiRunning = true;
                        if (v.isSelected()) {
                            deleteBookmark(position, item.getPostId(), v);
                        } else {
                            postBookmark(position, item.getPostId(), v);
                        }
                    }
                }
            });
            // The follow label is hidden on every post row of this adapter.
            timelineHolder.followText.setVisibility(View.GONE);
        } else if(holder instanceof RecyclerViewWithHeaderBaseAdapter.EmptyHolder){
            ((EmptyHolder) holder).postNotAvailable.setText(
                    mUserId == AppPreference.getUserId(mContext)
                    ? mContext.getString(R.string.empty_text_1)
                    : mContext.getString(R.string.profile_post_unavailable)
            );
            ((EmptyHolder) holder).postProfileTitle.setVisibility(
                    mUserId == AppPreference.getUserId(mContext) ? View.VISIBLE : View.GONE
            );

        }
    }

    /**
     * Views of the profile header. profileEditBtn serves as the follow toggle set up in
     * layoutHeaderProfileEditButton.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView postNum;
        TextView followersNum;
        TextView followingNum;
        TextView profileEditBtn;
        LinearLayout postNumContainer;
        LinearLayout followersContainer;
        LinearLayout followingContainer;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            userImage = (ImageView) itemView.findViewById(R.id.user_img);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            postNum = (TextView) itemView.findViewById(R.id.post_num);
            followersNum = (TextView) itemView.findViewById(R.id.followers_num);
            followingNum = (TextView) itemView.findViewById(R.id.following_num);
            profileEditBtn = (TextView) itemView.findViewById(R.id.edit_profile_btn);
            postNumContainer = (LinearLayout) itemView.findViewById(R.id.post_num_container);
            followersContainer = (LinearLayout) itemView.findViewById(R.id.follower_container);
            followingContainer = (LinearLayout) itemView.findViewById(R.id.following_user_container);
        }
    }

    /**
     * The constructor only stores the row view, but onBindViewHolder and toggleTabView read the
     * grid and list frames and images, so those fields must be assigned before the holder is
     * bound.
     */
    protected class TabViewHolder extends RecyclerView.ViewHolder {
        LinearLayout tabGridFrame;
        LinearLayout tabListFrame;
        LinearLayout tabBookmarkFrame;
        ImageView tabGridImage;
        ImageView tabListImage;
        ImageView tabBookmarkImage;

        public TabViewHolder(View itemView) {
            super(itemView);
        }

    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        /**
         * Makes the grid image a square of width / columnNum pixels using integer division, for
         * example 1080 / 3 = 360, or 1080 / 7 = 154 with the remainder dropped. A columnNum of 0
         * throws ArithmeticException, and the image must use FrameLayout params or the cast fails.
         */
        public ItemViewHolder(View itemView,int width,int columnNum) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            int cellSize = width / columnNum;
            params.width = cellSize;
            params.height = cellSize;
            imageView.setLayoutParams(params);
        }
    }

    protected class TimelineViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        CircleImageView profileImageView;
        TextView userNameView;
        ImageView imageView;
        ImageView likeBtn;
        ImageView commentBtn;
        ImageView mailBtn;
        ImageView bookmarkBtn;
        TextView likeCountText;
        TextView allCommentShowText;
        TextView commentText;
        TextView createAtText;
        TextView followText;

        /**
         * Besides looking up the row's views, sets the post image's height to the adapter's
         * mWidth, which makes it square when the image spans that width. The image must sit in a
         * LinearLayout for the params cast to succeed.
         */
        public TimelineViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.message_text);
            profileImageView = (CircleImageView) itemView.findViewById(R.id.profile_image);
            userNameView = (TextView) itemView.findViewById(R.id.user_name);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            likeBtn = (ImageView) itemView.findViewById(R.id.like_btn);
            commentBtn = (ImageView) itemView.findViewById(R.id.comment_btn);
            mailBtn = (ImageView) itemView.findViewById(R.id.mail_btn);
            bookmarkBtn = (ImageView) itemView.findViewById(R.id.bookmark_btn);
            likeCountText = (TextView) itemView.findViewById(R.id.like_count_text);
            allCommentShowText = (TextView) itemView.findViewById(R.id.all_comment_show_text);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            createAtText = (TextView) itemView.findViewById(R.id.created_at);
            followText = (TextView) itemView.findViewById(R.id.follow_title);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            params.height = mWidth;
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Row shown at position 2 when there are no posts; its text depends on whether mUserId matches
     * the stored user id.
     */
    protected class EmptyHolder extends RecyclerView.ViewHolder{
        public TextView postNotAvailable;
        public TextView postProfileTitle;

        public EmptyHolder(View itemView) {
            super(itemView);
            postNotAvailable = (TextView) itemView.findViewById(R.id.empty_post_message);
            postProfileTitle = (TextView) itemView.findViewById(R.id.empty_post_title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        if (position == 0) {
            result = HEADER;
        } else if (position == 1) {
            result = TAB;
        } else if (position == 2 && mDataList.size() == 0) {
            result = EMPTY;
        } else {
            result = ITEM;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        if (mDataList.size() == 0) {
            return 3;
        } else {
            return mDataList.size() + 2;
        }
    }

    /**
     * Only records the mode and makes no notify call, so the caller decides when rows are rebuilt.
     */
    public void setDisplayMode(TAB_MODE mode) {
        mDisplayMode = mode;
    }

    public TAB_MODE getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Only the grid and list icons are updated; the bookmark tab fields are not touched here.
     */
    protected void toggleTabView(RecyclerViewWithHeaderBaseAdapter.TabViewHolder holder) {

        holder.tabGridImage.setSelected(mDisplayMode == TAB_MODE.MODE_GRID);
        holder.tabListImage.setSelected(mDisplayMode == TAB_MODE.MODE_LIST);
    }

    public void setOnSelectImageListener(RecyclerViewWithHeaderBaseAdapter.OnSelectListener li) {
        mListener = li;
    }

    /**
     * Replaces the header profile and redraws every row, since notifyDataSetChanged is not limited
     * to the header.
     */
    public void reloadProfileData(Profile profileData) {
        mProfileData = profileData;
        notifyDataSetChanged();
    }

    /**
     * The selected state mirrors the follow flag and is read back on click. When selected,
     * UnFollowUserDialog asks for confirmation before unFollowUser runs; when unselected,
     * followUser is called directly. Both act on mUserId rather than on the profile passed in.
     */
    protected void layoutHeaderProfileEditButton(HeaderViewHolder headerHolder, final Profile profile) {

        headerHolder.profileEditBtn.setSelected(profile.getFollowFlag());
        headerHolder.profileEditBtn.setBackground(profile.getFollowFlag() ? ContextCompat.getDrawable(mContext, R.drawable.following_button) :
                ContextCompat.getDrawable(mContext, R.drawable.follow_button));
        headerHolder.profileEditBtn.setText(profile.getFollowFlag() ? mContext.getString(R.string.user_un_follow_text) :
                mContext.getString(R.string.user_follow_text));
        headerHolder.profileEditBtn.setTextColor(profile.getFollowFlag() ?
                ContextCompat.getColor(mContext, R.color.dialog_text_color) :
                ContextCompat.getColor(mContext, R.color.color_white));

        headerHolder.profileEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    UnFollowUserDialog dialog = UnFollowUserDialog.newInstance();
                    dialog.setUserInfo(mContext, mProfileData.getThumbnailPath(), mProfileData.getName());
                    dialog.setUnFollowedUserDialogInteraction(new UnFollowUserDialog.UnFollowUserDialogInteraction() {
                        @Override
                        public void onUnFollowButtonClick() {
                            unFollowUser(mUserId);
                        }
                    });
                    dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(),
                            "un_follow_user_dialog");
                } else {
                    followUser(mUserId);
                }
            }
        });
    }

    /**
     * On a successful response, the icon is selected and the count becomes likeCount + 1, for
     * example 4 to 5. The post at position - 2 is updated, and a local ACTION_LIKE broadcast
     * carries the post id, the flag and the new count. A non-success response leaves the views
     * unchanged but still clears mApiRunning.
     */
    protected void postLike(final int position, final int postId, final View view, final TextView likeCountText, final int likeCount) {
        RetrofitConnection.getConnection(mContext).postLike(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);
                    int likeNum = likeCount + 1;
                    TimelinePost timelinePost = mDataList.get(position - 2);
                    timelinePost.setLikeCount(likeNum);
                    timelinePost.setLikeFlag(true);
                    mDataList.set(position - 2, timelinePost);
                    likeCountText.setText(mContext.getString(R.string.like_count, likeNum));

                    // Broadcast the new like state
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_LIKE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, postId);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_FLAG, true);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_COUNT, likeNum);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // A network failure clears the busy flag and shows a toast. onFailure above does
                // nothing, so only this path and onResponse clear the flag.
                mApiRunning = false;
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors postLike: on success the icon is deselected and the count drops by one, for example
     * 5 to 4, and ACTION_LIKE is broadcast with the flag false.
     */
    protected void deleteLike(final int position, final int postId, final View view, final TextView likeCountText, final int likeCount) {
        RetrofitConnection.getConnection(mContext).deleteLike(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);
                    int likeNum = likeCount - 1;
                    TimelinePost timelinePost = mDataList.get(position - 2);
                    timelinePost.setLikeCount(likeNum);
                    timelinePost.setLikeFlag(false);
                    mDataList.set(position - 2, timelinePost);
                    likeCountText.setText(mContext.getString(R.string.like_count, likeNum));

                    // Broadcast the new like state
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_LIKE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, postId);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_FLAG, false);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_COUNT, likeNum);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mApiRunning = false;
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like postLike without a count: on success the bookmark icon is selected, the post's
     * bookmark flag is set, and ACTION_BOOKMARK is broadcast with the post id read back from the
     * list entry.
     */
    protected void postBookmark(final int position, final int postId, final View view) {
        RetrofitConnection.getConnection(mContext).postBookmark(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);
                    TimelinePost timelinePost = mDataList.get(position - 2);
                    timelinePost.setBookmarkFlag(true);
                    mDataList.set(position - 2, timelinePost);

                    // Broadcast the new bookmark state
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_BOOKMARK);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, timelinePost.getPostId());
                    intent.putExtra(UpdateReceiverFragment.KEY_BOOKMARK_FLAG, true);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mApiRunning = false;
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors postBookmark: on success it clears the flag and broadcasts false.
     */
    protected void deleteBookmark(final int position, final int postId, final View view) {
        RetrofitConnection.getConnection(mContext).deleteBookmark(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);
                    TimelinePost timelinePost = mDataList.get(position - 2);
                    timelinePost.setBookmarkFlag(false);
                    mDataList.set(position - 2, timelinePost);

                    // Broadcast the new bookmark state
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_BOOKMARK);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, timelinePost.getPostId());
                    intent.putExtra(UpdateReceiverFragment.KEY_BOOKMARK_FLAG, false);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                mApiRunning = false;
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds the latest follow or unfollow request so requestCancel can cancel it; a newer request
     * replaces the reference.
     */
    protected Call<ResponseBody> mCall;
    /**
     * Target user for follow, unfollow and the empty-row text, compared against the user id stored
     * in AppPreference.
     */
    protected int mUserId;
    /**
     * On success, if a listener is set, calls its onSelectEditProfileBtn and redraws all rows.
     * Follow requests neither check nor change mApiRunning.
     */
    protected void followUser(final int targetUserId) {
        mCall = RetrofitConnection.getConnection(mContext).postFollows(targetUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (mListener != null) {
                        mListener.onSelectEditProfileBtn();
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Same flow as followUser but through deleteFollow, with debug logging of the target id and
     * the outcome.
     */
    protected void unFollowUser(final int targetUserId) {
        mCall = RetrofitConnection.getConnection(mContext).deleteFollow(targetUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(RecyclerViewWithHeaderBaseAdapter.class.getName(), "un follow usr id: " + targetUserId);
                Log.d(RecyclerViewWithHeaderBaseAdapter.class.getName(), "response isSuccessful: " + response.isSuccessful());

                if (response.isSuccessful()) {
                    Log.d(RecyclerViewWithHeaderBaseAdapter.class.getName(), "view user adapter ... un follow success");
                    if (mListener != null) {
                        mListener.onSelectEditProfileBtn();
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                Log.d(RecyclerViewWithHeaderBaseAdapter.class.getName(), "unfollow user operation failed");
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancels the pending follow or unfollow call, if any, and drops the reference, so a second
     * call does nothing. Like and bookmark requests are not held in mCall, so this does not cancel
     * them.
     */
    public void requestCancel() {
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }
    }
}
