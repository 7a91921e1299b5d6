// Stand-in for TriangleLabelView (jp.shts.android.library), which no registry serves: draws a
// triangle filling the top left half of the view with the label "NEW" across it.
package jp.shts.android.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleLabelView extends View {
    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private static final String TEXT = "NEW";

    public TriangleLabelView(Context context) {
        this(context, null);
    }

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trianglePaint.setColor(Color.parseColor("#FF5252"));
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, trianglePaint);

        // The label runs along the middle of the triangle, parallel to its long side.
        textPaint.setTextSize(Math.min(w, h) / 5f);
        canvas.save();
        canvas.rotate((float) -Math.toDegrees(Math.atan2(h, w)), w / 4f, h / 4f);
        canvas.drawText(TEXT, w / 4f, h / 4f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }
}
