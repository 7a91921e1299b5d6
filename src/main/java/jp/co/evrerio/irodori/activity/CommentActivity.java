/*
 * Shows one timeline post, passed in as JSON, with its comments, and lets the user page through,
 * add and report comments. onCreate parses the post, binds views and calls loadData, which fetches
 * a page of comments using the nextPage cursor and either creates the CommentAdapter or appends to
 * it. Selecting comments in the adapter switches the top bar into an edit mode through
 * toggleEditMode, and the report button then walks the selected comments one request at a time via
 * reportCommentRecursive. A successfully posted comment is added to the list locally and announced
 * to other screens with a local broadcast.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.CommentAdapter;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DateCalcuHelper;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.model.ReportReason;
import jp.co.evrerio.irodori.model.retrofit.Comment;
import jp.co.evrerio.irodori.model.retrofit.CommentContainer;
import jp.co.evrerio.irodori.model.retrofit.CommentPost;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;

/**
 * コメント画面
 */
public class CommentActivity extends AppCompatActivity {
    /** キーボード表示フラグ */
    public static final String ParamKeyboardShowFlag = "param_keyboard_show_flag";

    /** 表示する投稿のパラメータ */
    public static final String ParamPost = "param_post";

    /** コメント表示データの取得上限値 **/
    public static final int LimitCommentGet = 20;

    /** プログレスダイアログ */
    private ProgressDialog progressDialog;

    /**
     * Set to reverse layout and stack-from-end in onCreate, so the adapter's first item is drawn
     * at the bottom of the list.
     */
    private LinearLayoutManager layoutManager;

    private TextView postDateText;
    private RelativeLayout normalBar;
    private RelativeLayout editBar;
    private ImageView iconBack;
    private ImageView iconEditClose;
    private ImageView iconReport;
    private ImageView iconDustBox;
    private TextView editingTitle;

    /**
     * Created on the thread that builds the activity, so the runnables below run on that thread's
     * looper in the order they are posted; a dismiss posted after a show therefore runs after it.
     */
    private Handler progressHandler = new Handler();
    /**
     * Both runnables do nothing until the report dialog has created progressDialog on first use.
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

    /** コメント画面で表示する投稿 */
    private TimelinePost post;

    /** コメント一覧のAdapter */
    private CommentAdapter adapter;

    private RecyclerView commentList;

    private EditText commentEdit;

