/*
 * Runs QueueLinearFloodFiller directly on a 30 by 6 picture whose line layer has five vertical
 * lines, and checks the result in the colours layer and the work bitmap. fill builds a new filler
 * each time, passing it the colour layer's current value at the start column on row 2 and the new
 * colour, then fills from (x, 2). row reads row 3 as a string of # and . so a whole span is
 * checked at once. The tests pin down which line shades hold a fill, the mix blend, undo through
 * setUndo, and gradient output to a separate clean bitmap.
 */
package jp.co.evrerio.irodori.painting;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.evrerio.irodori.colorfill.QueueLinearFloodFiller;

import static org.junit.Assert.assertEquals;

/** The painter's tap-to-fill (QueueLinearFloodFiller) on a small line drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillTest {
    private static final int W = 30, H = 6;
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /**
     * Vertical lines at x 5 (black), 10 (grey 19), 15 (grey 20), 20 (black, alpha 174) and 25
     * (black, alpha 173) on a transparent picture.
     */
    private final int[] lines = new int[W * H];
    /**
     * The colour layer starts all zero, so the first fill of any region starts from a transparent
     * value.
     */
    private final int[] colours = new int[W * H];
    /**
     * work starts as a copy of the lines, so fills written to it show beside the line pixels.
     */
    private final Bitmap work = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    public FloodFillTest() {
        // Line i lands at column 5 + 5i on every row, which puts the lines at x 5, 10, 15, 20 and
        // 25.
        int[] line = {0xFF000000, 0xFF131313, 0xFF141414, 0xAE000000, 0xAD000000};
        for (int y = 0; y < H; y++) {
            for (int i = 0; i < line.length; i++) {
                lines[y * W + 5 + 5 * i] = line[i];
            }
        }
        work.setPixels(lines, 0, W, 0, 0, W, H);
    }

    private QueueLinearFloodFiller fill(int x, int colour, boolean mix) {
        QueueLinearFloodFiller filler = new QueueLinearFloodFiller(colours, work, lines, colours[W * 2 + x], colour, true, mix);
        // Fills always start on row 2; the lines run the full height, so a region is the whole
        // strip between two lines that hold.
        filler.floodFill(x, 2);
        return filler;
    }

    /** Which columns of row 3 of the colour layer hold the colour. */
    private String row(int colour) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < W; x++) {
            // Row 3 is read while fills start on row 2, so a pass also shows that the fill spread
            // vertically.
            s.append(colours[W * 3 + x] == colour ? '#' : '.');
        }
        return s.toString();
    }

    @Test
    public void fillStopsAtDarkOpaqueLinesOnly() {
        fill(2, RED, false);
        // From x 2 the black line at 5 holds, so only columns 0 to 4 are red.
        assertEquals("#####.........................", row(RED));
        fill(7, BLUE, false);
        assertEquals("......####....................", row(BLUE));
        // Grey 20 and alpha 173 are too faint to hold the fill; grey 19 and alpha 174 hold it.
        QueueLinearFloodFiller filler = fill(12, RED, false);
        // From x 12 the fill crosses the grey 20 line at 15 and stops at the alpha 174 line at 20;
        // the grey 19 line at 10 holds on the left, so columns 11 to 19 are filled.
        assertEquals("#####......#########..........", row(RED));
        assertEquals(11, filler.getMinX());
        assertEquals(19, filler.getMaxX());
        fill(22, BLUE, false);
        // From x 22 the fill crosses the alpha 173 line at 25 and runs to the right edge at 29.
        assertEquals("......####...........#########", row(BLUE));
        assertEquals(BLUE, work.getPixel(22, 5));
        // Line pixels in work that a fill stops at are left black.
        assertEquals(0xFF000000, work.getPixel(5, 3));
    }

    @Test
    public void mixModeBlendsAndUndoRestoresTheLastFill() {
        fill(2, RED, true);
        assertEquals(RED, colours[W * 3 + 2]);
        QueueLinearFloodFiller mixed = fill(2, BLUE, true);
        // Mixing blue over red halves each channel: red 255 and blue 255 become 127 (0x7F), and
        // green stays 0.
        assertEquals(0xFF7F007F, colours[W * 3 + 2]);
        assertEquals(0xFF7F007F, work.getPixel(2, 3));

        QueueLinearFloodFiller undo = new QueueLinearFloodFiller(colours, work, lines, 0xFF7F007F, RED, false, false);
        // Given the mixed fill's last indexes and pixels, a fill back to red returns columns 0 to
        // 4 to plain red in both layers.
        undo.setUndo(mixed.getLastFillIndexes(), mixed.getLastFillPixels());
        undo.floodFill(2, 2);
        assertEquals("#####.........................", row(RED));
        assertEquals(RED, work.getPixel(2, 3));
    }

    @Test
    public void aSecondFillWithTheSameFillerUndoesOnItsOwn() {
        QueueLinearFloodFiller filler = fill(2, RED, false);
        filler.floodFill(7, 2);
        // The second fill on the same filler adds columns 6 to 9; undoing afterwards clears only
        // those, so the last-fill record holds just the second fill.
        assertEquals("#####.####....................", row(RED));

        QueueLinearFloodFiller undo = new QueueLinearFloodFiller(colours, work, lines, RED, 0, false, false);
        undo.setUndo(filler.getLastFillIndexes(), filler.getLastFillPixels());
        undo.floodFill(7, 2);
        assertEquals("#####.........................", row(RED));
        // colours[0] lies in the first region, which keeps its red.
        assertEquals(RED, colours[0]);
    }

    @Test
    public void gradientFillGoesToTheCleanLayerForTheShader() {
        QueueLinearFloodFiller filler = new QueueLinearFloodFiller(colours, work, lines, 0, BLUE, true, false);
        Bitmap clean = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        filler.setClearBitmapForGradient(clean);
        // With a clean bitmap set, a fill from x 7 puts BLUE on that bitmap and leaves work's
        // pixel 0, while the colour layer still gets BLUE.
        filler.floodFill(7, 2);
        // Only the filled region reaches the layer the gradient is drawn through.
        assertEquals(BLUE, clean.getPixel(7, 0));
        assertEquals(0, clean.getPixel(2, 0));
        assertEquals(0, work.getPixel(7, 0));
        assertEquals("......####....................", row(BLUE));
    }
}
