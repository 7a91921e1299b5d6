// Stand-in for DragGestureDetector (jp.ogwork.gesturetransformableview), which no registry serves.
// It reports one-finger drags as the movement of the finger in the view's own coordinates.
package jp.ogwork.gesturetransformableview.gesture;

import android.view.MotionEvent;

public class DragGestureDetector {
    private final DragGestureListener listener;
    private float startX;
    private float startY;
    private boolean needStart = true;
    private float deltaX;
    private float deltaY;

    public DragGestureDetector(DragGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    /**
     * The touch point is kept in the view's own coordinates. A listener that moves the view by the
     * delta brings that point back under the finger, so each delta is the finger's movement since
     * the previous event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                needStart = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != 1) {
                    break;
                }
                if (needStart) {
                    startX = event.getX();
                    startY = event.getY();
                    needStart = false;
                    break;
                }
                deltaX = event.getX() - startX;
                deltaY = event.getY() - startY;
                if (listener != null) {
                    listener.onDragGestureListener(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                needStart = true;
                break;
            default:
                break;
        }
        return true;
    }

    public interface DragGestureListener {
        void onDragGestureListener(DragGestureDetector dragGestureDetector);
    }
}
