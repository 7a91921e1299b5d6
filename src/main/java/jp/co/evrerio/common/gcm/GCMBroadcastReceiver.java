package jp.co.evrerio.common.gcm;

/**
 * The app's receiver base; subclasses name the service through getGCMIntentServiceClassName.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {
}
