/*
 * Shows a colouring page that the user fills by tapping, and pans and pinch-zooms it by moving and
 * scaling the view itself. The outline image file sets the view's size and yields three buffers:
 * the outline pixels, a colour-layer array (mPixels) and a mutable work bitmap. A tap hands these
 * to a background FloodFillTask. When the task completes on the UI thread, it keeps the undo
 * snapshot the filler returns and, in gradient modes, paints a linear or radial gradient into the
 * work bitmap. onTouch feeds each event to pinch and drag detectors, and to the tap detector only
 * while the finger has stayed within RANGE_TAP. undo and redo replay a fill at the last filled
 * point, and every 26th accepted tap hands the live pixels and work bitmap to an auto-save
 * listener on a new thread.
 */
package jp.co.evrerio.irodori.colorfill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.helper.SpotColorPick;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.MySketchFileSet;
import jp.co.evrerio.irodori.model.Sketch;
import jp.ogwork.gesturetransformableview.gesture.DragGestureDetector;
import jp.ogwork.gesturetransformableview.gesture.PinchGestureDetector;

public class SketchFillView extends View implements View.OnTouchListener {

    /**
     * Movement tolerance in view pixels on each axis. With the finger down at (100,100), release
     * at (111,100) counts as a move, while release at (110,100) is still a tap.
     */
    private static final int RANGE_TAP = 10;

    /**
     * Auto-save fires when the count exceeds this, so on every 26th accepted tap, and the count
     * then restarts at zero.
     */
    private static final int COUNT_OF_AUTO_SAVING = 25;

    /**
     * Bit flags tested in init; every constructor passes GESTURE_DRAGGABLE | GESTURE_SCALABLE,
     * which is 5.
     */
    public final static int GESTURE_DRAGGABLE = 1;
    public final static int GESTURE_ROTATABLE = 2;
    public final static int GESTURE_SCALABLE = 4;

    /**
     * Bounds for scaleFactor. The minimum is lowered on first draw when the parent is narrower
     * than the image.
     */
    public final static float DEFAULT_LIMIT_SCALE_MAX = 12.0f;
    public final static float DEFAULT_LIMIT_SCALE_MIN = 1.0f;

	private Sketch sketch;
	private MySketch mySketch;
	private File targetFile;
	
	private Bitmap mBitmap;
	private Bitmap mOverlayBitmap;
	private Bitmap mMidBitmap;
	/**
	 * Row-major arrays of actualWidth * actualHeight entries, with pixel (x, y) at index y *
	 * actualWidth + x. mPixels is the colour layer that taps sample and fills replace;
	 * mOverlayPixels holds the outline.
	 */
	private int[] mOverlayPixels;
	private int[] mPixels;
	private Paint fillPaint;

	private SpotColorPick spotColorPicker;
	private boolean isSpotColorPicker;
	private boolean isMixColor;

	private int actualWidth, actualHeight;
	private int desiredWidth, desiredHeight;

	/**
	 * Snapshot returned by the filler after the most recent fill, handed back to it by the next
	 * undo.
	 */
	private int[] undoIndexes;
	private int[] undoPixels;
	/**
	 * Colour and point recorded by FloodFillTask.postExecute after each fill; undo does nothing
	 * while lastPoint is still null.
	 */
	private int lastColor = -1;
	private int redoColor = -1;
	private Point lastPoint;
	private boolean didUndo;
	
	public boolean isPainted = false;
	private Paint paint;
	private Paint midPaint;
	private Paint bmpPaint;
	private Paint overlayPaint;

	private PorterDuffXfermode gradientMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private PorterDuffXfermode bmpMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private boolean isLinearGradient;
	private boolean isRadialGradient;
	private Paint linearPaint;
	private Paint radialPaint;

	private LinearGradient shader;
	private RadialGradient radialShader;

	private Context context;

