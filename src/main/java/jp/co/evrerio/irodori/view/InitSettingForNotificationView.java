/*
 * Inflates a notification-setting prompt with a close icon and yes and no buttons into this
 * layout, and lets the caller attach a click listener to each. The view holds no state and makes
 * no decision about the answer.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.evrerio.irodori.R;

public class InitSettingForNotificationView extends RelativeLayout {
    private ImageView closeButton;
    private Button yesButton;
    private Button noButton;

    public InitSettingForNotificationView(Context context) {
        this(context, null);
    }

    public InitSettingForNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InitSettingForNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the layout directly, so findViewById on the result
        // finds the three controls.
        final View v = LayoutInflater.from(context).inflate(R.layout.view_init_setting_for_notification, this);
        closeButton = (ImageView)v.findViewById(R.id.icon_back);
        yesButton = (Button) v.findViewById(R.id.confirm_yes);
        noButton = (Button) v.findViewById(R.id.confirm_no);
    }

    /**
     * Each setter replaces any earlier listener on its control.
     */
    public void setOnClickClose(View.OnClickListener listener) {
        this.closeButton.setOnClickListener(listener);
    }

    public void setOnClickYes(View.OnClickListener listener) {
        this.yesButton.setOnClickListener(listener);
    }

    public void setOnClickNo(View.OnClickListener listener) {
        this.noButton.setOnClickListener(listener);
    }
}
