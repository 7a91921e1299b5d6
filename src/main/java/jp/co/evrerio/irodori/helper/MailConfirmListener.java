/*
 * One-method callback delivering a UserStatus to whoever implements onCheckedMailConfirm.
 */
package jp.co.evrerio.irodori.helper;

import jp.co.evrerio.irodori.model.UserStatus;

public interface MailConfirmListener {
    void onCheckedMailConfirm(UserStatus status);
}
