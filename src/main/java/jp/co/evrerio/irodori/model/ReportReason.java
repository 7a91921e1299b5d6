/*
 * Lists report reasons, each with a numeric id and a string resource for its title.
 */
package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.evrerio.irodori.R;

public enum ReportReason {
    VIOLENCE(1, R.string.report_reason_violence),
    SEXUAL(2, R.string.report_reason_sexual),
    SPAM(3, R.string.report_reason_spam),
    OTHER(4, R.string.report_reason_other);

    private int id;
    private int titleRes;

    private ReportReason(int id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Titles come out in declaration order, so index i of the result matches values()[i]; e.g.
     * index 2 is SPAM, whose id is 3, so a chosen index must be mapped back through values() to
     * get the id.
     */
    public static String[] convertToStringArray(@NonNull Context context) {
        ReportReason[] all = ReportReason.values();
        String[] all_string = new String[all.length];
        for (int idx = 0; idx < all.length; idx++) {
            all_string[idx] = context.getString(all[idx].getTitleRes());
        }
        return all_string;
    }
}
