/*
 * Performs a scanline flood fill over ARGB pixel arrays and can also revert an earlier fill.
 * floodFill either replays the undo buffers, or grows a horizontal run from the seed point and
 * queues it, so the rows above and below each run are scanned for more fillable pixels. Boundaries
 * are read from originalPixels. The fill colour goes into both the caller's pixels array and
 * midPixels, a copy of midImage. That copy is pushed back to midImage, or, when a gradient bitmap
 * is set, only the filled pixels are written to it. Each painted index and its former colour are
 * logged so the fill can be undone.
 */
package jp.co.evrerio.irodori.colorfill;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

// Fast Queue Linear Flood Filler
public class QueueLinearFloodFiller {
	
	private Bitmap midImage = null;
	private int targetColor;
	private int[] tolerance = new int[] { 0, 0, 0, 0 };
	private int[] pixels;
	private int[] midPixels;
	private int[] originalPixels;
	private int fillColor;
	private int[] startColor = new int[] { 0, 0, 0, 0 };
	/**
	 * Marks pixels painted in the current fill, so no run re-enters them and each index is logged
	 * in the undo buffers at most once.
	 */
	private boolean[] pixelsChecked;
	private Queue<FloodFillRange> ranges;
	private int width = 0;
	private int height = 0;
	private boolean isNewColor;
	private boolean isColorMix;
	
	/**
	 * Bounding box of filled pixels; prepare does not reset it, so repeated fills on one instance
	 * only widen it.
	 */
	private int minX = Integer.MAX_VALUE;
	private int minY = Integer.MAX_VALUE;
	private int maxX = 0;
	private int maxY = 0;

	private Bitmap clearImage = null;
	private int[] gradientPixels = null;
	private int undoIndex = 0;
	/**
	 * Parallel undo buffers: undoIndexes holds pixel indexes and undoPixels their previous
	 * midPixels colours. undoIndex is the next free slot, and readers stop at the first negative
	 * index or at the array end.
	 */
	private int[] undoIndexes;
	private int[] undoPixels;
	private boolean undo;
	private int lastColor;
	private boolean finished;

	public QueueLinearFloodFiller(final int[] pixels, final Bitmap midImage, final int[] originalPixels, final int targetColor, final int newColor, final boolean isNewColor, final boolean isColorMix) {
		this.isNewColor = isNewColor;
		this.isColorMix = isColorMix;
		// Without a new colour the filler starts in undo mode and replays buffers instead of
		// filling.
		this.undo = !isNewColor;
		useImage(pixels, midImage, originalPixels);
		// Must run before setFillColor, which reads targetColor when mixing.
		setTargetColor(targetColor);
		setFillColor(newColor);
		lastColor = targetColor;
	}

	public void setUndo(final int[] undoIndex, final int[] undoPixels) {
		// Undo is enabled only when both arrays are given; passing a null switches the next
		// floodFill back to filling with fresh buffers.
		this.undo = undoIndex != null && undoPixels != null;
		this.undoIndexes = undoIndex;
		this.undoPixels = undoPixels;
	}

	public void setClearBitmapForGradient(final Bitmap clearImage) {
		this.clearImage = clearImage;
		// Sized from the current image dimensions, so useImage must already have run, as the
		// constructor ensures.
		this.gradientPixels = new int[width * height];
	}

	public void setTargetColor(final int targetColor) {
		this.targetColor = targetColor;
		startColor[0] = Color.red(targetColor);
		startColor[1] = Color.green(targetColor);
		startColor[2] = Color.blue(targetColor);
		startColor[3] = Color.alpha(targetColor);
	}
	
	public int getFillColor() {
		return fillColor;
	}
	
	public void setFillColor(final int newColor) {
		if (newColor == 0 || !isNewColor) {
			this.fillColor = newColor;
			return;
		}
		// A nonzero target with mixing on gives a half-and-half blend, e.g. red 0xFFFF0000 over
		// blue 0xFF0000FF becomes 0xFF7F007F.
		if (targetColor  !=0 && isColorMix) {
			fillColor = mixTwoColors(newColor, targetColor, 0.5f);	
		} else {
			fillColor = newColor;
		}
	}
	
	public int[] getTolerance() {
		return tolerance;
	}

