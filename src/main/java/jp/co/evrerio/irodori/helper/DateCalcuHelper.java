/*
 * Turns timestamps into short relative labels such as "n minutes ago", or into month-and-day
 * labels, and parses server timestamp strings. getCreatedAtToStringFromNow builds one calendar for
 * now and one for the given date and passes both to getCreateAtToString. That method calls
 * getDiffTime in day, hour and minute modes to pick the finest unit while the gap is under a week,
 * and switches to a month-day label after that. The wording depends on the build flavor and the
 * device language. getDateWithHTTPTImeFormat works on its own, turning ISO-style strings into Date
 * objects.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.evrerio.irodori.R;

public class DateCalcuHelper {
    public static final int MODE_RESULT_DAY = 0;
    public static final int MODE_RESULT_HOUR = 1;
    public static final int MODE_RESULT_MINUTE = 2;

    /**
     * Subtracts the second calendar from the first in milliseconds, then divides by the chosen
     * unit. Integer division truncates toward zero: a 90-minute gap gives 1 in hour mode, 90 in
     * minute mode and 0 in day mode. Any mode other than hour or minute is treated as days. If the
     * second calendar is later, the result is negative.
     */
    public static int getDiffTime(int mode, Calendar nCalendar, Calendar cCalendar) {
        // A day is 86,400,000 ms, which still fits in an int, so these unit constants do not
        // overflow.
        final int MILLIS_OF_DAY = 1000 * 60 * 60 * 24;
        final int MILLIS_OF_HOUR = 1000 * 60 * 60;
        final int MILLIS_OF_MINUTE = 1000 * 60;

        long milliSecondDiff = nCalendar.getTimeInMillis() - cCalendar.getTimeInMillis();
        int diffTime;

        if (mode == MODE_RESULT_HOUR) {
            diffTime = (int) (milliSecondDiff / (MILLIS_OF_HOUR));
        } else if (mode == MODE_RESULT_MINUTE) {
            diffTime = (int) (milliSecondDiff / (MILLIS_OF_MINUTE));
        } else {
            diffTime = (int) (milliSecondDiff / (MILLIS_OF_DAY));
        }
        return diffTime;
    }


    /**
     * Gaps under 7 days get a relative label, and anything longer gets a date. A creation time in
     * the future gives a negative day count, which is under 7 and so takes the relative branch.
     */
    public static String getCreateAtToString(Context context, Calendar nCalendar, Calendar cCalendar) {
        String resultString;
        final int AROUND_A_WEEK = 7;
        int diffDays = getDiffTime(MODE_RESULT_DAY, nCalendar, cCalendar);
        if (diffDays < AROUND_A_WEEK) {
            // Only the Google Play build on a non-Japanese device chooses between singular and
            // plural resources. Values of 0 or 1 use the singular one, so 1 hour maps to hour_ago
            // and 3 hours to hours_ago. Zero minutes also uses minute_ago.
            if (Constants.isThisGooglePlayFlavor() && !Constants.isDefaultLanguageJapanese()) {
                if (diffDays == 0) {
                    int diffHours = getDiffTime(MODE_RESULT_HOUR, nCalendar, cCalendar);
                    if (diffHours == 0) {
                        int diffMinutes = getDiffTime(MODE_RESULT_MINUTE, nCalendar, cCalendar);
                        if (diffMinutes <= 1) {
                            resultString = context.getString(R.string.minute_ago, diffMinutes);
                        } else {
                            resultString = context.getString(R.string.minutes_ago, diffMinutes);
                        }
                    } else {
                        if (diffHours <= 1) {
                            resultString = context.getString(R.string.hour_ago, diffHours);
                        } else {
                            resultString = context.getString(R.string.hours_ago, diffHours);
                        }
                    }
                } else if (diffDays <= 1) {
                    resultString = context.getString(R.string.day_ago, diffDays);
                } else {
                    resultString = context.getString(R.string.days_ago, diffDays);
                }
            } else {
                // Every other combination uses only the plural-named resources, whatever the
                // count.
                if (diffDays == 0) {
                    int diffHours = getDiffTime(MODE_RESULT_HOUR, nCalendar, cCalendar);
                    if (diffHours == 0) {
                        int diffMinutes = getDiffTime(MODE_RESULT_MINUTE, nCalendar, cCalendar);
                        resultString = context.getString(R.string.minutes_ago, diffMinutes);
                    } else {
                        resultString = context.getString(R.string.hours_ago, diffHours);
                    }
                } else {
                    resultString = context.getString(R.string.days_ago, diffDays);
                }
            }

        } else {
            // Calendar.MONTH is zero-based, hence the +1 below: MONTH 2 with DAY_OF_MONTH 5 gives
            // "3月5日".
            if (Constants.isThisGooglePlayFlavor()) {
                if (Constants.isDefaultLanguageJapanese()) {
                    resultString = (cCalendar.get(Calendar.MONTH) + 1) + "月" + cCalendar.get(Calendar.DAY_OF_MONTH) + "日";
                } else {
                    // Looks up the full month name for the default locale by the zero-based month,
                    // giving for example "March 5 ", which ends with a space.
                    resultString = new DateFormatSymbols().getMonths()[cCalendar.get(Calendar.MONTH)]
                            + " "
                            + cCalendar.get(Calendar.DAY_OF_MONTH)
                            + " ";
                }

            } else {
                resultString = (cCalendar.get(Calendar.MONTH) + 1) + "月" + cCalendar.get(Calendar.DAY_OF_MONTH) + "日";
            }
        }
        return resultString;
    }

    /**
     * When createdAt is null, createCalendar keeps the time of its own getInstance call, just
     * before now. The gap is then about zero, and the label reads as zero minutes.
     */
    public static String getCreatedAtToStringFromNow(Context context, Date createdAt) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar createCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());
        if (createdAt != null) {
            createCalendar.setTime(createdAt);
        }
        return getCreateAtToString(context, nowCalendar, createCalendar);
    }


    public static Date getDateWithHTTPTImeFormat(String hTTPTimeFormatStringDate) {

        // The pattern letter Z accepts numeric offsets such as +0900 but not a literal "Z", which
        // is why the replace below is needed.
        final String FORMAT_HTTP_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

        Date date = null;
            if (hTTPTimeFormatStringDate != null && !hTTPTimeFormatStringDate.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_HTTP_TIME);
                try {
                    // Only a trailing "Z" is rewritten to "+0000"; strings that already end in an
                    // offset pass through unchanged. Null or empty input, or a parse failure,
                    // which is only logged, returns null. A new formatter is made on each call and
                    // uses the default locale.
                    date = sdf.parse(hTTPTimeFormatStringDate.replaceAll("Z$", "+0000"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        return date;

    }

}
