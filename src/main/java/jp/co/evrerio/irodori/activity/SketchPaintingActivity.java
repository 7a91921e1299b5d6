/*
 * Runs the fill-painting screen for one sketch. onCreate wires the toolbar, the color palette and
 * the recently-used color drawer, then builds a SketchFillView for either a new Sketch or a saved
 * MySketch, as an intent extra chooses. Palette, eraser, spot-picker, HSV dialog and recent-color
 * callbacks all end in sketchFillView.setCurrentPaintColor, while paintModeView shows the current
 * mode. Autosave goes through a bound AutoSaveService, and its cache is restored when the activity
 * is recreated or when the intent asks for it. Back and share run SketchSaveTask, which saves the
 * record and layer bitmaps off the UI thread and then finishes the activity or opens
 * SelectEffectActivity.
 */
package jp.co.evrerio.irodori.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.colorfill.SketchFillView;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.BitmapTransferHelper;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.helper.ColorMode;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.helper.PaintMode;
import jp.co.evrerio.irodori.helper.SpotColorPick;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.CacheSketch;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.MySketchFileSet;
import jp.co.evrerio.irodori.model.RecentCircleColor;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.service.AutoSaveService;
import jp.co.evrerio.irodori.view.AnimationHelper;
import jp.co.evrerio.irodori.view.ColorPaletteView;
import jp.co.evrerio.irodori.view.HSVColorPickerDialog;
import jp.co.evrerio.irodori.view.PaintModeView;
import jp.co.evrerio.irodori.view.RecentUsedCircleColorView;
import jp.co.evrerio.irodori.view.ViewToolbar;
import jp.co.mirezo.ezsql.Connection;

/**
 * Also takes eyedropper results through the SpotColorPick callbacks spotPickedColor and
 * spotPickerError.
 */
public class SketchPaintingActivity extends MenuToolbarActivity implements SpotColorPick {
    private static final String TAG = SketchPaintingActivity.class.getSimpleName();

    /**
     * Read from the intent in onCreate. When true, initUI loads a MySketch, and saveSketch updates
     * the existing record instead of creating one. saveSketch sets it to true after the first
     * save, so a later save from the same screen takes the update branch.
     */
    private boolean isContinuePainting = false;

    private Category category;
    /**
     * Set by loadSketchDetail for a new painting. The favourite handler replaces it with
     * mySketch's Sketch when continuing.
     */
    private Sketch sketch;
    private long sketchId;

    /**
     * Holds the saved work: loaded when continuing, or created by the first saveSketch. onAutoSave
     * picks the MySketch id whenever this is non-null.
     */
    private MySketch mySketch;
    private long mySketchId;

    /**
     * Loading spinner, created only on a fresh start, not on recreation. completionInitUI
     * dismisses it, so that runnable must only be posted on the path that created it.
     */
    private ProgressDialog pd;
    private Handler handler = new Handler();

    private FrameLayout colorPaintingContainer;
    private SketchFillView sketchFillView;
    private PaintModeView paintModeView;
    private HSVColorPickerDialog colorPicker;

    private GestureDetector gestureDetectorForRecentUsedColor;

    /**
     * Pixel sizes read from dimension resources in onCreate. widthRecentlyViewWhenInvisible is the
     * strip of the drawer left on screen while it is hidden.
     */
    private float widthRecentlyView;
    private float widthRecentlyViewContainsOffset;
    private float widthRecentlyViewWhenInvisible;
    /**
     * Guards the one-time initial X placement of the drawer in onStart, so later onStart calls do
     * not move it back.
     */
    private boolean setupRecentlyViewPosition;
    private RecentUsedCircleColorView mRecentColorView;

    /**
     * Hue, saturation and value, written by the HSV dialog listener and by spotPickedColor through
     * Color.colorToHSV.
     */
    private float[] selectedHSV = new float[3];
    private ColorPaletteView colorPaletteView;

    /**
     * Posted 500 ms after a successful delayed initUI. It ends the loading phase and then lets
     * completeInit decide whether to show the hint screen.
     */
    private Runnable completionInitUI = new Runnable() {
        @Override
        public void run() {
            pd.dismiss();
            completeInit();
        }
    };

    /**
     * Gradient flags in effect when the eraser was switched on. Switching the eraser off restores
     * the palette color with these same flags.
     */
    private boolean oldLinearGrad = false;
    private boolean oldRadialGrad = false;

    /**
     * Defaults only: onCreate replaces both with dimension resources before any touch can arrive.
     */
    private int swipeMinDistance = 120;
    private int swipeMaxOffPath = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Width of the right-edge band where a show swipe has to start. onCreate sets it to 20 dp in
     * pixels, for example 60 px at density 3.
     */
    private float rightScreenPoints = 10;

