/*
 * Binds a list of timeline posts to scrollable cards, each showing the author, a shortened message
 * that expands on tap, the post image, the like count, a comment preview and a follow label. The
 * adapter handles like, bookmark and follow taps itself: it calls the server through
 * RetrofitConnection, and only after a successful reply does it update the view, change the shared
 * post list and send a local broadcast so other screens can refresh. Taps on the author, the menu,
 * the comment controls and the mail button go to an OnPostClickListener set by the host. A single
 * mApiRunning flag, shared by every row, lets only one of these server requests run at a time.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.UnFollowUserDialog;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DateCalcuHelper;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.helper.ReadMoreHelper;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * RecyclerView adapter whose rows all use the layout_timeline_page layout; each view holder is
 * filled again in onBindViewHolder whenever a row scrolls into view or the data changes.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    private static final String TAG = TimelineAdapter.class.getSimpleName();
    /**
     * When false, the follow label is hidden on every row; setFollowFlag changes it, and rows show
     * the change only when they are next bound.
     */
    protected boolean onFollowFlag = true;
    protected Context mContext;
    /**
     * This is the same list object the caller passed in, not a copy, so changes made here, such as
     * like counts, flags and reloads, also appear in the caller's list.
     */
    protected ArrayList<TimelinePost> mDataList;
    /**
     * Width of the display in pixels; it sets both the width used to shorten the message and the
     * maximum height of the post image.
     */
    int displayWidthPx;
    private OnPostClickListener mListener;
    /**
     * Shared by all rows: set before a like, bookmark or follow request and cleared when it ends,
     * so a second tap anywhere is ignored until then.
     */
    private boolean mApiRunning = false;
    private int mMode;

    /**
     * The context must be a FragmentActivity, because the unfollow dialog is shown with its
     * support fragment manager.
     */
    public TimelineAdapter(Context context, ArrayList<TimelinePost> list, int displayWidthPx, int mode) {
        this.mContext = context;
        mDataList = list;
        this.displayWidthPx = displayWidthPx;
        mMode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_timeline_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Every listener below captures this item and this position, so a later tap acts on the
        // post that was bound here.
        final TimelinePost item = mDataList.get(position);

        // Space left for the message is the display width minus the text margin; for example 1080
        // px minus a 64 px margin leaves 1016 px for ReadMoreHelper to fit the text.
        float textWidth = displayWidthPx - mContext.getResources().getDimensionPixelSize(R.dimen.text_margin_size);
        // ReadMoreHelper uses the post's open flag, so a post that was already expanded stays
        // expanded when its row is bound again.
        SpannableStringBuilder spannableStringBuilder = ReadMoreHelper.abridgementText(item.getOpenFlag(), mContext, holder.message, textWidth, item.getUserName(), item.getMessage(), mContext.getString(R.string.read_more));
        holder.message.setText(spannableStringBuilder);
        holder.message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only expands the text: once the open flag is true, later taps do nothing
                // and the text cannot collapse again.
                if (!item.getOpenFlag()) {
                    item.setOpenFlag(true);
                    SpannableStringBuilder body = new SpannableStringBuilder();
                    TextAppearanceSpan span = new TextAppearanceSpan(mContext, R.style.UserNameTextAppearance);
                    body.append(item.getUserName() + " " + item.getMessage());
                    // The span styles only the user name at the start of the text; for name "ab"
                    // and message "hi" the body is "ab hi" and the span covers characters 0 to 2,
                    // and the length check keeps the end inside the body.
                    body.setSpan(span, 0, (item.getUserName().length() > body.length() ? body.length() : item.getUserName().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.message.setText(body);
                }
            }
        });
        holder.userNameView.setText(item.getUserName());

        // The like and bookmark icons use the selected state to show on or off, and the click
        // handlers read that same state to decide whether to add or remove.
        holder.likeBtn.setSelected(item.getLikeFlag());
        holder.bookmarkBtn.setSelected(item.getBookmarkFlag());

        // A plural string is used only above one like, so a count of 0 or 1 uses the singular
        // like_count string.
        if (item.getLikeCount() > 1) {
            holder.likeCountText.setText(mContext.getString(R.string.likes_count, item.getLikeCount()));
        } else {
            holder.likeCountText.setText(mContext.getString(R.string.like_count, item.getLikeCount()));
        }

        // The "show all comments" text appears only when there is at least one comment; 1 comment
        // uses the singular string and 3 use the plural one.
        if (item.getCommentCount() > 0) {
            holder.allCommentShowText.setVisibility(View.VISIBLE);

            if (item.getCommentCount() > 1) {
                holder.allCommentShowText.setText(mContext.getString(R.string.all_comments_show, item.getCommentCount()));
            } else {
                holder.allCommentShowText.setText(mContext.getString(R.string.all_comment_show, item.getCommentCount()));
            }

        } else {
            holder.allCommentShowText.setVisibility(View.GONE);
        }

        // The false argument tells the listener that the tap came from the comment-count text, not
        // from the comment button.
        holder.allCommentShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCommentButtonClick(mDataList.get(position), false);
                }
            }
        });


        // hiding the comment text if the post has no comment
        if (item.getComment() != null) {
            // Only the first comment is shown, with the commenter's name in bold ahead of the
            // message.
            if (item.getComment().size() > 0) {
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(LayoutUtility.titleToBold(mContext, item.getComment().get(0).getUserName(), item.getComment().get(0).getMessage()));
            } else {
                holder.commentText.setVisibility(View.GONE);
            }
        } else {
            holder.commentText.setVisibility(View.GONE);
        }


        // If the posted time is missing, empty or fails to parse, date stays null and the parse
        // error is only printed.
        Date date = null;
        try {
            String postedAt = item.getPostedAt();
            if (postedAt != null && !postedAt.equals("")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // A trailing literal "Z" for UTC is replaced with "+0000" because the pattern's Z
                // letter reads a numeric offset such as +0900, not the letter Z.
                String createAt = postedAt.replaceAll("Z$", "+0000");
                date = format.parse(createAt);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both calendars start at the current time, so when date is null the helper compares now
        // with now.
        Calendar nCalendar = Calendar.getInstance();
        Calendar cCalendar = Calendar.getInstance();
        nCalendar.setTime(new Date());
        if (date != null) {
            cCalendar.setTime(date);
        }

        // DateCalcuHelper turns the gap between the current time and the posted time into the
        // label shown on the card.
        String createAtStr = DateCalcuHelper.getCreateAtToString(mContext, nCalendar, cCalendar);
        holder.createAtText.setText(createAtStr);

        // Thumbnail and image paths from the server are relative and get the server base URL in
        // front of them.
        String thumb = BuildConfig.SERVER_URL + item.getThumbnail();

        Glide.with(holder.itemView.getContext())
                .load(thumb)
                .fitCenter()
                .dontAnimate()
                .into(holder.profileImageView);

        // The mail button is dimmed and turned off on every bind, because recycled holders may
        // still be enabled from an earlier post, and it turns back on only when this post's image
        // has loaded.
        holder.mailBtn.setEnabled(false);
        holder.mailBtn.setAlpha(0.5f);
        final String resourcePath = BuildConfig.SERVER_URL + item.getResourcePath();
        Glide.with(holder.itemView.getContext())
                .load(resourcePath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false below lets Glide still put the loaded image into the
                        // view; this callback only turns the mail button back on.
                        holder.mailBtn.setEnabled(true);
                        holder.mailBtn.setAlpha(1f);
                        return false;
                    }
                })
                .placeholder(R.drawable.icon_picture)
                .fitCenter()
                .dontAnimate()
                .into(holder.imageView);

        // user portfolio detail click
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same callback is used for a tap on the profile image and a tap on the user
                // name, with the author's id and name.
                mListener.onUserPortfolioOrUsernameClick(item.getUserId(), item.getUserName());
            }
        });
        // for username click
        holder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onUserPortfolioOrUsernameClick(item.getUserId(), item.getUserName());
            }
        });

        // like button click
        holder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while any request is running; the selected state read next
                // decides between removing and adding a like.
                if (!mApiRunning) {
                    mApiRunning = true;
                    if (view.isSelected()) {
                        // The like count passed here is the one stored on the item, and the
                        // callback adds or subtracts one from it.
                        deleteLike(position, item.getPostId(), view, holder.likeCountText, item.getLikeCount());
                    } else {
                        postLike(position, item.getPostId(), view, holder.likeCountText, item.getLikeCount());
                    }
                }
            }
        });

        // the menu is hidden for reported posts of other users
        int visibility;
        // The menu is shown when the post has no report reason or when it belongs to the signed-in
        // user; INVISIBLE hides it but keeps its space in the layout.
        if (item.getReportReason() == null || AppPreference.getUserId(mContext) == item.getUserId()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        holder.itemView.findViewById(R.id.menu_btn).setVisibility(visibility);


        holder.itemView.findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onMenuButtonClick(item.getUserId(), item.getPostId());
                }
            }
        });

        holder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The true argument marks a tap on the comment button itself, unlike the
                    // comment-count text above.
                    mListener.onCommentButtonClick(mDataList.get(position), true);
                }
            }
        });

        holder.mailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The full image URL is passed, the same one Glide loaded above.
                    mListener.onMailButtonClick(resourcePath);
                }
            }
        });

        holder.bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as likes: one request at a time, and the selected state chooses
                // between adding and removing the bookmark.
                if (!mApiRunning) {
                    mApiRunning = true;
                    if (view.isSelected()) {
                        deleteBookmark(position, item.getPostId(), view);
                    } else {
                        postBookmark(position, item.getPostId(), view);
                    }
                }
            }
        });
        // the follow text is hidden for the user's own posts or when following is disabled

        if (AppPreference.getUserId(mContext) == item.getUserId() || !onFollowFlag) {
            // The label is hidden on the user's own posts and whenever onFollowFlag is false; a
            // null follow flag from the server counts as not following.
            holder.followText.setVisibility(View.GONE);

        } else {
            holder.followText.setVisibility(View.VISIBLE);
            boolean followFlag = item.getFollowFlag() == null ? false : item.getFollowFlag();
            holder.followText.setSelected(followFlag);
            holder.followText.setText(followFlag ? mContext.getString(R.string.status_user_following) : mContext.getString(R.string.status_user_follow));
            holder.followText.setTextColor(followFlag ? ContextCompat.getColor(mContext, R.color.dialog_text_color) : ContextCompat.getColor(mContext, R.color.account_common_blue_color));
        }


        holder.followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "click on follow");
                if (!mApiRunning) {
                    // A selected label means the user is already followed, so unfollowing first
                    // asks for confirmation; following starts at once.
                    if (view.isSelected()) {
                        UnFollowUserDialog dialog = UnFollowUserDialog.newInstance();
                        dialog.setUserInfo(mContext, item.getThumbnail(), item.getUserName());
                        Log.d(TAG, "User info on ViewUserAdapter: " + item.getUserId() + "user name: " + item.getUserName());
                        dialog.setUnFollowedUserDialogInteraction(new UnFollowUserDialog.UnFollowUserDialogInteraction() {
                            @Override
                            public void onUnFollowButtonClick() {
                                // The busy flag is set only when the user confirms in the dialog,
                                // so closing the dialog leaves other taps enabled.
                                mApiRunning = true;
                                unFollowUser(item.getUserId(), view, holder.followText);

                            }
                        });

                        // This cast needs mContext to be a FragmentActivity.
                        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "un_follow_user_dialog");
                    } else {
                        mApiRunning = true;
                        followUser(item.getUserId(), view, holder.followText);
                    }
                }
            }
        });
    }


    /**
     * Sends the like for postId; on success it sets the icon, stores likeCount plus one on the
     * post at position, updates the text and broadcasts ACTION_LIKE with the post id, flag and new
     * count.
     */
    private void postLike(final int position, final int postId, final View view, final TextView likeCountText, final int likeCount) {
        // A new connection is built for each request, using the server base URL with a trailing
        // slash as the Retrofit base.
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postLike(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);
                    // For example, a post shown with 1 like becomes 2 and switches to the plural
                    // string.
                    int likeNum = likeCount + 1;

                    TimelinePost timelinePost = mDataList.get(position);
                    timelinePost.setLikeCount(likeNum);
                    timelinePost.setLikeFlag(true);
                    mDataList.set(position, timelinePost);
                    likeCountText.setText(mContext.getString(likeNum > 1 ? R.string.likes_count : R.string.like_count, likeNum));
                    // Other screens listening for ACTION_LIKE get the post id, the new flag and
                    // the new count so they can show the same state.
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_LIKE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, postId);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_FLAG, true);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_COUNT, likeNum);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                // The busy flag is cleared after any response, successful or not, so a rejected
                // request does not block later taps.
                mApiRunning = false;
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // onAllFailure clears the busy flag and shows a short network error message.
                mApiRunning = false;
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirror of postLike: on success it clears the icon, stores likeCount minus one and broadcasts
     * ACTION_LIKE with the flag false.
     */
    private void deleteLike(final int position, final int postId, final View view, final TextView likeCountText, final int likeCount) {
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteLike(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);
                    // For example, 2 likes become 1 and the singular string is shown; 1 like
                    // becomes 0, also with the singular string.
                    int likeNum = likeCount - 1;

                    TimelinePost timelinePost = mDataList.get(position);
                    timelinePost.setLikeCount(likeNum);
                    timelinePost.setLikeFlag(false);
                    mDataList.set(position, timelinePost);

                    likeCountText.setText(mContext.getString(likeNum > 1 ? R.string.likes_count : R.string.like_count, likeNum));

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

    // follow user api hit


    private void followUser(final int targetUserId, final View view, final TextView textView) {

        // Follows targetUserId; on success the tapped label shows the following state and every
        // post by that user in the list is marked as followed.
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postFollows(targetUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "timeline adapter ... follow success");
                    view.setSelected(true);
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.account_common_blue_color));
                    textView.setText(mContext.getString(R.string.status_user_following));

                    // The loop covers the whole list because one author can have many posts on the
                    // timeline, and all of them must show the same follow state.
                    for (int i = 0; i < mDataList.size(); i++) {
                        if (targetUserId == mDataList.get(i).getUserId()) {
                            mDataList.get(i).setFollowFlag(true);
                        }
                    }

                    // ACTION_UPDATE carries no extras; it only tells listeners to refresh.
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // A full rebind is needed so every visible row by the same author picks up the
                    // new follow flag, not only the tapped one.
                    notifyDataSetChanged();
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
     * Unfollows targetUserId after the dialog is confirmed; on success it resets the label and
     * clears the follow flag on every post by that user, then rebinds all rows.
     */
    private void unFollowUser(final int targetUserId, final View view, final TextView textView) {

        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteFollow(targetUserId, new RetrofitConnection.OnResponseListener() {

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "timeline adapter ... un follow success");

                    view.setSelected(false);
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.dialog_text_color));
                    textView.setText(mContext.getString(R.string.status_user_follow));

                    for (int i = 0; i < mDataList.size(); i++) {
                        if (targetUserId == mDataList.get(i).getUserId()) {
                            mDataList.get(i).setFollowFlag(false);
                        }
                    }

                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    notifyDataSetChanged();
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
     * Bookmarks postId; on success it sets the icon, stores the flag on the post at position and
     * broadcasts ACTION_BOOKMARK with the post id and true.
     */
    private void postBookmark(final int position, final int postId, final View view) {
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postBookmark(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);

                    TimelinePost timelinePost = mDataList.get(position);
                    timelinePost.setBookmarkFlag(true);
                    mDataList.set(position, timelinePost);

                    // The post id is read back from the stored post; it is the same id that was
                    // sent in the request.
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
     * Removes the bookmark on postId; on success it clears the icon and the stored flag and
     * broadcasts ACTION_BOOKMARK with false.
     */
    private void deleteBookmark(final int position, final int postId, final View view) {
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteBookmark(postId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);

                    TimelinePost timelinePost = mDataList.get(position);
                    timelinePost.setBookmarkFlag(false);
                    mDataList.set(position, timelinePost);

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

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * The profile and user-name taps call the listener without a null check, so a listener should
     * be set before rows can be tapped.
     */
    public void setOnPostClickListener(OnPostClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the contents of the shared list in place, keeping the same list object, and then
     * redraws every row.
     */
    public void reloadPostData(List<TimelinePost> postData) {
        mDataList.clear();
        mDataList.addAll(postData);
        notifyDataSetChanged();
    }

    /**
     * Only stores the value; the caller must rebind the rows for the follow label to show or hide.
     */
    public void setFollowFlag(boolean flag) {
        onFollowFlag = flag;
    }

    /**
     * Inner class so the constructor can read the adapter's displayWidthPx; it looks up each child
     * view once, when the holder is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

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


        public ViewHolder(View itemView) {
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
            // Limits the post image height to the display width, so an image is never taller than
            // the screen is wide.
            imageView.setMaxHeight(displayWidthPx); // Image height

        }
    }

    /**
     * Callbacks for taps the adapter does not handle itself; the host sets them through
     * setOnPostClickListener.
     */
    public interface OnPostClickListener {

        void onUserPortfolioOrUsernameClick(int userId, String userName);

        void onMenuButtonClick(int UserId, int postId);

        /**
         * isCommentBtnClick is true for the comment button and false for the text that shows all
         * comments.
         */
        void onCommentButtonClick(TimelinePost post, boolean isCommentBtnClick);

        void onMailButtonClick(String resourcePath);
    }
}
