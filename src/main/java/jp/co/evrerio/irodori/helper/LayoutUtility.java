/*
 * Static layout helpers: dp to pixel conversion, a styled name-and-message line, and a date string
 * in the server's format.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.evrerio.irodori.R;

public class LayoutUtility {

    /**
     * dpをピクセルに変換する
     */
    public static float convertDpToPixel(float dp, Context context) {
        // On a screen with density 2.0, 16 dp becomes 32 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * "name message"のnameをユーザ名のスタイルにする
     */
    public static CharSequence titleToBold(Context context, String name, String message) {
        if (name == null) name = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(name + " " + (message == null ? "" : message));
        // Name and message are joined with one space; for "abc" and "hi" the span covers 0 to 3,
        // the name only.
        ssb.setSpan(new TextAppearanceSpan(context, R.style.UserNameTextAppearance),
                0, Math.min(name.length(), ssb.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * サーバーの日付と同じ形式 (DateCalcuHelper.getDateWithHTTPTImeFormatで読める)
     */
    public static String formattedResponseDate(Date date) {
        // Locale.US keeps ASCII digits on any device locale, and Z writes the default time zone's
        // offset, such as +0900.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
    }
}
