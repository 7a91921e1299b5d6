/*
 * Inflates a menu of marketing, setting, notice and help sections and forwards taps on them to one
 * OnMenuItemClickListener. Which sections appear is decided once, in the constructor. In the
 * Google Play flavor, notice and help show only when the default language is Japanese; in other
 * flavors they always show. Hidden sections get no click handler, and marketing and setting are
 * always wired.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;

public class MenuItemView extends LinearLayout {
    private Context mContext;
    private OnMenuItemClickListener mListener;

    private LinearLayout noticeContainer;
    private LinearLayout marketingContainer;
    private LinearLayout settingContainer;
    private LinearLayout helpContainer;

    public interface OnMenuItemClickListener {
        /**
         * Called tapped marketing section in menu view
         */
        void onMarketingClick();

        /**
         * Called tapped setting section in menu view
         */
        void onSettingClick();

        /**
         * Called tapped notice section in menu view
         */
        void onNoticeClick();

        /**
         * Called tapped help section in menu view
         */
        void onHelpClick();

    }

    /**
     * Built from code, the menu inflates the same sections as from a layout.
     */
    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.view_menu_item, this);

        // The language is read only here, so a later language change does not show or hide
        // sections until the view is built again.
        if (Constants.isThisGooglePlayFlavor()) {
            final boolean isJp = Constants.isDefaultLanguageJapanese();
            init(view, isJp);
        } else {
            init(view, true);
        }
    }

    /**
     * Must run after inflation, since it looks the sections up in the inflated view.
     */
    private void init( View view, boolean showNoticeAndHelpScreen) {
        noticeContainer = (LinearLayout)view.findViewById(R.id.notice_section);
        marketingContainer = (LinearLayout)view.findViewById(R.id.marketing_section);
        settingContainer = (LinearLayout)view.findViewById(R.id.setting_section);
        helpContainer = (LinearLayout)view.findViewById(R.id.help_section);

        marketingContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so it can be set after construction and every
                // handler picks it up.
                if(mListener != null) {
                    mListener.onMarketingClick();
                }
            }
        });

        settingContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onSettingClick();
                }
            }
        });

        if(showNoticeAndHelpScreen) {
            noticeContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onNoticeClick();
                    }
                }
            });
            helpContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onHelpClick();
                    }
                }
            });
        } else {
            // GONE takes both sections out of the layout, so the remaining sections close up.
            noticeContainer.setVisibility(GONE);
            helpContainer.setVisibility(GONE);
        }

    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        // Replaces any earlier listener; passing null makes every tap do nothing.
        if(mListener != null) mListener = null;
        mListener = listener;
    }


}
