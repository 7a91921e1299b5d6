/*
 * Builds the styled text for a name followed by a message, cut to two measured lines with a
 * read-more link when closed. Characters are measured one at a time with a Paint at the TextView's
 * text size and laid onto lines of the given pixel width. If the text needs more than two lines,
 * the rest is dropped and the link is appended in the read-more style; otherwise the whole text is
 * used. The leading name always gets the user name style.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;

public class ReadMoreHelper {

    public static SpannableStringBuilder abridgementText(boolean openFlag, Context context, TextView textView, float width, String name, String message, String link){
        //名前とメッセージを結合
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        TextAppearanceSpan userNameTextAppearanceSpan = new TextAppearanceSpan(context, R.style.UserNameTextAppearance);
        TextAppearanceSpan readMoreTextAppearanceSpan = new TextAppearanceSpan(context, R.style.ReadMoreTextAppearance);
        String targetMessage = name + " " + message;

        float widthJa = 0;
        //名前を除いたメッセージの「もっと見る」を表示させるViewの幅を計測
        float width2Ja = 0;
        // Line state: 0 while filling the first line, 1 on the second, 2 once the link is
        // appended, after which the remaining characters are skipped.
        int num = 0;

        Paint paint = new Paint();
        float sp = textView.getTextSize();
        paint.setTextSize(sp);
        float length = paint.measureText(link);
        // The second line is shorter by the link's width so that the link fits after it.
        width2Ja = width - length;

        //１文字ずつの配列にする
        char[] cha = targetMessage.toCharArray();

        //閉じている場合は省略を試みる
        if (!openFlag){
            for (int i = 0; i < cha.length; i++) {
                if (num == 0) {
                    if (cha[i] != '\n') {
                        float a = paint.measureText(String.valueOf(cha[i]));
                        if (width > widthJa + a) {
                            ssb.append(cha[i]);
                            widthJa = widthJa + a;
                        } else {
                            // The overflowing character wraps onto the second line, which is
                            // measured from its width.
                            num = num + 1;
                            ssb.append(cha[i]);
                            widthJa = a;
                        }
                    } else {
                        num = num + 1;
                        ssb.append(cha[i]);
                        widthJa = 0;
                    }
                } else if (num == 1) {
//改行コードなければ
                    if (cha[i] != '\n') {
                        float a = paint.measureText(String.valueOf(cha[i]));
                        // Example: width 300, link 60, each character 20 wide. The first line
                        // takes 14 characters, since a 15th would reach 300 rather than stay below
                        // it, so the 15th wraps. The second line then holds 11 characters within
                        // its 240 budget, and the next one is dropped for the link.
                        if (width2Ja > widthJa + a) {
                            ssb.append(cha[i]);
                            widthJa = widthJa + a;
                        } else {
                            num = num + 1;
                            int start = ssb.length();
                            ssb.append(link);
                            ssb.setSpan(readMoreTextAppearanceSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            widthJa = 0;
                        }
                    } else {
                        num = num + 1;
                        int start = ssb.length();
                        ssb.append(link);
                        ssb.setSpan(readMoreTextAppearanceSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        widthJa = widthJa + 0;
                    }
                }
            }
        }

        //省略されていないとき（num<2）
        if (num < 2) {
            ssb.clear();
            ssb.append(targetMessage);
        }

        //ユーザーネーム着色
        ssb.setSpan(userNameTextAppearanceSpan, 0, name.length() > ssb.length() ? ssb.length() : name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    public interface OnClickTextListener {
        public void onClick();
    }
}
