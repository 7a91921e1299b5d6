/*
 * Previews a finished sketch, lets the user add a caption and posts the image with it. The intent
 * carries only an int key into BitmapTransferHelper, and the first bitmap stored under that key is
 * copied and shown. At creation FileUtil writes the image to a file and reports the path through a
 * listener, and the post button hands that path and the caption to PostSketch. A completed post
 * sets RESULT_OK, finishes and broadcasts a timeline reset. Backing out instead deletes the temp
 * file.
 */
package jp.co.evrerio.irodori.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.BitmapTransferHelper;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileUtil;
import jp.co.evrerio.irodori.helper.PostSketch;
import jp.co.evrerio.irodori.helper.ToastPresenter;

public class PostImageActivity extends AppCompatActivity {

    private static final String TAG = PostImageActivity.class.getSimpleName();
    /**
     * The caption cap is enforced by a LengthFilter on input, not by a check at post time.
     */
    private static final int MAX_CAPTION_SIZE = Constants.POST_MAX_CHARACTER_LENGTH;

    private ImageView paintedImage;
    private Bitmap finalBitmap;
    private EditText captionEditText;
    private Toolbar toolbar;
    private TextView postButton;
    private LinearLayout rootLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Null until the compress callback delivers a path; the post button and back handling both use
     * whatever value it holds at that moment.
     */
    private String tempCacheFileURL;
    private ToastPresenter mToastPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_image_activity);
        initToolbar();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_post_activity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        // -1 is the fallback key when the extra is missing; the list returned must hold at least
        // one bitmap, or get(0) throws.
        int code = getIntent().getIntExtra(Constants.PARAM_WORKING_BITMAP, -1);
        List<Bitmap> bitmaps = BitmapTransferHelper.get().getSketchBitmaps(code);
        // Copying gives this screen its own mutable ARGB_8888 bitmap, separate from the one kept
        // in the helper.
        finalBitmap = bitmaps.get(0).copy(Bitmap.Config.ARGB_8888, true);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        paintedImage = (ImageView) findViewById(R.id.photo_container);
        captionEditText = (EditText) findViewById(R.id.caption_text);
        postButton = (TextView) toolbar.findViewById(R.id.post_button);
        mToastPresenter = new ToastPresenter(getApplicationContext());

        InputFilter[] filterArray = new InputFilter[1];
        // LengthFilter drops characters typed or pasted beyond the limit, so the caption never
        // exceeds it.
        filterArray[0] = new InputFilter.LengthFilter(MAX_CAPTION_SIZE);
        captionEditText.setFilters(filterArray);
        paintedImage.setImageBitmap(finalBitmap);


        try {
            // If compression fails the toast shows and the path stays null; an IOException is only
            // printed.
            FileUtil.getPathOfResizedImage(this,
                    finalBitmap,
                    new FileUtil.CompressListener() {
                        @Override
                        public void onCompress(String url) {
                            tempCacheFileURL = url;
                        }

                        @Override
                        public void onCompressFailed() {
                            mToastPresenter.showShortToast(getString(R.string.error_create_post_image));
                        }
                    }
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard and moves focus to the root so the caption field loses focus
                // before posting.
                inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                rootLayout.requestFocus();
                final PostSketch postSketch = new PostSketch(PostImageActivity.this, tempCacheFileURL, captionEditText.getText().toString());
                postSketch.setToastPresenter(mToastPresenter);
                postSketch.setCompleteListener(new PostSketch.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // destroy runs on both outcomes; on failure the screen stays open and the
                        // button can be pressed again.
                        postSketch.destroy();
                        PostImageActivity.this.setResult(Activity.RESULT_OK);
                        PostImageActivity.this.finish();
                        // The broadcast still goes out after finish, because finish only schedules
                        // the close.
                        Intent intent = new Intent(MainActivity.ACTION_TIMELINE_RESET);
                        LocalBroadcastManager.getInstance(PostImageActivity.this).sendBroadcast(intent);
                    }

                    @Override
                    public void onFailed() {
                        postSketch.destroy();
                    }
                });
                postSketch.executePost();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Deletion runs after the default back handling, and the status only picks the log text;
        // it is false, for example, when no temp file was made.
        boolean status = FileUtil.deleteTempProfileFile(tempCacheFileURL);
        Log.d(TAG, status ? "temp file deleted" : "error while deleting temp file or temp file is not available.");
    }
}
