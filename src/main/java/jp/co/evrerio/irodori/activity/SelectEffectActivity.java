/*
 * Lets the user choose an effect for a painted sketch, preview it live, and then hand the rendered
 * image on for posting or sharing. onCreate takes the working and overlay bitmaps from
 * BitmapTransferHelper by an integer code and shows a loading dialog; initViews runs 500 ms later.
 * initViews wires the effect strip, the vignette and line toggles and the HSV color picker to one
 * EffectApplyView. The confirm button runs ImageGenerateTask, which renders that view to a bitmap
 * and then, depending on login state and user type, opens PostImageActivity, posts through
 * PostSketch, or opens a share chooser. onActivityResult then ends the activity.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.SketchEffectAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.BitmapTransferHelper;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileShareHelper;
import jp.co.evrerio.irodori.helper.FileUtil;
import jp.co.evrerio.irodori.helper.PostSketch;
import jp.co.evrerio.irodori.helper.RecyclerItemClickListener;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.model.SketchEffect;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.view.EffectApplyView;
import jp.co.evrerio.irodori.view.HSVColorPickerDialog;
import jp.co.evrerio.irodori.view.ViewToolbar;
import jp.co.mirezo.ezsql.Connection;

public class SelectEffectActivity extends MenuToolbarActivity {

    private static final String TAG = SelectEffectActivity.class.getSimpleName();

    private Button confirmButton;

    private RecyclerView effectRecyclerView;
    private SketchEffectAdapter effectAdapter;

    /**
     * Index of the highlighted effect row. It starts at 0, which matches the effectsList.get(0)
     * used to build effectView, and is read to clear the old highlight before it is overwritten.
     */
    private int currentEffectPosition;

    private long mySketchId;
    private MySketch mySketch;

    private FrameLayout paintedSketchContainer;
    private EffectApplyView effectView;
    /**
     * Mutable ARGB_8888 copies of the two transferred bitmaps, made in onCreate and passed to
     * EffectApplyView, so edits never touch the bitmaps held by BitmapTransferHelper.
     */
    private Bitmap workingBitmap;
    private Bitmap overlayBitmap;
    private ProgressDialog progressDialog;
    /**
     * Loading spinner shown in onCreate; dismissed by dismissPD once the views are built, or by
     * onDestroy.
     */
    private ProgressDialog loadPd;

    /**
     * Shown while ImageGenerateTask runs; its message changes through publishProgress and it is
     * dismissed in onPostExecute.
     */
    private ProgressDialog shareProgress;
    private Handler handler = new Handler();
    /**
     * Posted only after initViews has finished, so the spinner stays up while the effect view is
     * being built.
     */
    private Runnable dismissPD = new Runnable() {
        @Override
        public void run() {
            loadPd.dismiss();
        }
    };

    private ImageView vignetteButton;
    private ImageView showHideLineButton;
    private boolean isUserLoggedIn;

    /**
     * Path of the resized image from FileUtil, set in onCompress and handed to PostSketch.
     */
    private String tempCacheFileURL;

    private ToastPresenter toastPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_selection);

        toolbar = (ViewToolbar) findViewById(R.id.view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setBackIcon();
        toolbar.setOnBackClickListener(new ViewToolbar.OnBackClickListener() {
            @Override
            public void onBack() {
                SelectEffectActivity.this.finish();
            }
        });
        toastPresenter = new ToastPresenter(getApplicationContext());
        shareProgress = new ProgressDialog(this);

        // -1 is returned when the extra is absent. The returned list must hold at least two
        // bitmaps: index 0 is the working image and index 1 the overlay.
        int code = getIntent().getIntExtra(Constants.PARAM_WORKING_BITMAP, -1);
        List<Bitmap> bitmaps = BitmapTransferHelper.get().getSketchBitmaps(code);
        workingBitmap = bitmaps.get(0).copy(Bitmap.Config.ARGB_8888, true);
        overlayBitmap = bitmaps.get(1).copy(Bitmap.Config.ARGB_8888, true);

        loadPd = new ProgressDialog(this);
        loadPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadPd.setMessage(getString(R.string.progress_sketch_loading));
        loadPd.show();

        // Read once here; the same flag picks the button label, the branch in ImageGenerateTask
        // and the branch in onActivityResult.
        isUserLoggedIn = AppPreference.getUserStatus(this) == UserStatus.LOGGED_IN;

        confirmButton = (Button) findViewById(R.id.select_effect_confirm);
        // Only logged-in general users get the "next" label, because only they go on to
        // PostImageActivity; all other users get select_effect_button.
        if (isUserLoggedIn) {
            if (Constants.isGeneralUser()) {
                confirmButton.setText(getString(R.string.select_effect_next_button));
            } else {
                confirmButton.setText(getString(R.string.select_effect_button));
            }
        } else {
            confirmButton.setText(getString(R.string.select_effect_button));
        }

        // Set up the views after a short delay, then dismiss the loading dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
                // The dialog closes about 1 s after onCreate: 500 ms before the views are built and
                // 500 ms after. onDestroy removes both runnables if they have not run yet.
                handler.postDelayed(dismissPD, 500);
            }
        }, 500);
    }


    private void initViews() {
        effectRecyclerView = (RecyclerView) findViewById(R.id.effect_recycler_view);
        paintedSketchContainer = (FrameLayout) findViewById(R.id.painted_image_container);

        vignetteButton = (ImageView) findViewById(R.id.vignette_button);
        vignetteButton.setSelected(false);
        vignetteButton.setOnClickListener(vignetteClick);

        showHideLineButton = (ImageView) findViewById(R.id.line_button);
        showHideLineButton.setSelected(false);
        showHideLineButton.setOnClickListener(removeLineClick);

        // Set color picker icon toggleable
        colorPickerIcon = (ImageView) findViewById(R.id.color_picker);
        // The toggle was just set to unselected, so this yields alpha 1.0 and an enabled icon, the
        // same state removeLineClick restores.
        colorPickerIcon.setAlpha(showHideLineButton.isSelected() ? 0.5f : 1.0f);
        colorPickerIcon.setEnabled(!showHideLineButton.isSelected());

        // Load sketch
        loadSketchDetail();
        // The strip follows SketchEffect.values() order, so a tapped adapter position is also the
        // index into this list.
        final ArrayList<SketchEffect> effectsList = new ArrayList<SketchEffect>(Arrays.asList(SketchEffect.values()));

        // Create new effect view
        effectView = new EffectApplyView(this, workingBitmap, overlayBitmap, effectsList.get(0),
                false);

        // Horizontal, non-reversed strip of effect thumbnails.
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        effectRecyclerView.setLayoutManager(mLayoutManager);

        effectAdapter = new SketchEffectAdapter(this, effectsList);
        effectRecyclerView.setAdapter(effectAdapter);

        effectRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, effectRecyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Update effect by passing the SketchEffect
                        effectView.setEffect(effectsList.get(position));

                        // Both the old and the new rows are rebound so the old highlight clears
                        // and the new one draws. currentEffectPosition is updated only afterwards,
                        // so the first notify still sees the old row. Example: row 0 selected, tap
                        // row 3, rows 0 and 3 are rebound and the field becomes 3.
                        effectAdapter.setSelectedItemPosition(position);
                        effectAdapter.notifyItemChanged(currentEffectPosition);
                        effectAdapter.notifyItemChanged(position);

                        currentEffectPosition = position;
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on every click because an AsyncTask instance can be
                // executed only once.
                new ImageGenerateTask().execute();
            }
        });

        // The picker's selection is only stored in selectedHSV; it reaches the sketch only when
        // the user presses the set button.
        colorPicker = new HSVColorPickerDialog(this, new HSVColorPickerDialog.OnHSVColorSelectedListener() {
            @Override
            public void selected(float[] color) {
                selectedHSV = color;
            }
        });

        colorPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorPicker.show();
            }
        });

        colorPicker.setOnDialogButtonClickListener(new HSVColorPickerDialog.OnDialogButtonClickListener() {
            @Override
            public void onSetColor() {
                colorPicker.dismiss();

                Log.d(TAG, "selected " +
                        "(h:" + selectedHSV[0] + " s:" + selectedHSV[1] + " v:" + selectedHSV[2] + ")");

                // Color.HSVToColor turns the h, s, v array into an opaque ARGB int, which becomes
                // the line color of the effect view.
                effectView.changeLineColor(Color.HSVToColor(selectedHSV));
            }

            @Override
            public void onCancel() {
                colorPicker.dismiss();
            }
        });

        // The effect view is attached last, after all its controls are wired.
        paintedSketchContainer.addView(effectView);
    }

    private HSVColorPickerDialog colorPicker;
    /**
     * Holds hue, saturation and value in that order; it starts as zeros until the dialog reports a
     * selection.
     */
    private float[] selectedHSV = new float[3];

    /**
     * Retrieve the sketch associated with MySketch given MySketch Id
     */
    private void loadSketchDetail() {
        // getExtras() must be non-null here; getLong returns 0 when the key is missing.
        this.mySketchId = getIntent().getExtras().getLong(Constants.PARAM_MY_SKETCH_ID);

        // The fetch runs synchronously on the main thread, inside the delayed initViews call, and
        // fills mySketch together with its related Sketch.
        mySketch = new MySketch(Connection.getInstance());
        mySketch.setId(mySketchId);
        Sketch sketch = new Sketch(Connection.getInstance());
        mySketch.with(sketch).fetch();
    }

    private ImageView colorPickerIcon;

    /**
     * Toggles line visibility: the selected state means lines are hidden. The color picker is
     * dimmed to 0.5 alpha and disabled while lines are hidden, since recoloring hidden lines would
     * have no visible result.
     */
    private View.OnClickListener removeLineClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView button = (ImageView) view;
            button.setSelected(!button.isSelected());
            effectView.hideLine(button.isSelected());

            // Dim and disable the color picker while lines are hidden
            colorPickerIcon.setAlpha(button.isSelected() ? 0.5f : 1.0f);
            colorPickerIcon.setEnabled(!button.isSelected());
        }
    };

    /**
     * Toggles the vignette on the effect view, with the button's selected state as the on/off
     * flag.
     */
    private View.OnClickListener vignetteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView button = (ImageView) view;
            button.setSelected(!button.isSelected());

            effectView.applyVignette(button.isSelected());
        }
    };


    /**
     * Renders the effect view and routes the result. The constructor and onPreExecute run on the
     * UI thread, doInBackground prepares the bitmap or intent, and onPostExecute starts the next
     * screen. intent is created up front only for logged-in users; for guests doInBackground fills
     * it with a share intent.
     */
    private class ImageGenerateTask extends AsyncTask<String, String, Object> {

        private Intent intent;
        private int code;

        public ImageGenerateTask() {
            if (isUserLoggedIn) {
                intent = new Intent(SelectEffectActivity.this, PostImageActivity.class);
            }
            // The constructor runs on the clicking thread, so the dialog is already visible before
            // execute(); onPreExecute shows it again.
            shareProgress.setMessage(getString(R.string.progress_sketch_saving));
            shareProgress.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            shareProgress.setMessage(values[0]);
        }

        @Override
        protected Object doInBackground(String... params) {
            // First convert the image view to image
            FileShareHelper.getInstance(SelectEffectActivity.this).convertToBitmapFromView(effectView);

            // onProgressUpdate applies this message to shareProgress on the UI thread.
            publishProgress(getString(R.string.progress_sketch_preparing));

            if (isUserLoggedIn) {
                Bitmap bitmap = FileShareHelper.getInstance(SelectEffectActivity.this).getImage();
                ArrayList<Bitmap> list = new ArrayList<Bitmap>();
                list.add(bitmap);
                // The returned code is the same hand-over key this activity read from
                // PARAM_WORKING_BITMAP in onCreate.
                code = BitmapTransferHelper.get().setBitmap(list);

                // General users carry the code to PostImageActivity, which onPostExecute starts.
                // Other logged-in users post from here, and onPostExecute only dismisses the
                // dialog for them.
                if (Constants.isGeneralUser()) {
                    intent.putExtra(Constants.PARAM_WORKING_BITMAP, code);
                } else {
                    try {
                        // On success, PostSketch sets RESULT_OK, finishes this activity and
                        // broadcasts a timeline reset. On failure the PostSketch is destroyed and
                        // the screen stays open. A failed compression shows a toast; an
                        // IOException is only printed.
                        FileUtil.getPathOfResizedImage(SelectEffectActivity.this, bitmap, new FileUtil.CompressListener() {
                            @Override
                            public void onCompress(final String path) {
                                tempCacheFileURL = path;

                                final PostSketch postSketch = new PostSketch(SelectEffectActivity.this, tempCacheFileURL, null);
                                postSketch.setToastPresenter(toastPresenter);
                                postSketch.setCompleteListener(new PostSketch.OnCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        postSketch.destroy();
                                        SelectEffectActivity.this.setResult(RESULT_OK);
                                        SelectEffectActivity.this.finish();

                                        Intent intent = new Intent(MainActivity.ACTION_TIMELINE_RESET);
                                        LocalBroadcastManager.getInstance(SelectEffectActivity.this).sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onFailed() {
                                        postSketch.destroy();
                                    }

                                });
                                postSketch.executePost();
                            }

                            @Override
                            public void onCompressFailed() {
                                toastPresenter.showShortToast(getString(R.string.error_create_post_image));
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                // Get the intent to bring up intent chooser
                intent = FileShareHelper.getInstance(SelectEffectActivity.this).getShareIntentWithFile(SelectEffectActivity.this);
            }

            // The result value is ignored by onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shareProgress.show();
        }


        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Each branch dismisses shareProgress. RESULT_OK is set only if starting the next
            // activity did not throw ActivityNotFoundException.
            if (isUserLoggedIn) {
                if (Constants.isGeneralUser()) {
                    // If is logged in, go to post of the image
                    try {
                        startActivityForResult(intent, Constants.SHARE_REQUEST_CODE);
                        SelectEffectActivity.this.setResult(RESULT_OK);
                    } catch (ActivityNotFoundException ex) {
                        toastPresenter.showShortToast(getString(R.string.error_sharing_twitter));
                    }
                }
                shareProgress.dismiss();
            } else {
                try {
                    // Guests pick a target app from a chooser wrapped around the share intent
                    // built in doInBackground.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.social_media_select_title)), Constants.SHARE_REQUEST_CODE);
                    SelectEffectActivity.this.setResult(RESULT_OK);
                } catch (ActivityNotFoundException ex) {
                    toastPresenter.showShortToast(getString(R.string.error_sharing_twitter));
                }
                shareProgress.dismiss();
            }
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches finish. The cached share file is deleted unless a logged-in user came back
        // with RESULT_OK, so a guest's file is always deleted here.
        if (requestCode == Constants.SHARE_REQUEST_CODE) {
            if (isUserLoggedIn && resultCode == RESULT_OK) {
                finish();
            } else {
                FileShareHelper.getInstance(this).deleteCacheFile();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy. effectView is still null if the activity ends before
        // the delayed setup has run.
        handler.removeCallbacksAndMessages(null);
        // Covers the case where the activity ends while the spinner is still showing.
        loadPd.dismiss();
        if (effectView != null) {
            effectView.destroy();
        }
        super.onDestroy();
    }
}