    /**
     * Always returns false, on every path including the catch, so a fling is seen here but never
     * reported as consumed.
     */
    private GestureDetector.SimpleOnGestureListener gestureListenerForRecentUsedColor = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts vertically by more than swipeMaxOffPath is not treated as
                // a drawer swipe.
                if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Opening needs the swipe to start within rightScreenPoints of the toolbar's
                    // right edge. Example: with a 1080 px toolbar and 60 px, e1.getX() must be at
                    // least 1020.
                    if (e1.getX() >= toolbar.getWidth() - rightScreenPoints && !isShowingHistory()) {
                        showHistory();
                    }
                } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Closing needs the swipe to start within widthRecentlyViewContainsOffset of
                    // the right edge, which is over the open drawer.
                    if (e1.getX() >= toolbar.getWidth() - widthRecentlyViewContainsOffset && isShowingHistory()) {
                        hideHistory();
                    }
                }
            } catch (Exception e) {
                // Any exception during fling handling is only logged, so touch dispatch carries
                // on.
                e.printStackTrace();
            }
            return false;
        }
    };

    boolean lineFill = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Child views get the event first. The result is then ignored, so flings are seen even
        // when a child consumes the touch.
        super.dispatchTouchEvent(ev);
        // The value returned is the gesture detector's result, not the children's.
        return gestureDetectorForRecentUsedColor.onTouchEvent(ev);
    }

    /**
     * Callers launch this class instead of naming the activity directly, so that the ad subclass
     * is chosen where it is packaged.
     */
    public static Class getSketchPaintingActivityClass() {
        try {
            // The Google Play flavour (the only one this build makes) tries the ad subclass first.
            // When that class is not packaged, ClassNotFoundException falls through to this class.
            if (Constants.isThisGooglePlayFlavor()) {
                return Class.forName("jp.co.evrerio.irodori.activity.AdSketchPaintingActivity");

            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        return SketchPaintingActivity.class;
    }

    /**
     * Subclasses may supply another layout. onCreate requires it to contain view_toolbar,
     * image_painting_container and palette, and throws if any is missing.
     */
    protected int layoutForActivity() {
        return R.layout.activity_sketch_painting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutForActivity());
        Log.d(TAG, "onCreate has savedInstanceState? " + (savedInstanceState != null));
        rightScreenPoints = LayoutUtility.convertDpToPixel(20, this);
        Resources res = getResources();
        // widthRecentlyView and the visible strip together set the drawer's starting X in onStart.
        widthRecentlyView = res.getDimensionPixelSize(R.dimen.recently_used_color_view_width);
        widthRecentlyViewContainsOffset = res.getDimensionPixelSize(R.dimen.recently_used_color_view_width_offset);
        widthRecentlyViewWhenInvisible = res.getDimensionPixelSize(R.dimen.recently_used_color_view_visible_width);
        swipeMinDistance = res.getDimensionPixelSize(R.dimen.recently_used_swipe_distance);
        swipeMaxOffPath = res.getDimensionPixelSize(R.dimen.recently_used_swipe_max_path);

        // toolbar is inherited from MenuToolbarActivity and must be set before
        // setSupportActionBar.
        toolbar = (ViewToolbar) findViewById(R.id.view_toolbar);
        if (toolbar == null) {
            throw new RuntimeException("Layout file must contains ViewToolBar layout(R.id.view_toolbar).");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setBackIcon();
        toolbar.setShareButtonVisible();
        toolbar.enableSketchMenuView();
        toolbar.toggleColorModeButton(AppPreference.getColorMixModeSetting(this));
        toolbar.setOnBackClickListener(new ViewToolbar.OnBackClickListener() {
            @Override
            public void onBack() {
                backPressedOperation();
            }
        });
        toolbar.setOnSketchPaintMenuClickListener(new ViewToolbar.OnSketchPaintMenuClickListener() {
            @Override
            public void onShareClick() {
                // Share saves first. SketchSaveTask(true) keeps the activity open and opens the
                // effect screen once saving is done.
                new SketchSaveTask(true).execute();
            }
        });
        toolbar.setOnFavouriteClick(favouriteButtonOnClick);
        toolbar.setOnColorModeButtonClick(colorModeButtonOnClick);

        gestureDetectorForRecentUsedColor = new GestureDetector(this, gestureListenerForRecentUsedColor);
        toastPresenter = new ToastPresenter(getApplicationContext());

        // Separate from pd: this dialog is shown and dismissed by SketchSaveTask only.
        progress = new ProgressDialog(this);

        colorPaintingContainer = (FrameLayout) findViewById(R.id.image_painting_container);
        colorPaletteView = (ColorPaletteView) findViewById(R.id.palette);
        if (colorPaintingContainer == null || colorPaletteView == null) {
            throw new RuntimeException("Layout file must contains layout: FrameLayout(R.id.image_painting_container), ColorPaletteView(R.id.palette)");
        }
        colorPaletteView.setPaletteId(AppPreference.getSelectPaletteId(this));

        // getExtras() is called without a null check, so callers must always start this activity
        // with extras.
        isContinuePainting = getIntent().getExtras().getBoolean(Constants.PARAM_HAS_WORKING_FILE, false);
        colorPaletteView.setOnColorPaletteButtonClickListener(new ColorPaletteView.ColorPaletteButtonClickListener() {
            @Override
            public void onDisplayColorPicker(CircleColor selectedColor) {
                // The HSV dialog opens preloaded with the palette color only when no recent color
                // is selected. In both cases the palette color becomes the paint color, using the
                // palette's current gradient mode.
                if (!mRecentColorView.isRecentlyUsedColorSelected()) {
                    colorPicker.setOnSelectedColor(CircleColorHelper.getHSVColor(selectedColor));
                    colorPicker.show();
                }
                mRecentColorView.resetSelectedColorPosition();
                selectedHSVPaletteColor = CircleColorHelper.getConvertedColor(selectedColor);
                ColorMode mode = colorPaletteView.getCurrentMode();
                boolean isRadial = mode == ColorMode.GRADIENT_RADIAL;
                boolean isLinear = mode == ColorMode.GRADIENT_LINEAR;
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor, isLinear, isRadial);
            }

            @Override
            public void onPaletteButtonClick(CircleColor selectedColor, boolean isLinear, boolean isRadial) {
                // A plain palette tap also leaves spot-pick mode, clears the recent-color
                // selection and reapplies the saved color-mix setting.
                selectedHSVPaletteColor = CircleColorHelper.getConvertedColor(selectedColor);
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor, isLinear, isRadial);
                sketchFillView.setColorModeSetting(AppPreference.getColorMixModeSetting(SketchPaintingActivity.this));
                colorPaletteView.toggleSpotPicker(false);
                sketchFillView.disableSpotPicker();
                paintModeView.setMode(PaintMode.NORMAL);
                mRecentColorView.resetSelectedColorPosition();
                Log.d("Button", "Linear: " + isLinear + " Radial: " + isRadial);
            }

            @Override
            public void onEraserClick(boolean isClicked) {

                // Eraser mode is expressed as paint color 0 with both gradient flags off. The
                // current flags are saved first so they can be restored.
                if (isClicked) {
                    oldLinearGrad = sketchFillView.isLinearGradient();
                    oldRadialGrad = sketchFillView.isRadialGradient();
                    sketchFillView.setCurrentPaintColor(0, false, false);
                    paintModeView.setMode(PaintMode.ERASER);
                } else {
                    // Switching the eraser off restores either the palette color with the saved
                    // flags or the selected recent color, whichever was active.
                    if (!mRecentColorView.isRecentlyUsedColorSelected()) {
                        sketchFillView.setCurrentPaintColor(colorPaletteView.getCurrentRawColor().convertToIntColor(), oldLinearGrad, oldRadialGrad);
                    } else {
                        setColorFromRecentlyUsedColorView(mRecentColorView.getSelectedRecentlyUsedColor());
                    }
                    paintModeView.setMode(PaintMode.NORMAL);
                }
            }

            @Override
            public void onSelectPaletteClick() {
                // The palette list is reachable only in the Play flavour or after the palette hint
                // has been shown. Its result comes back through onActivityResult under
                // SELECT_PALETTE_REQUEST_CODE.
                if (Constants.isThisGooglePlayFlavor() || AppPreference.hasShownHint(SketchPaintingActivity.this, AppPreference.ORDER_HINT_PALETTE)) {
                    Intent intent = new Intent(SketchPaintingActivity.this, ListPaletteActivity.class);
                    intent.putExtra(SelectPaletteActivity.ParamKeySelectedId, colorPaletteView.getPaletteId());
                    startActivityForResult(intent, Constants.SELECT_PALETTE_REQUEST_CODE);
                }
            }

            @Override
            public void onUndoRedo(boolean isUndo) {
                // Undo and redo go straight to sketchFillView. Button state comes back through the
                // UndoRedoListener set in initUI.
                if (isUndo) {
                    sketchFillView.undo();
                } else {
                    sketchFillView.redo();
                }
            }
        });
        colorPaletteView.setSpotColorOnClickListener(spotColorOnClick);

        mRecentColorView = (RecentUsedCircleColorView) findViewById(R.id.recent_used_color);
        mRecentColorView.setOnRecentlyUsedCircleColorClickListener(new RecentUsedCircleColorView.RecentlyUsedCircleColorClickListener() {
            @Override
            public void onClickOnRecentlyUsedColor(RecentCircleColor mRecentCircleColor) {
                // Picking a recent color applies it, then leaves spot and eraser modes so the next
                // touch paints with that color.
                setColorFromRecentlyUsedColorView(mRecentCircleColor);
                if (colorPaletteView.isSpotMode()) {
                    paintModeView.setMode(PaintMode.NORMAL);
                    colorPaletteView.toggleSpotPicker(false);
                }
                if (colorPaletteView.isEraserMode()) {
                    paintModeView.setMode(PaintMode.NORMAL);
                    colorPaletteView.toggleEraserButton(false);
                }
                sketchFillView.disableSpotPicker();

            }
        });

        boolean initUIImmediately = savedInstanceState != null;     // recreated activity, init immediately
        // On recreation, initUI runs at once with no spinner and no hint check, so sketchFillView
        // exists before onRestoreInstanceState calls restoreCacheFile. On a fresh start, initUI
        // runs after 500 ms, and on success the spinner closes 500 ms later. A false result means
        // the activity is already finishing, so nothing more is posted.
        if (initUIImmediately) {
            initUI();
        } else {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getString(R.string.progress_sketch_loading));
            pd.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (initUI()) {
                        handler.postDelayed(completionInitUI, 500);
                    }
                }
            }, 500);

        }

    }

    /**
     * Toggles the eyedropper. spot.isSelected() is read after toggleSpotPicker. Unselected means
     * going back to painting with the palette or recent color and its gradient mode. Selected
     * means SPOT mode, with the recent selection cleared and the previous palette color
     * reselected.
     */
    private View.OnClickListener spotColorOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ImageView spot = (ImageView) v;
            colorPaletteView.toggleSpotPicker(!spot.isSelected());
            if (!spot.isSelected()) {
                ColorMode currentMode = colorPaletteView.getCurrentMode();
                boolean isLinearGrad = false;
                boolean isRadialGrad = false;
                switch(currentMode){
                    case GRADIENT_RADIAL:
                        isRadialGrad = true;
                        break;
                    case GRADIENT_LINEAR:
                        isLinearGrad = true;
                        break;
                    default:
                        break;
                }
                if(!mRecentColorView.isRecentlyUsedColorSelected()) {
                    sketchFillView.setCurrentPaintColor(colorPaletteView.getCurrentRawColor().convertToIntColor(), isLinearGrad, isRadialGrad);
                }else{
                    setColorFromRecentlyUsedColorView(mRecentColorView.getSelectedRecentlyUsedColor());
                }
                paintModeView.setMode(PaintMode.NORMAL);
            } else {
                paintModeView.setMode(PaintMode.SPOT);
                mRecentColorView.resetSelectedColorPosition();
                colorPaletteView.reSelectedPrevColor();
            }
            // sketchFillView gets this activity as the SpotColorPick target and a flag saying
            // whether picking is active.
            sketchFillView.setEyeDropListener(SketchPaintingActivity.this, spot.isSelected());
        }
    };

    /**
     * Returns false after a toast and finish() when the sketch file is missing from the app
     * folder, and true otherwise. In order, it loads the record, builds the fill view, sets the
     * first palette color, attaches listeners, adds the views, creates the HSV dialog and, if the
     * intent asks, restores the autosave cache.
     */
    private boolean initUI() {
        File f;
        if (isContinuePainting) {
            loadWorkingSketchDetail();
            if	(mySketch == null) {
                toastPresenter.showShortToast(getString(R.string.sketch_loading_error_message));
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SketchPaintingActivity.this.finish();
                    }
                });
            }
            toolbar.setFirstTitle(mySketch.getSketch().getLocalizedTitle());
            toolbar.setFavSetting(mySketch.getSketch().getIsFavourite());
            // The fill view is built only when the sketch file exists at the path FileIO gives for
            // the stored file name.
            f = new File(FileIO.getInstance(this).getSketchPathInAppFolder(mySketch.getSketch().getSketchFileName()));

            if (f.exists()) {
                sketchFillView = new SketchFillView(this, mySketch);

            } else {
                Toast.makeText(this, getString(R.string.sketch_save_error_message), Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        } else {
            loadSketchDetail();
            if	(sketch == null) {
                toastPresenter.showShortToast(getString(R.string.sketch_loading_error_message));
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SketchPaintingActivity.this.finish();
                    }
                });
            }
            toolbar.setFirstTitle(sketch.getLocalizedTitle());
            toolbar.setFavSetting(sketch.getIsFavourite());
            f = new File(FileIO.getInstance(this).getSketchPathInAppFolder(sketch.getSketchFileName()));
            if (f.exists()) {
                sketchFillView = new SketchFillView(this, sketch);
            } else {
                Toast.makeText(this, getString(R.string.sketch_save_error_message), Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        }

        // The palette's first color, without gradient, is the starting paint color. A palette with
        // no colors throws.
        CircleColor color = colorPaletteView.getRawColorAt(0);
        if (color == null) {
            throw new RuntimeException("DB Error: ColorPalette is not exists.");
        }
        sketchFillView.setCurrentPaintColor(color.convertToIntColor(), false, false);
        sketchFillView.setColorModeSetting(AppPreference.getColorMixModeSetting(this));
        // Autosave only runs once the service connection has set boundService. Before that, each
        // autosave is dropped. The sketchMode flag tells the service whether id is a MySketch id
        // or a Sketch id.
        sketchFillView.setAutoSaveListener(new SketchFillView.AutoSaveListener() {
            @Override
            public void onAutoSave(int[] pixels, Bitmap midBitmap) {
                if (boundService) {
                    boolean sketchMode = SketchPaintingActivity.this.mySketch != null;
                    long id = (sketchMode) ? mySketch.getId() : sketch.getId();
                    autoSaveService.save(id, sketchMode, pixels, midBitmap);
                }
            }
        });
        // Enables or disables the palette's undo/redo controls through toggleUndoRedo: false after
        // undo, true after redo or reset.
        sketchFillView.setUndoRedoListener(new SketchFillView.UndoRedoListener() {
            @Override
            public void onUndo() {
                colorPaletteView.toggleUndoRedo(false);
            }

            @Override
            public void onRedo() {
                colorPaletteView.toggleUndoRedo(true);
            }

            @Override
            public void onReset() {
                colorPaletteView.toggleUndoRedo(true);
            }
        });
        sketchFillView.setOnColorPaintedListener(new SketchFillView.OnColorPaintedListener() {
            @Override
            public void onPainted(int color, boolean isLinear, boolean isRadialGradient) {
                // Each paint action outside eraser mode goes into the recent-color history,
                // together with its gradient mode.
                if (!colorPaletteView.isEraserMode()) {
                    RecentCircleColor recentCircleColor = new RecentCircleColor();
                    // Alpha is dropped so the code is always six hex digits. Example: 0xFF12AB34
                    // becomes 0x12AB34, stored as "#12AB34". setColorFromRecentlyUsedColorView
                    // parses it back to an opaque color.
                    color &= 0xFFFFFF;
                    String mColor = String.format("#%06X", color);
                    recentCircleColor.setColorCode(mColor);
                    if (isLinear) {
                        recentCircleColor.setMode(ColorMode.GRADIENT_LINEAR);
                    } else if (isRadialGradient) {
                        recentCircleColor.setMode(ColorMode.GRADIENT_RADIAL);
                    } else {
                        recentCircleColor.setMode(ColorMode.COLOR);
                    }
                    AppPreference.addRecentUsedCircleColor(SketchPaintingActivity.this, recentCircleColor);
                    mRecentColorView.invalidateRecentlyUsedColorView();
                }
            }
        });
        // Index 0 keeps the fill view under the container's other children. paintModeView is added
        // after it and so draws on top.
        colorPaintingContainer.addView(sketchFillView, 0);

        paintModeView = new PaintModeView(this);
        paintModeView.setMode(PaintMode.NORMAL);
        colorPaintingContainer.addView(paintModeView);


        // The listener only records the hue, saturation and value as they change. Nothing is
        // applied until onSetColor.
        colorPicker = new HSVColorPickerDialog(this, new HSVColorPickerDialog.OnHSVColorSelectedListener() {
            @Override
            public void selected(float[] hsv) {
                selectedHSV = hsv;
            }
        });
        colorPicker.setOnDialogButtonClickListener(new HSVColorPickerDialog.OnDialogButtonClickListener() {
            @Override
            public void onSetColor() {
                colorPicker.dismiss();
                Log.d(TAG, "selected (h:" + selectedHSV[0] + " s:" + selectedHSV[1] + " v:" + selectedHSV[2] + ")");
                colorPaletteView.updateHSVColorOnPaletteButton(selectedHSV);
                // The confirmed color is set through the single-argument overload, which passes no
                // gradient flags.
                selectedHSVPaletteColor = Color.HSVToColor(selectedHSV);
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor);
            }

            @Override
            public void onCancel() {
                colorPicker.dismiss();
            }
        });

        // The cache is restored when the intent asks for it, and it is cleared afterwards whether
        // or not the restore succeeded. On failure the user only gets a long toast.
        boolean restoreCacheAfterUIInit = getIntent().getExtras().getBoolean(Constants.PARAM_RESTORE_SKETCH, false);
        if (restoreCacheAfterUIInit) {
            if(!restoreCacheFile(null)){
                toastPresenter.showLongToast(getString(R.string.cache_sketch_restore_failed));
            }
            AutoSaveService.clearCacheSketch(this);

        }
        return true;
    }

    /**
     * Runs only in the non-Play flavour before the palette hint has been shown, opening
     * HintActivity after a 500 ms delay.
     */
    private void completeInit() {
        if (!Constants.isThisGooglePlayFlavor() && !AppPreference.hasShownHint(this, AppPreference.ORDER_HINT_PALETTE)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SketchPaintingActivity.this, HintActivity.class);
                    startActivity(intent);
                }
            }, 500);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetectorForRecentUsedColor.onTouchEvent(event);
    }

    /**
     * Binding uses the application context, and onDestroy unbinds through that same context.
     * boundService becomes true only in onServiceConnected, not here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!boundService) {
            getApplicationContext().bindService(new Intent(getApplicationContext(), AutoSaveService.class), connection, Context.BIND_AUTO_CREATE);
        }

        // Done once. Example: a 300 px drawer with a 40 px visible strip gets X = 260.
        if (!setupRecentlyViewPosition) {
            setupRecentlyViewPosition = true;
            mRecentColorView.setX(widthRecentlyView - widthRecentlyViewWhenInvisible);
        }

    }

    /**
     * Copies the raw autosave JSON into the bundle when it is non-empty. onRestoreInstanceState
     * hands it back to restoreCacheFile.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        String cache = AutoSaveService.readCacheSketchRaw(this);
        if (!cache.equals("")) {
            outState.putString(Constants.PARAM_BUNDLE_RESTORE_BITMAP, cache);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        // The lifecycle calls this after onCreate and onStart, so the fill view built by the
        // immediate initUI already exists.
        restoreCacheFile(savedInstanceState);
    }


    /**
     * Stores the service and marks the binding as ready. A disconnect clears only the service
     * reference.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            autoSaveService = ((AutoSaveService.AutoSaveBinder) service).getService();
            boundService = true;
            Log.d(TAG, "service connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            autoSaveService = null;
            Log.d(TAG, "service disconnected.");
        }
    };
    private AutoSaveService autoSaveService;
    private boolean boundService;
    private ToastPresenter toastPresenter;
    private ProgressDialog progress;




    /**
     * Releases the fill view's resources, then unbinds at most once, guarded by boundService.
     */
    @Override
    protected void onDestroy() {
        if (sketchFillView != null) {
            sketchFillView.destroy();
        }
        if (boundService) {
            Log.d(TAG, "onDestroy unbindService");
            boundService = false;
            getApplicationContext().unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * Fetches the MySketch by the id from the intent, joined with its Sketch, then its Category by
     * the sketch's category id. The fill view is built here only if the sketch file exists;
     * otherwise the activity finishes.
     */
    private void loadWorkingSketchDetail() {
        File f;
        mySketchId = getIntent().getExtras().getLong(Constants.PARAM_MY_SKETCH_ID);
        mySketch = new MySketch(Connection.getInstance());
        mySketch.setId(mySketchId);
        Sketch sketch = new Sketch(Connection.getInstance());
        mySketch.with(sketch).fetch();
        category = new Category(Connection.getInstance());
        category.setId(mySketch.getSketch().getCategoryId());
        category.fetch();
        f = new File(FileIO.getInstance(this).getSketchPathInAppFolder(mySketch.getSketch().getSketchFileName()));
        if (f.exists()) {
            sketchFillView = new SketchFillView(this, mySketch);
        } else {
            Toast.makeText(this, getString(R.string.sketch_save_error_message), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Fetches the Sketch by the id from the intent, joined with its Category. sketch stays
     * non-null here; initUI checks it anyway.
     */
    private void loadSketchDetail() {
        sketchId = getIntent().getExtras().getLong(Constants.PARAM_SKETCH_ID);
        sketch = new Sketch(Connection.getInstance());
        sketch.setId(sketchId);
        category = new Category(Connection.getInstance());
        sketch.with(category).fetch();

    }

    /**
     * Back closes the drawer first, then the toolbar menu. Only after that does it save or finish,
     * and in the non-Play flavour only once the palette hint has been shown; otherwise back does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        if (isShowingHistory()) {
            hideHistory();
        } else if (toolbar.isMenuOpen()) {
            toolbar.toggleMenu();
        } else {
            if (Constants.isThisGooglePlayFlavor() || AppPreference.hasShownHint(this, AppPreference.ORDER_HINT_PALETTE)) {
                backPressedOperation();
            }
        }
    }

    /**
     * Saves only when something was painted, including work restored from cache. Otherwise it
     * finishes at once.
     */
    private void backPressedOperation() {
        if (sketchFillView.getIsPainted()) {
            new SketchSaveTask(false).execute();
        } else {
            finish();
        }
    }

    //-------------------- spot color picker --------------------

    @Override
    public void spotPickedColor(int color) {
        // The picked color is shown on the palette button, spot mode is closed, and the color
        // becomes the paint color with the palette's current gradient mode.
        Color.colorToHSV(color, selectedHSV);
        selectedHSVPaletteColor = color;
        colorPaletteView.updateHSVColorOnPaletteButton(selectedHSV);
        colorPaletteView.toggleSpotPicker(false);
        sketchFillView.disableSpotPicker();
        ColorMode mode = colorPaletteView.getCurrentMode();
        boolean isRadial = mode == ColorMode.GRADIENT_RADIAL;
        boolean isLinear = mode == ColorMode.GRADIENT_LINEAR;
        sketchFillView.setCurrentPaintColor(color, isLinear, isRadial);
        paintModeView.setMode(PaintMode.NORMAL);
    }

    @Override
    public void spotPickerError(String msg) {
        // Eyedropper errors arrive as a message and are shown as a short toast.
        toastPresenter.showShortToast(msg);
    }

    //-------------------- onActivityResult --------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A chosen palette is persisted and shown. The spot picker is enabled only for
        // customizable palettes, the eraser is turned off, and painting restarts with the new
        // palette's first color.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SELECT_PALETTE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            long paletteId = data.getExtras().getLong(Constants.PARAM_PALETTE_ID);
            AppPreference.setSelectPaletteId(this, paletteId);
            colorPaletteView.setPaletteId(paletteId);
            colorPaletteView.enableSpotPicker(CircleColorHelper.isPaletteCustomizable(paletteId));
            colorPaletteView.toggleEraserButton(false);
            sketchFillView.setCurrentPaintColor(colorPaletteView.getRawColorAt(0).convertToIntColor(), false, false);
            sketchFillView.disableSpotPicker();
            mRecentColorView.resetSelectedColorPosition();
            paintModeView.setMode(PaintMode.NORMAL);
        }
    }

    //-------------------- Inner class(s) --------------------
    private class SketchSaveTask extends AsyncTask<String, String, Object> {

        /**
         * Shows the saving dialog, runs saveSketch on a worker thread, and on share hands the
         * bitmaps to SelectEffectActivity. isShare also stops saveSketch from finishing the
         * activity.
         */
        private boolean isShare = false;

        /**
         * Runs on the thread that creates the task, so the dialog is visible before execute()
         * starts the work.
         */
        public SketchSaveTask(boolean _isShare) {
            isShare = _isShare;
            progress.setMessage(getString(R.string.progress_sketch_saving));
            progress.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progress.setMessage(values[0]);
        }

        @Override
        protected Object doInBackground(String... params) {
            // All saving runs here, off the UI thread. The task itself always returns null.
            saveSketch(isShare);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progress.dismiss();

            // The work and overlay bitmaps go through BitmapTransferHelper, and only the returned
            // code is put in the intent. mySketch has been set by saveSketch at this point.
            if (isShare) {
                ArrayList<Bitmap> list = new ArrayList<Bitmap>();
                list.add(sketchFillView.getWorkBitmap());
                list.add(sketchFillView.getOverlayBitmap());

                Intent effectIntent = new Intent(SketchPaintingActivity.this, SelectEffectActivity.class);
                int code = BitmapTransferHelper.get().setBitmap(list);
                effectIntent.putExtra(Constants.PARAM_WORKING_BITMAP, code);
                effectIntent.putExtra(Constants.PARAM_MY_SKETCH_ID, mySketch.getId());
                startActivityForResult(effectIntent, Constants.SHARE_REQUEST_CODE);
            }
        }
    }

    /**
     * The first save creates a MySketch from the Sketch's id and name with the update flag false.
     * Later saves update the existing one with true. The color-layer and work bitmaps are then
     * written, and the record is fetched again with its Sketch joined.
     */
    private void saveSketch(boolean isShare) {

        boolean result;
        if (! isContinuePainting) {
            // Save first time
            mySketch = new MySketch(Connection.getInstance());
            result = mySketch.saveSketchFile(this, sketch.getId(), sketch.getSketchName(), new Date(), false);
            isContinuePainting = true;

        } else {
            result = mySketch.saveSketchFile(this, mySketch.getSketchId(), mySketch.getMySketchFileName(), new Date(), true);
        }

        if(result) {
            result = mySketch.saveMySketchFiles(this, sketchFillView.getOnlyColorLayerBitmap(), sketchFillView.getWorkBitmap());
            Sketch sketch = new Sketch(Connection.getInstance());
            mySketch.with(sketch).fetch();
        }

        // On any failure a short toast is shown and the autosave cache is kept, so the work can
        // still be restored.
        if (!result) {
            toastPresenter.showShortToast("保存に失敗しました。");
            return;
        }

        // Only a successful save clears the cache. Finishing is skipped while sharing so the
        // effect screen can open over this one.
        AutoSaveService.clearCacheSketch(this);
        if (!isShare) {
            finish();
        }
    }

    /**
     * Reads the cache from the bundle when one is given, otherwise from AutoSaveService. A null or
     * empty cache counts as success. Otherwise the JSON becomes a CacheSketch, whose file name
     * locates the MySketchFileSet that is restored into the fill view.
     */
    private boolean restoreCacheFile(Bundle savedInstanceState) {
        String cache;
        boolean success = true;

        if (savedInstanceState != null) {
            cache = savedInstanceState.getString(Constants.PARAM_BUNDLE_RESTORE_BITMAP);
        } else {
            cache = AutoSaveService.readCacheSketchRaw(this);
        }

        if (cache != null && !cache.equals("")) {
            Gson gson = new Gson();
            CacheSketch cs = gson.fromJson(cache, CacheSketch.class);
            MySketchFileSet sketchFileSet = new MySketchFileSet(cs.getFileName());
            // Marks the view painted before restoring, so that back will save the restored work.
            sketchFillView.setPainted(true);
            success = sketchFillView.restoreWorkBitmap(this, sketchFileSet);
        }
        return success;
    }

    /**
     * Show and hide pass the same two offsets, 0 and the drawer width minus its visible strip, in
     * opposite order, with 100 and 150 as the first numeric argument. Their listeners do nothing.
     */
    private void showHistory() {
        AnimationHelper.translateX(mRecentColorView, 100, 0, (mRecentColorView.getWidth() - (int)widthRecentlyViewWhenInvisible), 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void hideHistory() {
        AnimationHelper.translateX(mRecentColorView, 150, 0, 0, (mRecentColorView.getWidth() - (int)widthRecentlyViewWhenInvisible), new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The drawer counts as shown when its right edge is within the toolbar width. Example: toolbar
     * 1080, drawer 300: X = 780 gives 1080 (shown), and X = 1040 gives 1340 (hidden).
     */
    private boolean isShowingHistory() {
        return (mRecentColorView.getX() + mRecentColorView.getWidth()) <= toolbar.getWidth();
    }

    //-------------------- paint layer --------------------

    private int selectedHSVPaletteColor;

    /**
     * Parses the stored "#RRGGBB" code, clears the palette selection, and maps the saved mode to
     * gradient flags: COLOR gives none, and each gradient mode sets its own flag.
     */
    private void setColorFromRecentlyUsedColorView(RecentCircleColor mColor) {
        ColorMode mode = mColor.getMode();
        selectedHSVPaletteColor = Color.parseColor(mColor.getColorCode());

        colorPaletteView.resetColorPosition();
        Log.d(TAG, "RecentlyUsedColorHistory button clicked and color is " + selectedHSVPaletteColor);
        switch (mode) {
            case COLOR:
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor, false, false);
                break;
            case GRADIENT_LINEAR:
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor, true, false);
                break;
            case GRADIENT_RADIAL:
                sketchFillView.setCurrentPaintColor(selectedHSVPaletteColor, false, true);
                break;
            default:
                break;
        }
    }


    /**
     * When continuing, this acts on the MySketch's Sketch. It flips the favourite flag, stamps the
     * update date, writes the record, then updates the toast and the toolbar icon to match.
     */
    private View.OnClickListener favouriteButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isContinuePainting) {
                sketch = mySketch.getSketch();
            }

            sketch.setIsFavourite(!sketch.getIsFavourite());
            sketch.setFavouriteUpdateDate(new Date());
            sketch.update();
            toastPresenter.showShortToast(sketch.getIsFavourite() ? getString(R.string.registered_to_favourite_message) : getString(R.string.removed_from_favourite_message));
            toolbar.setFavSetting(sketch.getIsFavourite());

        }
    };

    /**
     * Flips the button's selected state and stores it. The value applied to the fill view and
     * shown in the toast is read back from the preference.
     */
    private View.OnClickListener colorModeButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout colorModeButton = (LinearLayout) v;
            colorModeButton.setSelected(!colorModeButton.isSelected());
            AppPreference.setColorMixModeSetting(SketchPaintingActivity.this, colorModeButton.isSelected());
            toolbar.toggleColorModeButton(colorModeButton.isSelected());
            sketchFillView.setColorModeSetting(AppPreference.getColorMixModeSetting(SketchPaintingActivity.this));
            toastPresenter.showShortToast(AppPreference.getColorMixModeSetting(SketchPaintingActivity.this) ?
                    getString(R.string.color_mix_mode_on) : getString(R.string.color_mix_mode_off));
        }
    };

}