	private boolean showLines = true;
	private DragGestureDetector dragGestureDetector;
	private PinchGestureDetector pinchGestureDetector;
	private int autoSaveTapCount = 0;
	private AutoSaveListener listener;
    private float limitScaleMax = DEFAULT_LIMIT_SCALE_MAX;
    private float limitScaleMin = DEFAULT_LIMIT_SCALE_MIN;
    private float tmpScale;
    /**
     * Current zoom, applied with setScaleX/setScaleY around the view's default centre pivot;
     * getXPosition and getYPosition depend on it.
     */
    private float scaleFactor = 1.0F;
    private boolean setUp;
    /**
     * isMoved is decided at finger-up and keeps that up event from the tap detector; isMoving
     * tracks the same test during moves.
     */
    private boolean isMoved;
    private boolean isMoving;
    /**
     * Where the finger went down, shifted by each drag delta in ViewDragListener.
     */
    private int lastMoveX;
    private int lastMoveY;
	private UndoRedoListener undoRedoListener;
	private OnColorPaintedListener onColorPaintedListener;
	private GestureDetector tapGestureDetector;
    private Point tapPoint;

	public SketchFillView(Context context) {
		super(context);
		init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
	}

	public SketchFillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
	}

    /**
     * Draw the creation view in SketchFillView.
     * 
     * @param context Context
     * @param sketch Sketch object
     */
    public SketchFillView(Context context, Sketch sketch) {
		super(context);
		this.sketch = sketch;
        // このファイルはだいたいのアウトラインのみの image ファイル。
		targetFile = new File(FileIO.getInstance(context).getSketchPathInAppFolder(sketch.getSketchFileName()));
		init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
	}

	public SketchFillView(Context context, MySketch mySketch) {
		super(context);
		this.mySketch = mySketch;
		targetFile = new File(FileIO.getInstance(context).getSketchPathInAppFolder(mySketch.getSketch().getSketchFileName()));
		init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
	}

	private BitmapFactory.Options getBitmapOptions() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inDither = true;
		return o;
	}

	private void init(final Context context, int gestureFlag) {

		this.context = context;

        tapPoint = new Point();
		paint = new Paint();
		paint.setAntiAlias(false);
		paint.setDither(true);
		
		paint.setColor(getCurrentPaintColor());

		bmpPaint = new Paint();
		bmpPaint.setAntiAlias(false);
		bmpPaint.setFilterBitmap(true);
		bmpPaint.setXfermode(bmpMode);

		midPaint = new Paint();
		midPaint.setAntiAlias(true);
		midPaint.setFilterBitmap(true);

		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(false);
		overlayPaint.setFilterBitmap(true);

		BitmapFactory.Options o = getBitmapOptions();

		// The context-only and inflation constructors give no outline file: the view then stays
		// empty, 0 x 0, with no bitmaps.
		if (targetFile != null) {
	        // 縁取り(lineart)
			mOverlayBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath(), o);
			// decodeFile fills outWidth/outHeight in the options, so the view's pixel size is the
			// outline image's own size.
			actualWidth = o.outWidth;
			actualHeight = o.outHeight;
			mOverlayPixels = new int[actualWidth * actualHeight];
			mPixels = new int[actualWidth * actualHeight];
			mOverlayBitmap.getPixels(mOverlayPixels, 0, actualWidth, 0, 0, actualWidth, actualHeight);

			// A saved work whose colour or stroke file cannot be read starts blank, as a new one.
			if (mySketch == null || !restoreWorkBitmap(context, mySketch.getFileSet())) {
	            // 書きためたイメージではない場合。
				mBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
				// For a new work the colour layer starts fully transparent, read from the empty
				// bitmap. The work bitmap starts as a second decode of the outline, copied as
				// mutable ARGB_8888 so gradients can later be drawn onto it.
				mBitmap.getPixels(mPixels, 0, actualWidth, 0, 0, actualWidth, actualHeight);
				mMidBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath(), o).copy(Bitmap.Config.ARGB_8888, true);
			}
		}

		fillPaint = new Paint();
		fillPaint.setColor(0);

		linearPaint = new Paint();
		linearPaint.setXfermode(gradientMode);
		radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		radialPaint.setXfermode(gradientMode);
		
		// The view is laid out at image size; fitting it to the screen is left to scaling and
		// translation in onDraw and the gesture listeners.
		setLayoutParams(new ViewGroup.LayoutParams(actualWidth, actualHeight));
		requestLayout();

        tapGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (isMoving) {
                    return;
                }
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                // MotionEvent coordinates are local to the view, so at any zoom they index the
                // image pixels directly.
                int x = (int)e.getX();
                int y = (int)e.getY();
                // ignore taps on the outermost pixel border
                if (x < 1 || x >= actualWidth - 1 || y < 1 || y >= actualHeight - 1) {
                    return true;
                }
                tapPoint.x = x;
                tapPoint.y = y;
                int source = mPixels[y * actualWidth + x];
                int target = paint.getColor();
                Log.d("MyView","tap source: "+source+" replace: "+target);
                if (isSpotColorPicker) {
                    // A source of 0 is a fully transparent colour-layer pixel, so there is nothing
                    // to pick; otherwise the picked colour is read from the work bitmap, not from
                    // mPixels.
                    if(source==0){
                        spotColorPicker.spotPickerError(context.getString(R.string.eye_dropper_mode_tap_in_empty_space_message));
                    }else{
                        source = mMidBitmap.getPixel(x, y);
                        spotColorPicker.spotPickedColor(source);
                    }
                } else {
                    // The task treats source as the colour to replace and target as the new one.
                    // execute returns at once, so the painted listener hears of the colour before
                    // the fill has finished.
                    task = new FloodFillTask(mPixels, mMidBitmap, mOverlayPixels, tapPoint, source, target, true, isMixColor);
                    task.execute(new Boolean[0]);
                    onColorPaintedListener.onPainted(target, isLinearGradient, isRadialGradient);
                }
                // This runs for eye-dropper taps as well, and those taps also count towards
                // auto-save.
                if (undoRedoListener != null) {
                    undoRedoListener.onReset();
                }
                autoSaveIfNecessary();
                return true;
            }
        });

        setOnTouchListener(this);

        if ((gestureFlag & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) {
            dragGestureDetector = new DragGestureDetector(new ViewDragListener());
        }
        if ((gestureFlag & GESTURE_SCALABLE) == GESTURE_SCALABLE) {
            pinchGestureDetector = new PinchGestureDetector(new ViewScaleListener());
        }
	}

    public void undo() {
		// Undo is possible only after some fill has completed and set lastPoint.
		if (lastPoint!=null) {
			int source = mPixels[lastPoint.y * actualWidth + lastPoint.x];
			redoColor = source;
			int target = lastColor;
			// Reverting paints the region back from its current colour to the colour it had before
			// the last fill. Passing false makes FloodFillTask hand undoIndexes/undoPixels to the
			// filler, and the current colour is kept for redo.
			new FloodFillTask(mPixels, mMidBitmap, mOverlayPixels, lastPoint, source, target, false, false).execute(new Boolean[0]);
			didUndo = true;
			if (undoRedoListener != null) {
				undoRedoListener.onUndo();
			}
		}
	}

    public void redo() {
		// Redo is possible only straight after an undo. It refills as a new colour, so the
		// gradient flags in force now, not those of the original fill, decide whether a gradient
		// is drawn.
		if (didUndo) {
			int source = mPixels[lastPoint.y * actualWidth + lastPoint.x];
			int target = redoColor;
			new FloodFillTask(mPixels, mMidBitmap, mOverlayPixels, lastPoint, source, target, true, false).execute(new Boolean[0]);
			didUndo = false;
			if (undoRedoListener != null) {
				undoRedoListener.onRedo();
			}
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final int tmpX = (int) event.getX();
		final int tmpY = (int) event.getY();
		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                isMoving = false;
                lastMoveX = tmpX;
                lastMoveY = tmpY;
			break;
            case MotionEvent.ACTION_UP:
                // Whether the finger left the tap range is judged at release. A moved release is
                // then withheld from the tap detector below, so a drag never ends in
                // onSingleTapUp.
                isMoved = isMovedFinger(tmpX, tmpY);
			break;
			case MotionEvent.ACTION_MOVE:
                isMoving = isMovedFinger(tmpX, tmpY);
			break;
			case MotionEvent.ACTION_CANCEL:
                isMoved = false;
                isMoving = false;
			break;
			default:
			break;
		}
		// Pinch and drag detectors see every event, and the tap detector sees one only while
		// isMoved is false.
		if (pinchGestureDetector != null) {
			pinchGestureDetector.onTouchEvent(event);
		}
		if (dragGestureDetector != null) {
			dragGestureDetector.onTouchEvent(event);
		}
		if (tapGestureDetector != null && !isMoved) {
			tapGestureDetector.onTouchEvent(event);
		}
		// Returning true keeps the rest of each gesture coming to this listener.
		return true;
	}

	FloodFillTask task;

	public void toggleLine(boolean show) {
		showLines = show;
		if (!show) {
			// The colour array is copied into mBitmap, then the work bitmap is drawn over it with
			// SRC_IN. That keeps work-bitmap pixels only where the colour layer is
			// non-transparent, scaled by the colour layer's alpha.
			mBitmap.setPixels(mPixels, 0, actualWidth, 0, 0,
					actualWidth, actualHeight);
			Canvas tc = new Canvas(mBitmap);
			tc.drawBitmap(mMidBitmap, 0, 0, bmpPaint);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        if (mMidBitmap == null) {
            // Built without an outline file, or destroyed: nothing to draw.
            return;
        }
        // One-time setup once the parent has a size; the parent must be a FrameLayout or the cast
        // throws. With a parent 1080 wide and an image 2160 wide, limitScaleMin becomes 0.5, and
        // the view is shrunk to that and centred.
        if (!setUp) {
            setUp = true;
            desiredWidth = ((FrameLayout)getParent()).getWidth();
            desiredHeight = ((FrameLayout)getParent()).getHeight();
            if (desiredWidth < actualWidth) {
                limitScaleMin = (float)desiredWidth / (float)actualWidth;
            }
            setScaleMinimum(false);
        }
        // With lines shown, the outline is drawn over the work bitmap; hidden, only the mBitmap
        // composed in toggleLine is shown.
        if (showLines) {
			canvas.drawBitmap(mMidBitmap, 0, 0, midPaint);
			canvas.drawRect(0, 0, actualWidth, actualHeight, fillPaint);
			canvas.drawBitmap(mOverlayBitmap, 0, 0, overlayPaint);
		} else {
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawRect(0, 0, actualWidth, actualHeight, fillPaint);
		}

	}

    /**
     * ぬりえのbitmapを取り出す。
     * 
     * Get the bitmap of SketchFillView.
     * 
     * @return Bitmap of SketchFillView
     */
    public Bitmap getImage() {

		// mBitmap reflects mPixels only as of its last sync by toggleLine(false) or
		// getOnlyColorLayerBitmap. The result is that layer over white, with the outline on top.
		Bitmap bmOverlay = Bitmap
				.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
						mBitmap.getConfig());

		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBitmap, new Matrix(), null);
		canvas.drawBitmap(mOverlayBitmap, 0, 0, null);

		return bmOverlay;
	}

	public Bitmap getOverlayBitmap() {
		return mOverlayBitmap;
	}

	public Bitmap getWorkBitmap() {
		return mMidBitmap;
	}

	/**
	 * Copies the current colour array into the view's own mBitmap and returns that same bitmap.
	 */
	public Bitmap getOnlyColorLayerBitmap() {
		mBitmap.setPixels(mPixels, 0, actualWidth, 0, 0, actualWidth,
				actualHeight);
		return mBitmap;
	}

	public boolean restoreWorkBitmap(Context context, MySketchFileSet fileSet) {
		BitmapFactory.Options options = getBitmapOptions();
		String fileColorPath = FileIO.getInstance(context).getMYSketchPathInAppFolder(
				fileSet.getFileNameColor());
		File colorFile = new File(fileColorPath);
		Bitmap bm = BitmapFactory.decodeFile(colorFile.getAbsolutePath(),
				options);
		if (bm == null) {
			// A colour file that cannot be decoded leaves every field untouched.
			return false;
		}
		// BitmapFactory returns immutable bitmaps unless told otherwise; the mutable ARGB_8888
		// copy can be drawn on later by toggleLine and the gradient code.
		mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		// mPixels must already be sized from the outline, and the colour image must be at least
		// actualWidth x actualHeight, or getPixels throws.
		mBitmap.getPixels(mPixels, 0, actualWidth, 0, 0, actualWidth,
				actualHeight);

        // colorを追加した後のストローク情報
		// strokeも取得します
		String fileStrokePath = FileIO.getInstance(context).getMYSketchPathInAppFolder(
				fileSet.getFileNameStroke());
		File strokeFile = new File(fileStrokePath);
		bm = BitmapFactory.decodeFile(strokeFile.getAbsolutePath(), options);
		if (bm == null) {
			// mBitmap and mPixels were already replaced at this point, but init answers false by
			// creating a blank colour layer over them.
			return false;
		}
		mMidBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

		return true;

	}

	/**
	 * Afterwards onDraw returns at once, because mMidBitmap is null.
	 */
	public void destroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mPixels = null;
		if (mMidBitmap != null) {
			mMidBitmap.recycle();
			mMidBitmap = null;
		}
		if (mOverlayBitmap != null) {
			mOverlayBitmap.recycle();
			mOverlayBitmap = null;
		}
		mOverlayPixels = null;
        tapPoint = null;
		paint = null;
		midPaint = null;
		bmpPaint = null;
		pinchGestureDetector = null;
		dragGestureDetector = null;
		targetFile = null;
		tapGestureDetector = null;

	}

    /**
     * Bounds the X translation of a view scaled about its centre. maxX puts the scaled left edge
     * at the parent's left, and minX puts the scaled right edge at the parent's right. With width
     * 1000, scale 2 and parent 800, the range is -700..500. If the scaled width fits, the midpoint
     * centres it: at scale 0.5 that gives -100, so the image spans 150..650.
     */
    private float getXPosition(float newX) {
        float maxX = (actualWidth * scaleFactor - actualWidth) / 2F;
        float minX = -(actualWidth + maxX - desiredWidth);
        if (actualWidth * scaleFactor <= desiredWidth) {
            newX = (maxX + minX) / 2F;
        } else {
            if ( newX > maxX ) {
                newX = maxX;
            }
            if ( newX < minX ) {
                newX = minX;
            }
        }
        return newX;
    }

    /**
     * Same rule on the Y axis, using actualHeight and desiredHeight.
     */
    private float getYPosition(float newY) {
        float maxY = (actualHeight * scaleFactor - actualHeight) / 2F;
        float minY = -(actualHeight + maxY - desiredHeight);
        if (actualHeight * scaleFactor <= desiredHeight) {
            newY = (maxY + minY) / 2F;
        } else {
            if ( newY > maxY ) {
                newY = maxY;
            }
            if ( newY < minY ) {
                newY = minY;
            }
        }
        return newY;
    }

    /**
     * Sets the zoom to its floor, then centres or clamps the view by asking where translation 0
     * would be allowed.
     */
    private void setScaleMinimum(boolean animate) {
        scaleFactor = limitScaleMin;
        setScaleX(limitScaleMin);
        setScaleY(limitScaleMin);
        setX(getXPosition(0f));
        setY(getYPosition(0f));
    }

    private boolean isMovedFinger(final int tmpX, final int tmpY) {
        return (tmpX - RANGE_TAP) > lastMoveX || lastMoveX > (tmpX + RANGE_TAP)
            || (tmpY - RANGE_TAP) > lastMoveY || lastMoveY > (tmpY + RANGE_TAP);
    }

	public int getCurrentPaintColor() {
		return paint.getColor();
	}

	public boolean isLinearGradient() {
		return isLinearGradient;
	}

	public boolean isRadialGradient() {
		return isRadialGradient;
	}

	public void setCurrentPaintColor(int color,
			boolean isLinearGradient, boolean isRadialGradient) {
		paint.setColor(color);
		this.isLinearGradient = isLinearGradient;
		this.isRadialGradient = isRadialGradient;
        isSpotColorPicker = false;
	}

	public void setCurrentPaintColor(int color) {
		paint.setColor(color);
        isSpotColorPicker = false;
	}

	public void setEyeDropListener(SpotColorPick helper, boolean isSpot) {
		spotColorPicker = helper;
		isSpotColorPicker = isSpot;
	}

    /**
     * Counts every accepted tap. With a listener set, the 26th tap triggers a save and resets the
     * count, and without one the count still resets.
     */
    private void autoSaveIfNecessary() {
		autoSaveTapCount++;
		if (autoSaveTapCount>COUNT_OF_AUTO_SAVING) {
			autoSaveTapCount = 0;
			if (listener!=null) {
				new Thread() {
					@Override
					public void run() {
			    		// The listener receives the live colour array and work bitmap on its own
			    		// thread, while the UI thread may already be starting further fills on
			    		// them.
			    		listener.onAutoSave(mPixels, mMidBitmap);
					}
				}.start();
			}
		}
	}


	private class ViewScaleListener implements PinchGestureDetector.PinchGestureListener {
		@Override
		public void onPinchGestureListener(PinchGestureDetector pinchGestureDetector) {
			// The ratio of finger distances is applied to the current zoom only if the result
			// stays within limits. A step past a limit is dropped, not clamped: at 11.5, a ratio
			// of 1.1 gives 12.65, so the zoom stays 11.5.
			final float scale = pinchGestureDetector.getDistance() / pinchGestureDetector.getPreDistance();
			tmpScale = scaleFactor * scale;
			if ( limitScaleMin <= tmpScale && tmpScale <= limitScaleMax) {
                scaleFactor = tmpScale;
                setScaleX(scaleFactor);
                setScaleY(scaleFactor);
            }
		}
	}

    private class ViewDragListener implements DragGestureDetector.DragGestureListener {

        @Override
        public void onDragGestureListener(final DragGestureDetector dragGestureDetector) {
            float dx = dragGestureDetector.getDeltaX();
            float dy = dragGestureDetector.getDeltaY();
            lastMoveX += dx;
            lastMoveY += dy;
            // The detector's delta is multiplied by scaleFactor before it is added to the
            // translation, then bounded by getXPosition/getYPosition.
            float newX = getX() + scaleFactor * dx;
            float newY = getY() + scaleFactor * dy;
            newX = getXPosition(newX);
            newY = getYPosition(newY);
            setX(newX);
            setY(newY);
        }
    }


	public interface AutoSaveListener {
		/**
		 * Called on a background thread, never the UI thread.
		 */
		public void onAutoSave(int[] pixels, Bitmap mMidBitmap);
	}

	public boolean getIsPainted() {
		return isPainted;
	}
	
	public void setPainted(boolean b){
		isPainted=b;
	}

	public void disableSpotPicker(){
		isSpotColorPicker = false;
	}

	public void setAutoSaveListener(AutoSaveListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs one fill off the UI thread on the view's live pixel array and work bitmap, then on the
	 * UI thread keeps the filler's results and draws any gradient.
	 */
	class FloodFillTask extends AsyncTask<Boolean, Integer, Void> {

		int[] pixels, originalPixels;
		Point pt;
		Bitmap midBmp;
		int replacementColor,targetColor;
		boolean undo, fillingStart, isNewColor;
		QueueLinearFloodFiller filler;
		Bitmap cleanBmp;
		boolean isMixColor;
		// The view's gradient flags as they were when the task was made; the user may pick
		// another colour mode while the task waits or runs.
		boolean isLinearGradient, isRadialGradient;

		public FloodFillTask(int[] pixels, Bitmap midBmp,
				int[] originalPixels, Point p, int targetColor, int replacementColor, boolean isNewColor,boolean isMixColor) {
			this.pixels = pixels;
			this.midBmp = midBmp;
			pt = p;
			this.replacementColor = replacementColor;
			this.targetColor=targetColor;
			this.originalPixels = originalPixels;
			this.fillingStart = false;
			this.isNewColor = isNewColor;
			this.isMixColor=isMixColor;
			this.isLinearGradient = SketchFillView.this.isLinearGradient;
			this.isRadialGradient = SketchFillView.this.isRadialGradient;
			// An undo run passes the previous snapshot to the filler and skips the gradient step
			// afterwards.
			this.undo = !isNewColor;
			// For gradient fills the filler gets a blank, transparent image-sized bitmap before
			// filling, and the gradient is later drawn through it.
			if (isLinearGradient || isRadialGradient) {
				cleanBmp = Bitmap.createBitmap(actualWidth, actualHeight,
						Bitmap.Config.ARGB_8888);
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected Void doInBackground(Boolean... params) {

			filler = new QueueLinearFloodFiller(pixels, midBmp,
					originalPixels, targetColor, replacementColor, isNewColor,isMixColor);

			if (isLinearGradient||isRadialGradient) {
				filler.setClearBitmapForGradient(cleanBmp);
			}

			if (undo) {
				filler.setUndo(undoIndexes, undoPixels);
			}
			fillingStart = true;
			filler.floodFill(pt.x, pt.y);
			// Set for undo and redo fills as well as taps.
			isPainted=true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			postExecute();
		}

		private void postExecute() {

			// The snapshot and point are replaced after every fill, undo and redo included, so the
			// next undo always reverses the most recent one.
			lastColor = filler.getLastColor();
			lastPoint = new Point(pt.x, pt.y);
			undoIndexes = filler.getLastFillIndexes();
			undoPixels = filler.getLastFillPixels();

			if (!undo) {
				final int color = filler.getFillColor();
				final int minY = filler.getMinY();
				final int maxY = filler.getMaxY();
				final int minX = filler.getMinX();
				final int maxX = filler.getMaxX();
				// Largest side of the filled region's bounding box; x 10..50 and y 20..100 give a
				// radius of 80.
				final int radius = Math.max(maxX - minX,  maxY - minY);
				if (isLinearGradient) {

					// Vertical gradient from the fill colour at the region's top row to its
					// blended colour at the bottom row; CLAMP holds the end colours beyond them.
					shader = new LinearGradient(0, minY, 0, maxY, color,
							CircleColorHelper.getBlendedColor(color), Shader.TileMode.CLAMP);
					linearPaint.setShader(shader);
					Canvas gc = new Canvas(cleanBmp);
					// With SRC_IN the gradient survives only where cleanBmp already has
					// non-transparent pixels, and that result is then drawn onto the work bitmap.
					gc.drawRect(0, 0, actualWidth, actualHeight, linearPaint);
					Canvas mc = new Canvas(mMidBitmap);
					mc.drawBitmap(cleanBmp, 0, 0, midPaint);

				} else if (isRadialGradient) {

					// Radial gradient centred on the tapped point, running from the blended colour
					// at the centre to the fill colour at the radius.
					radialShader = new RadialGradient(pt.x, pt.y, radius,
							CircleColorHelper.getBlendedColor(color), color, Shader.TileMode.CLAMP);
					radialPaint.setShader(radialShader);
					Canvas gc = new Canvas(cleanBmp);

					gc.drawRect(0, 0, actualWidth, actualHeight, radialPaint);
					Canvas mc = new Canvas(mMidBitmap);
					mc.drawBitmap(cleanBmp, 0, 0, midPaint);
				}
			}
			invalidate();
			// The filler is released only after its colour, indexes, pixels and bounds have been
			// read.
			filler.destroy();
			filler = null;
		}

	}

	public void setColorModeSetting(boolean status){
		isMixColor=status;
	}

	public void setUndoRedoListener(UndoRedoListener listener) {
		undoRedoListener = listener;
	}

	public interface UndoRedoListener {
		public void onUndo();
		public void onRedo();
		/**
		 * Sent after every tap that reaches the fill or eye-dropper code.
		 */
		public void onReset();
	}

	public void setOnColorPaintedListener(OnColorPaintedListener listener) {
		onColorPaintedListener = listener;
	}

	public interface OnColorPaintedListener {
		public void onPainted(final int currentColor, final boolean linearGradient, final boolean radialGradient);
	}

}
