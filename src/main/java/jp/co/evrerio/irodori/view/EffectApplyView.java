/*
 * Renders a sketch preview in layers: a white ground, the drawing bitmap, its line overlay shown
 * plain, recolored or cut out, a tiled texture multiplied on top for the chosen SketchEffect, and
 * an optional vignette with adjustable alpha. The recolor and cut-out paths stamp the overlay
 * eight times into the hideLineBitmap scratch buffer, and only then does that buffer reach the
 * screen. On its first draw the view reads its FrameLayout parent's size, shrinks itself to fit,
 * and centres or clamps its position. getImage exports only the drawing and plain overlay at full
 * size.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.model.SketchEffect;

public class EffectApplyView extends View {

	private Context mContext;
	private Paint paintWhite = null;
	private Paint paint = null;
	private Paint overlayPaint = null;
	private Paint fillPaint = null;
	private Paint maskPaint = null;

	private int desiredWidth;
	private int desiredHeight;
	private float scaleFactor=1.0f;
	private int actualWidth;
	private int actualHeight;
	private boolean scaleChecked=false;
	/**
	 * Vignette alpha from 0 to 255, changed through setAlpha(int) and changeAlpha.
	 */
	private int alpha = 180;

	private boolean hideLines;
	private Paint vignettePaint  = new Paint();
	private Bitmap vignette;

	private Bitmap fillBitmap;
	private Bitmap mBitmap;
	private Bitmap overlayBitmap;
	/**
	 * Scratch buffer the size of mBitmap, drawn through maskCanvas and cleared at the start of
	 * each masked draw.
	 */
	private Bitmap hideLineBitmap;
	private Canvas maskCanvas;
	/**
	 * Null until changeLineColor is first called; while null and lines are shown, the overlay is
	 * drawn as is.
	 */
	private Paint maskColorPaint;

	private SketchEffect effect;
	private boolean isVignette;

	public EffectApplyView(Context context) {
		super(context);
		initiateView(context);		
	}


	public EffectApplyView(Context context, Bitmap originalBitmap, Bitmap overlay, SketchEffect effect, boolean isVignette) {
		super(context);
		// Bitmaps and effect must be set before initiateView, which reads mBitmap's size and the
		// effect.
		mBitmap = originalBitmap;
		overlayBitmap = overlay;
		this.effect = effect;
		this.isVignette = isVignette;

		initiateView(context);
		applyVignette(isVignette);
	}

	public EffectApplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initiateView(context);
	}

	private void initiateView(Context context){
		mContext = context;
		paintWhite = new  Paint();
		paintWhite.setColor(Color.WHITE);
		paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setDither(true);
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(false);
		overlayPaint.setFilterBitmap(true);
		// Layout size is the bitmap's own size; fitting to the parent is done later by view
		// scaling in onDraw.
		actualWidth = mBitmap.getWidth();
		actualHeight = mBitmap.getHeight();
		setLayoutParams(new FrameLayout.LayoutParams(actualWidth, actualHeight));

		fillPaint = new Paint();
		// MULTIPLY darkens what is already drawn by the texture's colors.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		if(effect != SketchEffect.FILTER_NONE) {
			// Looks up a drawable by the name in effectFile; REPEAT tiles it across the whole
			// view.
			int id=mContext.getResources().getIdentifier(mContext.getPackageName()+":drawable/" + effect.effectFile,null,null);
			fillBitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
			fillPaint.setShader(new BitmapShader(fillBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}

		maskPaint = new Paint();
		// DST_OUT erases the destination wherever overlay pixels are opaque, which is how
		// hideLines removes the strokes.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		maskPaint.setFilterBitmap(true);

		hideLineBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(hideLineBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Parent must be a FrameLayout; its size is read on each draw but used only by the
		// one-time scaling below.
		desiredWidth=((FrameLayout)getParent()).getWidth();
		desiredHeight=((FrameLayout)getParent()).getHeight();
		if(!scaleChecked){
			assignScaleMinimum();
			scaleChecked=true;
		}
		canvas.drawRect(0, 0, actualWidth, actualHeight, paintWhite);

		if(!hideLines) {//show lines
			if(maskColorPaint == null) {
				canvas.drawBitmap(mBitmap, 0, 0, paint);
			}
			else {
				// Clearing to transparent first keeps strokes from earlier draws or earlier line
				// colors from piling up.
				maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				maskCanvas.drawBitmap(mBitmap, 0, 0, paint);

				float[] xOffset = getXOffsets();
				float[] yOffset = getYOffsets();
				// Eight stamps at quarter-pixel offsets around the origin, such as (-0.25, 0) then
				// (-0.25, -0.25), widen the recolored line slightly; none is placed at (0, 0).
				for(int i = 0; i < xOffset.length; i++) {
					maskCanvas.drawBitmap(overlayBitmap, xOffset[i], yOffset[i], maskColorPaint);
				}
				canvas.drawBitmap(hideLineBitmap, 0, 0, paint);
			}
		}
		else {//hiding lines
			maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			maskCanvas.drawBitmap(mBitmap, 0, 0, paint);

			float[] xOffset = getXOffsets();
			float[] yOffset = getYOffsets();
			for(int i = 0; i < xOffset.length; i++) {
				// Same eight offsets, so the erased area reaches a quarter pixel past each stroke.
				maskCanvas.drawBitmap(overlayBitmap, xOffset[i], yOffset[i], maskPaint);
			}
			canvas.drawBitmap(hideLineBitmap, 0, 0, paint);
		}

		if(effect != SketchEffect.FILTER_NONE) {
			// The texture multiplies over everything drawn so far, including recolored lines.
			canvas.drawRect(0, 0, actualWidth, actualHeight, fillPaint);
		}
		if(!hideLines && maskColorPaint == null) {
			// The plain overlay goes on after the texture, so uncolored lines are not multiplied
			// by it.
			canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
		}

		if(isVignette){
			vignettePaint.setAntiAlias(true);
			vignettePaint.setAlpha(alpha);
			// vignette is created by applyVignette(true), which the five-argument constructor
			// calls when it is given the flag.
			canvas.drawBitmap(vignette, 0, 0, vignettePaint);
		}
	}

	public void setEffect(SketchEffect effect) {
		this.effect = effect;
		// Switching to FILTER_NONE keeps the old fillBitmap; it just stops being drawn.
		if(effect != SketchEffect.FILTER_NONE) {
			int id=mContext.getResources().getIdentifier(mContext.getPackageName()+":drawable/" + effect.effectFile,null,null);
			fillBitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
			fillPaint.setShader(new BitmapShader(fillBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		invalidate();
	}

	public void applyVignette(boolean isVignette){
		this.isVignette = isVignette;
		// The vignette is decoded and scaled to mBitmap's size once and then reused; turning it
		// off keeps the bitmap.
		if(isVignette && vignette == null && mBitmap != null){
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			vignette = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vignette);
			vignette = Bitmap.createScaledBitmap (vignette, width, height, true);
		}
		invalidate();
	}

	public void hideLine(boolean hide) {
		hideLines = hide;
		invalidate();
	}

	/**
	 * Recycles the drawing, overlay and texture; onDraw and getImage use mBitmap and
	 * overlayBitmap, so neither can run afterwards.
	 */
	public void destroy(){
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		if(overlayBitmap != null){
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if(fillBitmap != null) {
			fillBitmap.recycle();
			fillBitmap = null;
		}
	}	


	private void assignScaleMinimum(){
		// The view only ever shrinks. Width is checked first: 2000x1000 in a 1000x1500 parent
		// gives 0.5. Height decides only when the width fits: 800x3000 in 1000x1500 also gives
		// 0.5.
		if(actualWidth > desiredWidth) {
			scaleFactor = (1.0f*desiredWidth) / actualWidth;
		}
		else if(actualHeight>desiredHeight) {
			scaleFactor=(1.0f*desiredHeight)/actualHeight;
		}
		setScaleX(scaleFactor);
		setScaleY(scaleFactor);
		setX(getXPosition(0));
		setY(getYPosition(0));
	}


	private float getXPosition(float newX){
		// Scaling pivots on the view centre, so maxX is the shift that puts the scaled left edge
		// at 0. For width 2000, scale 0.5 and parent 1000, maxX and minX are both -500. For width
		// 800 at scale 1, newX is (0+200)/2 = 100, which centres the view.
		float maxX=(actualWidth*scaleFactor-actualWidth)/2;
		float minX=-(actualWidth+maxX-desiredWidth);
		if((actualWidth*scaleFactor)<=desiredWidth){
			newX=(maxX+minX)/2;
		}else{
			if(newX>maxX)
				newX=maxX;

			if(newX<minX)
				newX=minX;
		}
		return newX;
	}

	private float getYPosition(float newY){
		float maxY=(actualHeight*scaleFactor-actualHeight)/2;
		float minY=-(actualHeight+maxY-desiredHeight);
		if((actualHeight*scaleFactor)<=desiredHeight){
			newY=(maxY+minY)/2;
		}else{
			if(newY>maxY)
				newY=maxY;

			if(newY<minY)
				newY=minY;
		}
		return newY;
	}

	/**
	 * Overloads View.setAlpha(float) and sets only the vignette alpha, not the view's opacity.
	 */
	public void setAlpha(int alpha){
		this.alpha = alpha;
		invalidate();
	}

	public void changeAlpha(int value) {
		// Clamped to 0..255, so 250 plus 20 gives 255.
		alpha += value;
		if(alpha > 255) {
			alpha = 255;
		}
		else if(alpha < 0) {
			alpha = 0;
		}
		invalidate();
	}
	public Bitmap getImage() {
		// Exports at native size on white with only the drawing and plain overlay; texture, line
		// color, hidden lines and vignette are left out.
		Bitmap bmOverlay = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBitmap, new Matrix(), null);
		canvas.drawBitmap(overlayBitmap, new Matrix(), null);
		return bmOverlay;
	}

	public void changeLineColor(int color) {
		if(maskColorPaint == null) {
			maskColorPaint = new Paint();
			maskColorPaint.setFilterBitmap(true);
		}
		// SRC_IN keeps the overlay's alpha and replaces its color with the given one.
		ColorFilter lineColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		maskColorPaint.setColorFilter(lineColorFilter);
		invalidate();
	}

	private float[] getXOffsets() {
		return new float[] {-0.25f, -0.25f, 0, 0.25f, 0.25f, 0.25f, 0, -0.25f};
	}

	private float[] getYOffsets() {
		return new float[] {0, -0.25f, -0.25f, -0.25f, 0, 0.25f, 0.25f, 0.25f};
	}
}
