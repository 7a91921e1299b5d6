/*
 * Binds each Post in a shared list to a timeline card and turns taps on the card into server
 * requests and screen changes. Each card shows the author, image, message, counts, relative post
 * time and follow state. Like, bookmark, follow, delete and report go through RetrofitConnection;
 * each raises the host's busy flag before its request and clears it in both onResponse and
 * onAllFailure. The like, bookmark, follow and menu taps check that flag first and do nothing
 * while it is set. Successful like, bookmark, delete and report changes are sent as
 * LocalBroadcastManager intents so other screens can update; follow changes are written into every
 * Post by that author and the list is redrawn. Comment taps open CommentActivity with the post as
 * JSON, and the mail button passes the loaded image URL to ImageShareTask.
 */
package jp.co.evrerio.irodori.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DateCalcuHelper;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.ImageShareTask;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.ReportReason;
import jp.co.evrerio.irodori.model.retrofit.Post;
import jp.co.evrerio.irodori.model.retrofit.PostUser;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The host supplies a listener that owns the busy and block flags and receives delete, report and
 * author-tap events; the adapter itself keeps no request state apart from the report progress
 * dialog.
 */
public class GalleryPostAdapter extends RecyclerView.Adapter<GalleryPostAdapter.ViewHolder> {

    /**
     * May be null; in that case every wrapper below does nothing and isApiRunning reports false,
     * so no tap is ever blocked.
     */
    private GalleryPostAdapterListener mListener;
    protected Context mContext;

    private ToastPresenter toastPresenter;

    /**
     * When true, the follow toggle appears on rows whose author is not the signed-in user; when
     * false it stays hidden on every row.
     */
    protected boolean mFollowFlag;

    /**
     * The busy flag lives in the host and is read again on every tap, so it is not tied to any one
     * row or holder.
     */
    private boolean isApiRunning(){
        return mListener != null ? mListener.isApiRunning() : false;
    }

    private void changeApiRunning(boolean isRunning){
        if(mListener != null){
            mListener.onChangeApiRunning(isRunning);
        }
    }

    /**
     * Set true when a post delete starts, and set back to false only when that delete ends in
     * onAllFailure.
     */
    private void changeBlockFlag(boolean flag){
        if(mListener != null){
            mListener.onChangeBlockFlag(flag);
        }
    }

    /**
     * Optional; showShortToast drops messages while this is unset.
     */
    public void setToastPresenter(ToastPresenter toastPresenter){
        this.toastPresenter = toastPresenter;
    }

    private void showShortToast(String message){
        if(toastPresenter != null){
            toastPresenter.showShortToast(message);
        }
    }


    /**
     * The constructor keeps the caller's list reference, so the adapter and the caller share one
     * list. The follow and bookmark callbacks change Post objects in it in place.
     */
    protected ArrayList<Post> mDataList;

    public GalleryPostAdapter(Context context, GalleryPostAdapterListener mListener, ArrayList<Post> mDataList, boolean followFlag){
        this.mContext = context;
        this.mListener = mListener;
        this.mDataList = mDataList;
        this.mFollowFlag = followFlag;
    }

    /**
     * The profile image and the user name both call this; the host decides what the tap opens.
     */
    private void tapMethod(){
        if(mListener != null){
            mListener.onTapMethod();
        }
    }