	public void setTolerance(final int[] tolerance) {
		this.tolerance = tolerance;
	}

	public void setTolerance(final int tolerance) {
		this.tolerance = new int[] { tolerance, tolerance, tolerance, tolerance };
	}
	
	public int getMixedColor() {
		return fillColor;
	}
	
	public int getLastColor() {
		return lastColor;
	}

	public int getMinX() {
		return minX;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxY() {
		return maxY;
	}
	
	public int[] getLastFillIndexes() {
		return undoIndexes;
	}

	public int[] getLastFillPixels() {
		return undoPixels;
	}

	public void useImage(final int[] pixels, final Bitmap midImage, final int[] originalPixels) {
		this.width = midImage.getWidth();
		this.height = midImage.getHeight();
		this.pixels = pixels;
		this.midImage = midImage;
		this.originalPixels = originalPixels;
		this.midPixels = new int[width * height];
		midImage.getPixels(midPixels, 0, width, 0, 0, width, height);
	}

	private void prepare() {
		pixelsChecked = new boolean[pixels.length];
		ranges = new LinkedList<>();
		// In undo mode the existing buffers are kept so they can be replayed.
		if (!this.undo) {
			undoIndexes = new int[pixels.length];
			undoPixels = new int[pixels.length];
			undoIndex = 0;
		}
	}

	
	/**
	 * 塗りつぶし処理
	 * @param x
	 * @param y 
	 */
	public void floodFill(final int x, final int y) {
		prepare();
		if (this.undo) {
			int bufferSize = undoIndexes.length;
			// Each index was logged once, so replay order does not matter; the loop ends at the -1
			// marker.
			for (int i = 0; i < bufferSize && undoIndexes[i] >= 0; i++) {
				midPixels[undoIndexes[i]] = undoPixels[i];
				pixels[undoIndexes[i]] = undoPixels[i];
			}
			midImage.setPixels(midPixels, 0, width, 0, 0, width, height);
		} else {
			if (startColor[0] == 0) {
				int startPixel = pixels[(width * y) + x];
				startColor[0] = (startPixel >> 16) & 0xFF;
				startColor[1] = (startPixel >> 8) & 0xFF;
				startColor[2] = startPixel & 0xFF;
			}
			// The seed pixel is painted without a boundary test, and every queued run is then
			// expanded once.
			LinearFill(x, y);
			while (ranges.size() > 0) {
				FloodFillRange range = ranges.remove();

				int downPxIdx = (width * (range.Y + 1)) + range.startX;
				int upPxIdx = (width * (range.Y - 1)) + range.startX;
				int upY = range.Y - 1;
				int downY = range.Y + 1;

				// The vertical extent takes the neighbour rows, so it lies one row beyond the
				// ranges processed.
				minY = Math.min(minY, upY);
				maxY = Math.max(maxY, downY);
				for (int i = range.startX; i <= range.endX; i++)
				{
					minX = Math.min(minX, i);
					maxX = Math.max(maxX, i);
					// The row bound is tested before pixelsChecked, because on the top row upPxIdx
					// is negative and on the bottom row downPxIdx is past the end.
					if (range.Y > 0 && (!pixelsChecked[upPxIdx]) && CheckPixel(upPxIdx))
						LinearFill(i, upY);
					if (range.Y < (height - 1) && (!pixelsChecked[downPxIdx]) && CheckPixel(downPxIdx))
						LinearFill(i, downY);
					downPxIdx++;
					upPxIdx++;
				}
			}
			// end marker; omitted when every pixel was filled and the buffer is full
			if (undoIndex < undoIndexes.length) {
				undoIndexes[undoIndex] = -1;
			}
			// In gradient mode only the newly filled pixels are copied to the otherwise untouched
			// gradient buffer.
			if (clearImage != null) {
				int bufferSize = undoIndexes.length;
				for (int i = 0; i < bufferSize && undoIndexes[i] >= 0; i++) {
					gradientPixels[undoIndexes[i]] = midPixels[undoIndexes[i]];
				}
				clearImage.setPixels(gradientPixels, 0, width, 0, 0, width, height);
			} else {
				midImage.setPixels(midPixels, 0, width, 0, 0, width, height);
			}
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void destroy() {
		pixels = null;
		midPixels = null;
		pixelsChecked = null;
		originalPixels = null;
		startColor = null;
		tolerance = null;
		ranges = null;
		midImage = null;
		clearImage = null;
		gradientPixels = null;
		undoPixels = null;
		undoIndexes = null;
	}
	
	/**
	 * Paints the longest run on row y through x whose pixels pass CheckPixel, then queues it for
	 * the vertical scan.
	 */
	private void LinearFill(final int x, final int y) {

		// find left end
		int lFillLoc = x;
		int pxIdx = (width * y) + x;
		do {

			if (!pixelsChecked[pxIdx]) {
				undoIndexes[undoIndex] = pxIdx;
				undoPixels[undoIndex] = midPixels[pxIdx];
				undoIndex++;
			}
			pixels[pxIdx] = fillColor;
			midPixels[pxIdx] = fillColor;
			pixelsChecked[pxIdx] = true;
			lFillLoc--;
			pxIdx--;
		} while (lFillLoc >= 0 && !pixelsChecked[pxIdx] && CheckPixel(pxIdx));
		// Undoes the one-step overshoot past the last painted pixel.
		lFillLoc++;

		// find right end
		int rFillLoc = x;
		pxIdx = (width * y) + x;
		do {
			// Pixel x was already painted by the left pass, so this guard keeps it from being
			// logged twice.
			if (!pixelsChecked[pxIdx]) {
				undoIndexes[undoIndex] = pxIdx;
				undoPixels[undoIndex] = midPixels[pxIdx];
				undoIndex++;
			}
			pixels[pxIdx] = fillColor;
			midPixels[pxIdx] = fillColor;
			pixelsChecked[pxIdx] = true;
			rFillLoc++;
			pxIdx++;
		} while (rFillLoc < width && !pixelsChecked[pxIdx] && CheckPixel(pxIdx));
		rFillLoc--;

		// Both ends are inclusive.
		FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
		ranges.offer(r);
	}

	/**
	 * A pixel is fillable unless it is opaque enough (alpha above 173) and all three colour
	 * channels are below 20.
	 */
	private boolean CheckPixel(final int px) {
		final int red = (originalPixels[px] >>> 16) & 0xFF;
		final int green = (originalPixels[px] >>> 8) & 0xFF;
		final int blue = originalPixels[px] & 0xFF;
		final int alpha = Color.alpha(originalPixels[px]);
        return (red >= 20 || green >= 20 || blue >= 20 || alpha <= 173);
	}

	/**
	 * ２つの色をミックスする
	 * @param color1
	 * @param color2
	 * @param amount	color1側に対する比率 0 ~ 1 .. 等分＝.5
	 * @return			合成された新しい色
	 */
	public int mixTwoColors( final int color1, final int color2, final float amount ) {
	    // Truncating per-channel weighted average; with amount 0.5, channels 255 and 0 give 127.
	    final float	inverseAmount = 1.0f - amount;

	    final int	a = ( (int) ( ( (float) ( (color1 >> 24) & 0xFF ) ) * amount +
	                ( (float) ( (color2 >> 24) & 0xFF ) ) * inverseAmount ) & 0xFF );
	    final int	r = ( (int) ( ( (float) ( (color1 >> 16) & 0xFF ) ) * amount +
	                ( (float) ( (color2 >> 16) & 0xFF ) ) * inverseAmount ) & 0xFF );
	    final int	g = ( (int) ( ( (float) ( (color1 >> 8) & 0xFF ) ) * amount +
	                ( (float) ( (color2 >> 8) & 0xFF ) ) * inverseAmount ) & 0xFF );
	    final int	b = ( (int) ( ( (float) ( color1 & 0xFF ) ) * amount +
	                ( (float) ( color2 & 0xFF ) ) * inverseAmount ) & 0xFF );

	    return( ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | ( b << 0 ) );
	}
	
	/**
	 * One painted horizontal run on row Y, from startX to endX inclusive.
	 */
	public class FloodFillRange {
        public int startX, endX, Y;
        public FloodFillRange(int startX, int endX, int y) {
            this.startX = startX;
            this.endX = endX;
            this.Y = y;
        }
    }
}
