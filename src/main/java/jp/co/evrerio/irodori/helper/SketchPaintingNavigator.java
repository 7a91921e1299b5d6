/*
 * Opens the sketch painting screen for a sketch id, passed as the PARAM_SKETCH_ID extra. In the
 * sketchTest build flavor the target class is loaded by name, and a missing class shows a toast
 * and starts nothing. Other flavors take the class from SketchPaintingActivity.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.content.Intent;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;

public class SketchPaintingNavigator {
    private final Context context;

    public SketchPaintingNavigator(Context context) {
        this.context = context;
    }

    public void startSketchActivity(long sketchId) {
        // ToastPresenter rejects any context that is not the application context itself.
        ToastPresenter toastPresenter = new ToastPresenter(context.getApplicationContext());
        Class<?> clazz;
        if ("sketchTest".equals(BuildConfig.FLAVOR)) {
            String className = "jp.co.evrerio.irodori.activity.CheckSketchPaintingActivity";
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                toastPresenter.showShortToast("Activity not found.");
                return;
            }
        } else {
            clazz = SketchPaintingActivity.getSketchPaintingActivityClass();
        }

        Intent intent = new Intent(context, clazz);
        intent.putExtra(Constants.PARAM_SKETCH_ID, sketchId);
        context.startActivity(intent);
    }
}
