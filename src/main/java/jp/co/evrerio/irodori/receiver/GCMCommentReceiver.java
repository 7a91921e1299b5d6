/*
 * Points the shared push receiver at GCMCommentService, which handles each incoming push message.
 */
package jp.co.evrerio.irodori.receiver;

import android.content.Context;

import jp.co.evrerio.common.gcm.GCMBroadcastReceiver;

public class GCMCommentReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMCommentService.class.getName();
    }
}