    private ScrollView scrollView;
    private ImageView postButton;
    private ImageView loadMore;
    private ProgressBar loadMoreProgress;
    /**
     * Paging cursor for loadData: null on the first request, then the server's next-page value; it
     * is only overwritten when a response says more pages exist.
     */
    private String nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);

        // Read before the post check so that scrollToBottom knows whether to focus the input once
        // the first page is shown.
        focusEditText = getIntent().getBooleanExtra(ParamKeyboardShowFlag, false);
        if (!focusEditText) {
            //キーボードを閉じた状態にしておく
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        //呼び出し元からパラメータを受け取る
        if (getIntent() != null) {
            String strObj = getIntent().getStringExtra(ParamPost);
            post = new Gson().fromJson(strObj, TimelinePost.class);
        }

        // A missing extra leaves strObj null, and Gson then returns null; a negative id is
        // rejected too. The error dialog finishes the activity when dismissed, and the return
        // keeps the rest of setup from touching an invalid post.
        if (post == null || post.getPostId() < 0) {
            //エラー
            DialogHelper.createSimpleDialogBuilder(this, R.string.common_close)
                    .content(R.string.comment_error)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        CircleImageView profileImage = (CircleImageView) findViewById(R.id.profile_image);
        TextView postMessage = (TextView) findViewById(R.id.message_text);
        postDateText = (TextView) findViewById(R.id.created_at);
        commentList = (RecyclerView) findViewById(R.id.comments_recycler_view);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        postButton = (ImageView) findViewById(R.id.comment_post_button);
        loadMore = (ImageView) findViewById(R.id.load_more_button);
        loadMoreProgress = (ProgressBar) findViewById(R.id.load_more_progress);
        normalBar = (RelativeLayout) findViewById(R.id.normal_bar_container);
        editBar = (RelativeLayout) findViewById(R.id.edit_bar_container);
        iconBack = (ImageView) findViewById(R.id.icon_back);
        iconEditClose = (ImageView) findViewById(R.id.icon_close);
        iconReport = (ImageView) findViewById(R.id.icon_report);
        iconDustBox = (ImageView) findViewById(R.id.icon_remove);
        editingTitle = (TextView) findViewById(R.id.count_label);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        commentList.setLayoutManager(layoutManager);

        // The post's thumbnail is a path appended to the server base URL from the build config.
        String thumbnail = BuildConfig.SERVER_URL + post.getThumbnail();
        Glide.with(this).load(thumbnail).fitCenter().into(profileImage);
        postMessage.setText(LayoutUtility.titleToBold(this, post.getUserName(), post.getMessage()));
        addPostCreatedDate();

        iconBack.setOnClickListener(backClickListener);
        iconEditClose.setOnClickListener(editCloseClickListener);
        iconReport.setOnClickListener(reportClickListener);
        postButton.setOnClickListener(postClickListener);
        loadMore.setOnClickListener(loadMoreClickListener);
        // The post button starts dimmed and disabled; commonTextWatcher enables it once the field
        // holds at least one character.
        postButton.setAlpha(0.5f);
        postButton.setEnabled(false);
        commentEdit.addTextChangedListener(commonTextWatcher);

        //取得
        loadData();
    }

    /**
     * Renders the post's age relative to now; sendComment calls it again after a successful post
     * so the label reflects the current time.
     */
    private void addPostCreatedDate(){
        Date postedAt = DateCalcuHelper.getDateWithHTTPTImeFormat(post.getPostedAt());
        String createAtStr = DateCalcuHelper.getCreatedAtToStringFromNow(this, postedAt);
        postDateText.setText(createAtStr);
    }
    
    /**
     * データ取得
     */
    private void loadData() {
        // The first call passes a null nextPage; later calls come from the load-more button with
        // the cursor saved by the previous response. Results arrive through the listener
        // callbacks.
        RetrofitConnection.getConnection(this).getComments(post.getPostId(), LimitCommentGet, nextPage, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    CommentContainer container = (CommentContainer) response.body();

                    List<Comment> comments = container.getComment();
                    if (container.getHasNext()) {
                        //次のページがある
                        nextPage = container.getNextPage();
                    }
                    // With hasNext true this shows the button without the spinner, otherwise it
                    // hides both; either way it ends the spinner shown by the load-more click.
                    toggleLoadMore(container.getHasNext(), false);

                    // A null adapter marks the first page: the adapter is created and attached; on
                    // later pages the new comments are appended instead.
                    if (adapter == null) {
                        //初回取得の場合
                        //AdapterにリストをセットしてRecyclerViewにAdapterをセットする
                        adapter = new CommentAdapter(CommentActivity.this, comments);
                        commentList.setAdapter(adapter);
                        // Nested scrolling is turned off so the outer ScrollView scrolls the post
                        // and the comments together.
                        commentList.setNestedScrollingEnabled(false);

                        //スクロールするようにする
                        scrollView.post(scrollToBottom);

                        // Registered only once, on the first page; later pages reuse the same
                        // adapter and listener.
                        configureAdapter();

                    } else {
                        //すでにリストがある場合
                        adapter.addPage(comments);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A non-successful response hides load-more, so no further page can be
                    // requested from this screen.
                    toggleLoadMore(false, false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                //失敗
                Toast.makeText(CommentActivity.this, R.string.comments_get_error, Toast.LENGTH_SHORT).show();
                // Re-enables the load-more button after a failed page request so the user can try
                // again. Only a load-more request finds the adapter set, as the first page sets it.
                loadMore.setEnabled(true);
                toggleLoadMore(adapter != null, false);
            }
        });
    }

    /**
     * AdapterにListener追加
     */
    private void configureAdapter() {
        if (adapter != null) {
            adapter.setClickListener(new CommentAdapter.OnClickCommentListener() {
                @Override
                public void onClickItem(Comment item, boolean isSelected) {
                    // Any tap recomputes edit mode from the adapter's whole selection rather than
                    // from the tapped item, so the bars and the count follow the current selection
                    // size.
                    toggleEditMode(adapter.getSelectedItems());
                }
            });
        }
    }

    /**
     * 選択モード設定
     *
     * @param selectedItems 選択済みリスト
     */
    private void toggleEditMode(SparseArray<Comment> selectedItems) {
        int count = selectedItems.size();
        // An empty selection restores the normal bar and any selection shows the edit bar.
        // Example: three selected comments, one written by the current user, show the edit bar
        // titled with 3 and hide the report icon.
        boolean editMode = count > 0;
        if (!editMode) {
            normalBar.setVisibility(View.VISIBLE);
            editBar.setVisibility(View.INVISIBLE);
        } else {
            normalBar.setVisibility(View.INVISIBLE);
            editBar.setVisibility(View.VISIBLE);

            //自分のコメントを含む場合は通報ボタンを隠す
            boolean reportEnabled = true;
            // Compared with each selected comment's author; one match is enough to hide reporting,
            // because the loop never sets the flag back to true.
            final int myUserId = AppPreference.getUserId(this);
            for (int i = 0; i < count; i++) {
                int key = selectedItems.keyAt(i);
                Comment comment = selectedItems.get(key);

                if (comment.getUserId() == myUserId) {
                    reportEnabled = false;
                }
            }

            iconReport.setVisibility(reportEnabled ? View.VISIBLE : View.GONE);

        }

        // The count label is updated in both modes, so it shows 0 once the selection is cleared.
        editingTitle.setText(String.format(getString(R.string.comment_edit_select_format), count));
    }

    /**
     * もっとみるボタン
     *
     * @param hasNextItem もっとみるボタンが有効か
     * @param isProgress  プログレスバーを表示するか
     */
    private void toggleLoadMore(boolean hasNextItem, boolean isProgress) {
        // Three states: no next page hides both controls; a next page while loading shows only the
        // spinner; a next page while idle shows only the button.
        if (!hasNextItem) {
            loadMore.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.GONE);
        } else {
            loadMore.setVisibility(View.VISIBLE);
            loadMoreProgress.setVisibility(View.VISIBLE);
            if (isProgress) {
                loadMore.setVisibility(View.GONE);
            } else {
                loadMoreProgress.setVisibility(View.GONE);
            }
        }
    }

    /** スクロール処理 */
    private Runnable scrollToBottom = new Runnable() {
        @Override
        public void run() {
            // Posted to the ScrollView's queue, so it runs after the list has been laid out with
            // its new items. The focus request is consumed once: clearing focusEditText keeps
            // later scrolls, such as the one after posting, from grabbing focus again.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            if (focusEditText) {
                focusEditText = false;
                commentEdit.requestFocus();
            }
        }
    };

    /**
     * コメント投稿
     *
     * @param message 投稿内容
     */
    private void sendComment(final String message) {
        // The request body is a single message field; message is final so the success path can
        // reuse the text the user sent.
        HashMap<String, String> body = new HashMap<>();
        body.put("message", message);
        RetrofitConnection.getConnection(this).postComments(post.getPostId(), body, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    CommentPost body = (CommentPost) response.body();
                    //成功
                    Comment commentPost = new Comment();
                    commentPost.setCommentId(body.getCommentId());
                    commentPost.setUserId(AppPreference.getUserId(CommentActivity.this));
                    commentPost.setCommentedAt(LayoutUtility.formattedResponseDate(new Date()));
                    commentPost.setThumbnail(body.getUser().getThumbnail());
                    commentPost.setMessage(message);
                    commentPost.setUserName(body.getUser().getUserName());
                    adapter.add(commentPost);
                    adapter.notifyDataSetChanged();

                    addPostCreatedDate();

                    //編集欄クリア
                    commentEdit.setText("");

                    //一番下までスクロールする
                    scrollView.post(scrollToBottom);

                    //他の画面に通知
                    Intent intent = new Intent(UpdateReceiverFragment.ACTION_COMMENT);
                    // Receivers registered for ACTION_COMMENT get the post id, the author name,
                    // the text and the adapter's item count, which is the number of comments this
                    // screen holds, including the new one.
                    intent.putExtra(UpdateReceiverFragment.KEY_POST_ID, post.getPostId());
                    intent.putExtra(UpdateReceiverFragment.KEY_COMMENT_USER_NAME, body.getUser().getUserName());
                    intent.putExtra(UpdateReceiverFragment.KEY_COMMENT_MESSAGE, message);
                    intent.putExtra(UpdateReceiverFragment.KEY_COMMENT_COUNT, adapter.getItemCount());
                    LocalBroadcastManager.getInstance(CommentActivity.this).sendBroadcast(intent);
                } else {
                    //失敗
                    Toast.makeText(CommentActivity.this, R.string.comments_post_error, Toast.LENGTH_SHORT).show();
                }

                // Re-enabled after either outcome, undoing the disabling that postClickListener
                // does before the request.
                commentEdit.setEnabled(true);
                postButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                commentEdit.setEnabled(true);
                postButton.setEnabled(true);

                //失敗
                Toast.makeText(CommentActivity.this, R.string.comments_post_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * コメントを通報
     *
     * @param commentPost 通報対象Post
     * @param reportReason 通報理由
     */
    private void reportCommentRecursive(final Comment commentPost, final ReportReason reportReason) {
        // Reports the selected comments one at a time. Each response marks the comment reported
        // and removes it from the selection by comment id, then the adapter's last selected item
        // is reported next, until the selection is empty. Example: two selected comments give two
        // sequential requests, after which the progress dialog is dismissed and edit mode ends.
        RetrofitConnection
                .getConnection(this)
                .postCommentReport(commentPost.getCommentId(), reportReason.getId(), new RetrofitConnection.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        //成功
                        commentPost.setReportFlag(true);
                        adapter.getSelectedItems().remove(commentPost.getCommentId());
                        //次のレポート処理
                        if (adapter.getSelectedItems().size() <= 0) {
                            progressHandler.post(progressDismiss);
                            refreshSelection();
                            //終了
                        } else {
                            Comment target = adapter.getLastSelectedItem();
                            reportCommentRecursive(target, reportReason);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {

                    }

                    @Override
                    public void onAllFailure() {
                        // A failed request stops the chain: the remaining selected comments are
                        // not reported, and the selection is cleared.
                        progressHandler.post(progressDismiss);

                        refreshSelection();
                    }
                });
    }

    /** リスト選択状態をもとに戻す */
    private void refreshSelection() {
        // Clears the adapter's selection and then runs toggleEditMode with the now empty set,
        // which restores the normal bar and resets the count.
        adapter.resetSelectedItems();
        toggleEditMode(adapter.getSelectedItems());
    }

    /** 戻るボタンのリスナ */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /** 編集モードクローズボタン */
    private View.OnClickListener editCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshSelection();
        }
    };

    //報告
    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog items come from ReportReason, so the chosen index maps straight onto
            // ReportReason.values() below.
            String[] items = ReportReason.convertToStringArray(CommentActivity.this);

            MaterialDialog.Builder dialog = DialogHelper.createPostReportDialog(
                    CommentActivity.this,
                    getString(R.string.post_report_title),
                    getString(R.string.post_button_title),
                    items,
                    new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The progress dialog is created on the first report and reused
                            // afterwards.
                            if (progressDialog == null) {
                                progressDialog = DialogHelper.getReportProgressDialog(CommentActivity.this);
                            }
                            progressHandler.post(progressShow);

                            // An index equal to the item count is treated as no reason chosen: the
                            // spinner is dismissed and an error toast is shown instead of
                            // reporting.
                            if (which == items.length) {
                                progressHandler.post(progressDismiss);
                                Toast.makeText(CommentActivity.this, getString(R.string.error_select_report_msg), Toast.LENGTH_SHORT).show();
                            } else {
                                //選択されたレポート理由
                                ReportReason reportReason = ReportReason.values()[which];

                                //通報
                                Comment target = adapter.getLastSelectedItem();
                                reportCommentRecursive(target, reportReason);

                            }

                            return false;
                        }
                    });
            dialog.show();
        }
    };

    /**
     * 投稿ボタン
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty input is ignored. The field and the button are disabled for the length of the
            // request so the same text cannot be sent twice; sendComment re-enables them.
            if (commentEdit.getText().length() != 0) {
                final String commentMessage = commentEdit.getText().toString();
                //編集を閉じる
                commentEdit.setEnabled(false);
                postButton.setEnabled(false);
                sendComment(commentMessage);
            }
        }
    };

    /**
     * もっとみるボタン
     */
    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the button for the spinner before the request; loadData's callbacks switch it
            // back or hide both.
            toggleLoadMore(true, true);
            loadData();
        }
    };

    /**
     * Set from the intent in onCreate and cleared by scrollToBottom after it has focused the input
     * once.
     */
    private boolean focusEditText;
    private TextWatcher commonTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Dims and disables the post button whenever the field is empty, including when
            // sendComment clears it after a post.
            postButton.setAlpha(s.length() != 0 ? 1.0f : 0.5f);
            postButton.setEnabled(s.length() != 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
