// Stand-in for PinchGestureDetector (jp.ogwork.gesturetransformableview), which no registry
// serves. It reports two-finger pinches as the distance between the fingers now and before.
package jp.ogwork.gesturetransformableview.gesture;

import android.view.MotionEvent;

public class PinchGestureDetector {
    private final PinchGestureListener listener;
    private float distance;
    private float preDistance;

    public PinchGestureDetector(PinchGestureListener listener) {
        this.listener = listener;
    }

    public float getDistance() {
        return distance;
    }

    public float getPreDistance() {
        return preDistance;
    }

    /**
     * Distances are taken in the view's own coordinates. A listener that scales the view by
     * distance / preDistance keeps the distance taken at the start of the pinch equal to that of
     * the previous event, so the ratio is the change since the previous event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                distance = distance(event);
                if (preDistance <= 0) {
                    preDistance = distance;
                } else if (listener != null) {
                    listener.onPinchGestureListener(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                preDistance = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public interface PinchGestureListener {
        void onPinchGestureListener(PinchGestureDetector pinchGestureDetector);
    }
}
