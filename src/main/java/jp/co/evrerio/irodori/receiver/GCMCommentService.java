/*
 * Shapes how incoming push messages become notifications. Comment pushes get localized text naming
 * the sender, and pushes addressed to a different user are dropped before the base service
 * decides.
 */
package jp.co.evrerio.irodori.receiver;

import android.support.annotation.Nullable;

import jp.co.evrerio.common.gcm.GCMIntentService;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;

public class GCMCommentService extends GCMIntentService {

    @Override
    protected String createMessage(String currentMessage, @Nullable String type, @Nullable String userName) {
        String message;

        // Both a type of "comment" and a user name are required; any other push keeps the text it
        // was sent with.
        if (type != null && userName != null && type.equals("comment")) {
            message = getString(R.string.push_notif_comment, userName);
        } else {
            message = currentMessage;
        }

        return message;
    }

    @Override
    protected boolean shouldGenerateNotification(@Nullable String userId) {
        // A null user id falls through to the base rule. A non-numeric id such as "abc" makes
        // Integer.valueOf throw, and that push is suppressed.
        try {
            // only notify when the push is addressed to the logged-in user
            if (userId != null && Integer.valueOf(userId) != AppPreference.getUserId(getApplicationContext())) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return super.shouldGenerateNotification(userId);
    }
}