    /**
     * Every row uses the same layout, so viewType is ignored. attachToRoot is false because
     * RecyclerView attaches the row view itself.
     */
    @Override
    public GalleryPostAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_timeline_page, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Overwritten on every bind. Click handlers use the per-bind copy itemResourcePath, because by
     * tap time this field holds the URL of whichever row was bound last.
     */
    private String resourcePath;
    /**
     * Resets every view state and listener on each bind, because a recycled holder still carries
     * the previous post's selection, visibility and listeners. For that reason each branch below
     * sets both the on and the off case.
     */
    @Override
    public void onBindViewHolder(final GalleryPostAdapter.ViewHolder holder, final int position) {
        final Post item = mDataList.get(position);
        // The like state as bound. Later like and unlike responses use it with
        // item.getLikeCount(), which those responses never update, to work out the count to show
        // (see postLike).
        holder.likeFirstFlag = item.getLikeFlag();
        // LayoutUtility.titleToBold combines the author name and the message text into the styled
        // text shown.
        holder.message.setText(LayoutUtility.titleToBold(mContext, item.getUser().getUserName(), item.getMessage()));

        final PostUser postUser = item.getUser();
        holder.userNameView.setText(postUser.getUserName());


        /**
         * いいね
         */
        if(item.getLikeFlag()){
            // The selected state doubles as the toggle state: the like click handler reads
            // v.isSelected() to choose between deleteLike and postLike.
            holder.likeBtn.setSelected(true);
        }else{
            holder.likeBtn.setSelected(false);
        }

        /**
         * ブックマーク
         */
        if(item.getBookmarkFlag()){
            // The same applies to bookmarks: isSelected picks deleteBookmark or postBookmark.
            holder.bookmarkBtn.setSelected(true);
        }else{
            holder.bookmarkBtn.setSelected(false);
        }


        /**
         * いいね数
         */
        holder.likeCountText.setText(mContext.getString(R.string.like_count, item.getLikeCount()));


        /*
         すべてのコメントを表示する
         */
        if(item.getCommentCount() > 0){
            holder.allCommentShowText.setVisibility(View.VISIBLE);
            holder.allCommentShowText.setText(mContext.getString(R.string.all_comment_show, item.getCommentCount()));
        }else{
            // With zero comments the link is GONE, so it takes no space in the row.
            holder.allCommentShowText.setVisibility(View.GONE);
        }
        // Opens the full comment screen. It differs from the comment button only by passing false
        // for ParamKeyboardShowFlag.
        holder.allCommentShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isApiRunning()) {
                    Intent i = new Intent(mContext, CommentActivity.class);
                    // CommentActivity receives only this part of the post, copied into a
                    // TimelinePost and passed as a JSON string extra under ParamPost. The
                    // thumbnail is the raw path, without SERVER_URL in front.
                    TimelinePost post = new TimelinePost();
                    post.setThumbnail(item.getUser().getThumbnail());
                    post.setUserName(item.getUser().getUserName());
                    post.setMessage(item.getMessage());
                    post.setPostedAt(item.getPostedAt());
                    post.setPostId(item.getPostId());

                    i.putExtra(CommentActivity.ParamPost, new Gson().toJson(post));
                    i.putExtra(CommentActivity.ParamKeyboardShowFlag, false);
                    mContext.startActivity(i);
                }
            }
        });


        /**
         * コメント
         */
        if(item.getComment() != null){
            // Only the first comment is previewed. A null list and an empty list both hide the
            // preview.
            if(item.getComment().size() > 0){
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(LayoutUtility.titleToBold(mContext,
                        item.getComment().get(0).getUserName(),
                        item.getComment().get(0).getMessage()));
            }else{
                holder.commentText.setVisibility(View.GONE);
            }
        }else{
            holder.commentText.setVisibility(View.GONE);
        }

        /**
         * 投稿時間
         */
        Date postDate = null;
        // A null or empty timestamp skips parsing, and a ParseException is only printed. In both
        // cases postDate stays null.
        try{
            String post = item.getPostedAt();
            if(post != null && !post.equals("")){
                // Pattern letter Z accepts a numeric offset such as +0000 but not the letter Z, so
                // a trailing Z is rewritten first. For example, a value ending in 30.000Z is
                // parsed as 30.000+0000, which is UTC.
                SimpleDateFormat postSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                postDate = postSdf.parse(post.replaceAll("Z$", "+0000"));
            }
        }catch (ParseException e) {
            e.printStackTrace();
        }


        // nCalendar holds the current time. cCalendar holds the post time, or also the current
        // time when postDate is null, so an unparsable timestamp reaches DateCalcuHelper as a zero
        // difference.
        Calendar nCalendar = Calendar.getInstance();
        Calendar cCalendar = Calendar.getInstance();
        nCalendar.setTime(new Date());
        if(postDate != null){
            cCalendar.setTime(postDate);
        }

        String createAtStr = DateCalcuHelper.getCreateAtToString(mContext, nCalendar, cCalendar);
        holder.createAtText.setText(createAtStr);


        /**
         * プロフィール画像
         */
        String imageStr = BuildConfig.SERVER_URL + postUser.getThumbnail();
        // The thumbnail value is a path appended to SERVER_URL, not a full URL.
        Glide.with(holder.itemView.getContext())
                .load(imageStr)
                .fitCenter()
                .dontAnimate()
                .into(holder.profileImageView);


        /**
         * タイムラインに表示される画像
         */
        resourcePath = BuildConfig.SERVER_URL + item.getResourcePath();
        final String itemResourcePath = resourcePath;

        // The mail button starts disabled and at half opacity, and onResourceReady enables it, so
        // sharing is possible only once the main image has loaded. The reset is needed here
        // because a recycled holder may still be enabled from its previous post.
        holder.mailBtn.setEnabled(false);
        holder.mailBtn.setAlpha(0.5f);
        Glide.with(holder.itemView.getContext())
                .load(resourcePath)
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e,
                                               String model,
                                               Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default failure handling.
                        // The mail button stays disabled when the image fails.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                                   String model,
                                                   Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        // Runs whether the image came from memory cache or from the network.
                        // Returning false lets Glide still put the drawable into imageView.
                        holder.mailBtn.setEnabled(true);
                        holder.mailBtn.setAlpha(1f);
                        return false;
                    }
                })
                .placeholder(R.drawable.icon_picture)
                .dontAnimate()
                .into(holder.imageView);



        /**
         * タップして遷移するメソッドをdelegateに
         */
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapMethod();
            }
        });
        holder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapMethod();
            }
        });


        /**
         * いいねボタン押下
         */
        holder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is in flight. Otherwise the busy flag is raised
                // before the call, and the response or onAllFailure clears it.
                if(!isApiRunning()) {
                    changeApiRunning(true);
                    if(v.isSelected()){
                        // The count passed is item.getLikeCount() from the bound data, not the
                        // number the TextView currently shows.
                        deleteLike(item.getPostId(), v, holder.likeCountText, item.getLikeCount(), holder.likeFirstFlag);
                    }else{
                        postLike(item.getPostId(), v, holder.likeCountText, item.getLikeCount(), holder.likeFirstFlag);
                    }
                }
            }
        });


        /**
         * もっとボタン,表示非表示を切り替え
         */
        if(item.getReportReason() == null
                || AppPreference.getUserId(mContext) == item.getUser().getUserId()){
            // The menu is shown when the post has no report reason or is the user's own post.
            // INVISIBLE, rather than GONE, keeps the button's space in the row.
            holder.itemView.findViewById(R.id.menu_btn).setVisibility(View.VISIBLE);
        }else{
            holder.itemView.findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);
        }


        /**
         * もっとボタン(報告・削除)
         */
        holder.itemView.findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isApiRunning()) {
                    return;
                }
                // On the user's own post the menu opens a delete confirmation whose positive
                // callback calls deletePost. On anyone else's post it opens a single-choice list
                // of report reasons.
                int id = AppPreference.getUserId(mContext);
                MaterialDialog.Builder dialog;
                if (id == item.getUser().getUserId()) {
                    dialog = DialogHelper.displayPostDeleteConfirmationDialog(mContext, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deletePost(item.getPostId());
                        }
                    });
                } else {
                    // The index of the chosen label is later used as an index into
                    // ReportReason.values(), so this array must list the reasons in the same order
                    // as the enum.
                    final String[] items = ReportReason.convertToStringArray(mContext);
                    dialog = DialogHelper.createPostReportDialog(mContext, mContext.getString(R.string.post_report_title), mContext.getString(R.string.post_button_title), items,
                            new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // One progress dialog is created on first use and kept in the
                                    // field for later reports. Show and dismiss are posted through
                                    // progressHandler, so they run from the message queue rather
                                    // than inside the dialog callback.
                                    if (progressDialog == null) {
                                        progressDialog = DialogHelper.getReportProgressDialog(mContext);
                                    }
                                    progressHandler.post(progressShow);
                                    // An index at or past the end of the label array counts as no
                                    // valid choice: the progress dialog is dismissed again and an
                                    // error toast is shown. A valid index sends the reason's
                                    // getId(), not the index itself.
                                    if (which >= items.length) {
                                        progressHandler.post(progressDismiss);
                                        toastPresenter.showShortToast(mContext.getString(R.string.error_select_report_msg));
                                    } else {
                                        ReportReason reason = ReportReason.values()[which];
                                        postReport(item.getPostId(), reason.getId());
                                    }
                                    // Returning false means the tapped item is not kept as the
                                    // list's checked choice.
                                    return false;
                                }
                            }
                    );
                }
                dialog.show();
            }
        });

        /**
         * コメントボタン押下
         */
        holder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isApiRunning()) {
                    Intent i = new Intent(mContext, CommentActivity.class);
                    TimelinePost post = new TimelinePost();
                    post.setThumbnail(item.getUser().getThumbnail());
                    post.setUserName(item.getUser().getUserName());
                    post.setMessage(item.getMessage());
                    post.setPostedAt(item.getPostedAt());
                    post.setPostId(item.getPostId());

                    i.putExtra(CommentActivity.ParamPost, new Gson().toJson(post));
                    i.putExtra(CommentActivity.ParamKeyboardShowFlag, true);
                    mContext.startActivity(i);
                }
            }
        });


        /**
         * ブックマークボタン押下
         */
        holder.bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmark requests take the adapter position captured at bind time; the response
                // uses it to find and update that row's Post in mDataList.
                if(!isApiRunning()) {
                    changeApiRunning(true);
                    if (view.isSelected()) {
                        deleteBookmark(position, item.getPostId(), view);
                    } else {
                        postBookmark(position, item.getPostId(), view);
                    }
                }
            }
        });


        /**
         * メール
         */
        holder.mailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // itemResourcePath is SERVER_URL plus this row's resource path, and the button is
                // only enabled once Glide has shown that image.
                if(itemResourcePath != null){
                    new ImageShareTask(mContext).execute(new String[]{itemResourcePath});
                }
            }
        });

        // Shown only when mFollowFlag is on and the author is someone else. A null follow flag
        // from the server counts as not following. The selected state and the label both follow
        // that flag, and the click handler reads isSelected to choose between follow and unfollow.
        if(AppPreference.getUserId(mContext) != item.getUser().getUserId() && mFollowFlag){
            holder.followText.setVisibility(View.VISIBLE);
            boolean followFlag = item.getUser().getFollowFlag() == null ? false: item.getUser().getFollowFlag();
            holder.followText.setSelected(followFlag);
            holder.followText.setText(followFlag ? mContext.getString(R.string.user_un_follow_text) : mContext.getString(R.string.user_follow_text));
            holder.followText.setTextColor(followFlag
                    ? ContextCompat.getColor(mContext, R.color.account_common_blue_color)
                    : ContextCompat.getColor(mContext, R.color.dialog_text_color));
        }else{
            holder.followText.setVisibility(View.GONE);
        }

        // The listener is attached even when the toggle is GONE; a GONE view receives no taps.
        holder.followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TimelineAdapter.class.getSimpleName(), "click on follow");
                if(!isApiRunning()) {
                    changeApiRunning(true);
                    if (view.isSelected()) {
                        unFollowUser(item.getUser().getUserId(), view, holder.followText);
                    } else {
                        followUser(item.getUser().getUserId(), view, holder.followText);
                    }
                }
            }
        });

    }

    /**
     * いいね　投稿
     * @param id
     */
    private void postLike(final int id, final View view, final TextView likeCountText,final int likeCount, final boolean likeFirstFlag){
        // On success, marks the button selected, shows the new count and broadcasts ACTION_LIKE
        // with the post id, the flag and the count. A failed HTTP status changes nothing on
        // screen.
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);
                    // Worked counts: a post bound as not liked with 5 likes shows 6 after a like.
                    // A post bound as liked with 5 shows 4 after an unlike and 5 after liking
                    // again, because likeCount and likeFirstFlag always carry the values from bind
                    // time.
                    int likeNum = likeFirstFlag ? likeCount: likeCount + 1;
                    likeCountText.setText(mContext.getString(R.string.like_count, likeNum));

                    /**
                     * 全タイムラインにイベントを通知する
                     */
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_LIKE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, id);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_FLAG, true);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_COUNT, likeNum);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
                // The busy flag clears on any HTTP response, successful or not; a non-success
                // status shows no message.
                changeApiRunning(false);
            }
            // Left empty. In this adapter only onAllFailure clears the busy flag and shows the
            // network error toast.
            @Override
            public void onFailure(Call call, Throwable throwable) {
            }
            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };
        // Each request builds a new connection whose base URL is SERVER_URL plus a trailing slash,
        // with a Gson converter and the client from RetrofitConnection.getClient.
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postLike(id, responseListener);
    }

    /**
     * いいね 削除
     * @param id
     */
    private void deleteLike(final int id, final View view, final TextView likeCountText,final int likeCount, final boolean likeFirstFlag){
        // Works like postLike in reverse: on success it clears the selection, shows the new count
        // and broadcasts ACTION_LIKE with the flag false.
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);

                    // The count drops by one only if the post was liked at bind time. For example,
                    // bound liked with 5 likes shows 4; bound not liked with 5, a like then an
                    // unlike shows 6 then 5.
                    int likeNum = likeFirstFlag ? likeCount - 1: likeCount;
                    likeCountText.setText(mContext.getString(R.string.like_count, likeNum));

                    /**
                     * 全タイムラインにイベントを通知する
                     */
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_LIKE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, id);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_FLAG, false);
                    intent.putExtra(UpdateReceiverFragment.KEY_LIKE_COUNT, likeNum);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
                changeApiRunning(false);
            }
            @Override
            public void onFailure(Call call, Throwable throwable) {
            }

            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteLike(id, responseListener);
    }

    /**
     * On success, gives the tapped toggle its following look directly, then marks every Post in
     * mDataList by the same author as followed and redraws all rows. Other posts by that user then
     * show the same state when they rebind.
     */
    private void followUser(final int id, final View view, final TextView textView){
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d(TimelineAdapter.class.getSimpleName(), "timeline adapter ... follow success");
                    view.setSelected(true);
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.account_common_blue_color));
                    textView.setText(mContext.getString(R.string.user_un_follow_text));
                    // The loop covers every row, not only the tapped one, because one user can
                    // have many posts in the list.
                    for(int i=0;i<mDataList.size();i++) {
                        if (id == mDataList.get(i).getUser().getUserId()) {
                            mDataList.get(i).getUser().setFollowFlag(true);
                        }
                    }
                    notifyDataSetChanged();
                }
                changeApiRunning(false);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };

        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postFollows(id, responseListener);
    }

    /**
     * Reverse of followUser: on success it sets the not-following look and clears the follow flag
     * on every post by that author.
     */
    private void unFollowUser(final int id, final View view, final TextView textView){
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d(TimelineAdapter.class.getSimpleName(), "timeline adapter ... un follow success");
                    view.setSelected(false);
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.dialog_text_color));
                    textView.setText(mContext.getString(R.string.user_follow_text));
                    for(int i=0;i<mDataList.size();i++) {
                        if (id == mDataList.get(i).getUser().getUserId()) {
                            mDataList.get(i).getUser().setFollowFlag(false);
                        }
                    }
                    notifyDataSetChanged();
                }
                changeApiRunning(false);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };

        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteFollow(id, responseListener);
    }

    /**
     * ブックマーク投稿
     * @param id
     */
    private void postBookmark(final int position, final int id, final View view){
        // On success, flags the Post at the bind-time position as bookmarked, sets the same object
        // back into the list, and broadcasts ACTION_BOOKMARK with that Post's id. No notify call
        // is made; the tapped view is updated directly.
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(true);
                    Post item = mDataList.get(position);
                    item.setBookmarkFlag(true);
                    mDataList.set(position, item);

                    /**
                     * 全タイムラインにイベントを通知する
                     */
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_BOOKMARK);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, item.getPostId());
                    intent.putExtra(UpdateReceiverFragment.KEY_BOOKMARK_FLAG, true);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
                changeApiRunning(false);
            }
            @Override
            public void onFailure(Call call, Throwable throwable) {
            }

            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().postBookmark(id, responseListener);
    }

    /**
     * ブックマーク　削除
     *
     * @param id
     */
    private void deleteBookmark(final int position, final int id, final View view){
        // Same flow as postBookmark, but it clears the flag and broadcasts false.
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    view.setSelected(false);
                    Post item = mDataList.get(position);
                    item.setBookmarkFlag(false);
                    mDataList.set(position, item);

                    /**
                     * 全タイムラインにイベントを通知する
                     */
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_BOOKMARK);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, item.getPostId());
                    intent.putExtra(UpdateReceiverFragment.KEY_BOOKMARK_FLAG, false);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
                changeApiRunning(false);
            }
            @Override
            public void onFailure(Call call, Throwable throwable) {
            }

            @Override
            public void onAllFailure() {
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.network_error_message));
            }
        };
        RetrofitConnection retrofitConnection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getClient(mContext));
        retrofitConnection.connection().deleteBookmark(id, responseListener);
    }

    /**
     * isApiRunning and onChangeApiRunning together form the shared busy flag. onChangeBlockFlag is
     * raised when a delete starts. onDeleteSuccess and onReportSuccess run after a successful
     * delete or report, and onTapMethod handles taps on the author.
     */
    public interface GalleryPostAdapterListener {
        void onDeleteSuccess();
        boolean isApiRunning();
        void onChangeApiRunning(boolean isRunning);
        void onChangeBlockFlag(boolean flag);
        void onReportSuccess();
        void onTapMethod();
    }


    /**
     * The count follows the shared list directly, so any change to it must be followed by a notify
     * call before the next layout.
     */
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Looks up the row's views once per holder. likeFirstFlag holds the like state of the post
     * most recently bound to this holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        boolean likeFirstFlag;
        TextView messageUserName;
        TextView message,userNameView, allCommentShowText, commentText, likeCountText,createAtText, followText;
        CircleImageView profileImageView;
        ImageView imageView;
        ImageView likeBtn, commentBtn,mailBtn, bookmarkBtn;
        public ViewHolder(View itemView) {
            super(itemView);
            message = (TextView)itemView.findViewById(R.id.message_text);
            profileImageView = (CircleImageView)itemView.findViewById(R.id.profile_image);
            userNameView = (TextView)itemView.findViewById(R.id.user_name);
            imageView = (ImageView)itemView.findViewById(R.id.image_view);
            likeBtn = (ImageView)itemView.findViewById(R.id.like_btn);
            commentBtn = (ImageView)itemView.findViewById(R.id.comment_btn);
            mailBtn = (ImageView)itemView.findViewById(R.id.mail_btn);
            bookmarkBtn = (ImageView)itemView.findViewById(R.id.bookmark_btn);
            likeCountText = (TextView)itemView.findViewById(R.id.like_count_text);
            allCommentShowText = (TextView)itemView.findViewById(R.id.all_comment_show_text);
            commentText = (TextView)itemView.findViewById(R.id.comment_text);
            createAtText = (TextView)itemView.findViewById(R.id.created_at);
            followText = (TextView)itemView.findViewById(R.id.follow_title);
        }
    }



    /**
     * new Handler() binds to the Looper of the thread that creates the adapter. progressShow and
     * progressDismiss run on that thread and do nothing until the report flow has created
     * progressDialog.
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
     * Used only by the report flow, and only once a reason has been picked; deletePost shows its
     * own local ProgressDialog instead.
     */
    private ProgressDialog progressDialog;
    /**
     * 投稿削除
     *
     * @param postId 対象投稿ID
     */
    private void deletePost(final int postId) {
        // Before the request, the block and busy flags are raised and a progress dialog is shown.
        // On success, ACTION_POST_DELETE carries the post id and the host's onDeleteSuccess runs.
        // The block flag is cleared only in onAllFailure, while the dialog is dismissed after any
        // response and on failure.
        changeBlockFlag(true);
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.show();
        dialog.setMessage(mContext.getString(R.string.post_deleting));
        changeApiRunning(true);
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_POST_DELETE);
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, postId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    showShortToast(mContext.getString(R.string.post_delete));

                    if(mListener != null){
                        mListener.onDeleteSuccess();
                    }

                }
                changeApiRunning(false);
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                changeBlockFlag(false);
                changeApiRunning(false);
                showShortToast(mContext.getString(R.string.post_delete_failure));
                dialog.dismiss();
            }
        };
        RetrofitConnection.getConnection(mContext).deletePost(postId, responseListener);
    }


    /**
     * Sends the post id with the numeric id from ReportReason.getId(). On success it notifies the
     * host, shows a toast and broadcasts ACTION_UPDATE with no extras. Every outcome posts
     * progressDismiss, matching the show posted when the reason was chosen.
     */
    private void postReport(final int postId, final int reason) {
        changeApiRunning(true);
        RetrofitConnection.OnResponseListener responseListener = new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {

                    if(mListener != null){
                        mListener.onReportSuccess();
                    }

                    showShortToast(mContext.getString(R.string.post_report));
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                changeApiRunning(false);
                progressHandler.post(progressDismiss);
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                showShortToast(mContext.getString(R.string.post_report_failure));
                changeApiRunning(false);
                progressHandler.post(progressDismiss);
            }
        };
        RetrofitConnection.getConnection(mContext).postReport(postId, reason, responseListener);
    }

}
