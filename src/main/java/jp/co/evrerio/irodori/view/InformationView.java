/*
 * Shows information entries as one HTML text and offers a close button and an update button whose
 * row can be shown or hidden. Each entry becomes a date line tinted with the theme's dark primary
 * color, followed by its message and a blank line. Click handling is left to the caller through
 * the two setters.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.network.JsonInfo;

public class InformationView extends RelativeLayout {
    private Context context;
    private View border;
    private TextView messageView;
    private ImageView closeButton;
    private RelativeLayout updateButtonContainer;
    private Button updateButton;

    public InformationView(Context context) {
        this(context, null);
    }

    public InformationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        final View v = LayoutInflater.from(context).inflate(R.layout.view_information, this);
        closeButton = (ImageView)v.findViewById(R.id.icon_back);
        messageView = (TextView)v.findViewById(R.id.message_text_view);
        border = v.findViewById(R.id.border_one);
        updateButtonContainer = (RelativeLayout) v.findViewById(R.id.update_button_container);
        updateButton = (Button) v.findViewById(R.id.update_button);
    }

    public void setMessage(JsonInfo [] arrayInfo) {
        String html = "";
        for (JsonInfo jsonInfo : arrayInfo) {
            // Integer.toHexString of an opaque color gives eight digits with alpha first, so
            // dropping two leaves RRGGBB: 0xFF303F9F becomes 303f9f.
            String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            color = color.substring(2);

            // The date format string receives the color and then the date as its arguments.
            String date = String.format( Locale.JAPANESE, context.getString(R.string.info_date_text), color, jsonInfo.getDate());
            html += date;
            html += context.getString(R.string.new_line_html_tag);

            // The message is added as it is, so any HTML tags it carries are rendered by
            // Html.fromHtml.
            html += jsonInfo.getMessage();
            html += context.getString(R.string.new_line_html_tag);
            html += context.getString(R.string.new_line_html_tag);
        }
        // An empty array leaves the text empty.
        messageView.setText(Html.fromHtml(html));
    }

    public void setOnClickUpdateButton(OnClickListener onClickUpdateButton) {
        updateButton.setOnClickListener(onClickUpdateButton);
    }

    public void showUpdateButtonContainer(boolean isShowContainer) {
        if (isShowContainer) {
            border.setVisibility(VISIBLE);
            updateButtonContainer.setVisibility(VISIBLE);
        }else {
            // INVISIBLE keeps the border's space in the layout, while GONE removes the button row
            // entirely.
            border.setVisibility(INVISIBLE);
            updateButtonContainer.setVisibility(GONE);
        }
    }

    public void setOnClickCloseButton(OnClickListener onClickCloseButton) {
        closeButton.setOnClickListener(onClickCloseButton);
    }
}
