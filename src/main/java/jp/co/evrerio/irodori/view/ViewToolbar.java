/*
 * A custom toolbar that inflates its own layout, reads a title, a subtitle and a hide-subtitle
 * flag from XML attributes, and wires the back icon, share section, menu icon and two slide-in
 * menus to callbacks. The menu icon's selected state is the single open/closed flag. Each tap
 * flips it, slides either the sketch menu or the general menu, and shifts the content panel by the
 * matching offset. Which menu moves depends on enableSketchMenuView, so call it before the first
 * toggle. Host screens register back, share, favourite and color-mode listeners, while notice,
 * help, settings and store items start activities from the held context.
 */
package jp.co.evrerio.irodori.view;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AppSettingActivity;
import jp.co.evrerio.irodori.activity.MenuWebViewActivity;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ToastPresenter;

public class ViewToolbar extends Toolbar {

    private Toolbar mToolbar;
    private RelativeLayout contentPanel;
    private ImageView backIcon;
    private ImageView menuIcon;
    private LinearLayout shareSketchButton;
    private TextView firstTitle;
    private TextView secondTitle;
    private MenuItemView mMenuItemView;
    private OnBackClickListener mListener;
    private OnSketchPaintMenuClickListener onMenuClickListener;
    private SketchMenuView sketchMenuView;
    /**
     * Chooses which menu view the toggle animates. It starts false, so the general menu is used
     * until enableSketchMenuView sets it.
     */
    private boolean isSketchPaintingActivity = false;
    private Context mContext;
    private ToastPresenter toastPresenter;
    /**
     * Margin in pixels, read once from resources. The toggle uses twice this plus the menu icon's
     * width as the menu's slide distance.
     */
    private int commonMargin;
    private String toolbarTitle;
    private String toolbarSubTitle;
    private boolean hideToolbarSubtitle;
    /**
     * Host handlers reached through the public colorMode and favouriteButton wrappers. Because of
     * those wrappers, they can be set or replaced after the sketch menu has been wired.
     */
    private View.OnClickListener favouriteClickListener;
    private View.OnClickListener colorModeClickListener;


    public interface OnBackClickListener {
        void onBack();
    }

    public ViewToolbar(Context context) {
        this(context, null);
    }

    public ViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        toastPresenter = new ToastPresenter(mContext.getApplicationContext());
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With this toolbar as the root, the layout's children are attached to it and the returned
        // view is the toolbar itself, which initViews then searches.
        View view = layoutInflater.inflate(R.layout.view_toolbar, this);
        // Recycling in finally returns the TypedArray even if reading an attribute throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewToolbar, 0, 0);
        try {
            toolbarTitle = typedArray.getString(R.styleable.ViewToolbar_vt_title);
            toolbarSubTitle = typedArray.getString(R.styleable.ViewToolbar_vt_subTitle);
            hideToolbarSubtitle = typedArray.getBoolean(R.styleable.ViewToolbar_vt_hideSubTitle, false);
        } finally {
            typedArray.recycle();
        }

        commonMargin = (int) getResources().getDimension(R.dimen.common_margin);
        // Runs after the attributes are read, because initViews applies toolbarTitle,
        // toolbarSubTitle and hideToolbarSubtitle.
        initViews(view);
    }

    public void initViews(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        contentPanel = (RelativeLayout) view.findViewById(R.id.contentPanel);

        backIcon = (ImageView) view.findViewById(R.id.icon_back);
        backIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegates to whatever listener was last passed to setOnBackClickListener.
                mListener.onBack();
            }
        });

        firstTitle = (TextView) view.findViewById(R.id.title_text);
        secondTitle = (TextView) view.findViewById(R.id.second_title_text);
        // The layout's own text is replaced only when the attribute was supplied.
        if (null != toolbarTitle) {
            firstTitle.setText(toolbarTitle);
        }
        if (null != toolbarSubTitle) {
            secondTitle.setText(toolbarSubTitle);
        }
        menuIcon = (ImageView) view.findViewById(R.id.icon_menu);
        shareSketchButton = (LinearLayout) view.findViewById(R.id.share_sketch_section);
        shareSketchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share taps are dropped while no listener is registered.
                if (onMenuClickListener != null) {
                    onMenuClickListener.onShareClick();
                }
            }
        });
        // Field initializers run before the constructor body, so menuButtonOnClick, colorMode and
        // favouriteButton already exist when initViews is called.
        menuIcon.setOnClickListener(menuButtonOnClick);

        sketchMenuView = (SketchMenuView) view.findViewById(R.id.sketch_paint_menu_view);
        sketchMenuView.setOnMenuViewItemClickListener(new SketchMenuView.OnSketchMenuViewItemClickListener() {
            @Override
            public void onSketchPaintHelp() {
                clickHelp();
            }
        });
        // Passes the forwarding wrappers rather than the host's listeners, so later
        // setOnFavouriteClick or setOnColorModeButtonClick calls take effect without
        // re-registering.
        sketchMenuView.setOnFavouriteButtonClickListener(favouriteButton);
        sketchMenuView.setOnColorModeClickListener(colorMode);

        mMenuItemView = (MenuItemView) view.findViewById(R.id.menu_view);
        mMenuItemView.setOnItemClickListener(new MenuItemView.OnMenuItemClickListener() {
            @Override
            public void onNoticeClick() {
                clickNotice();
            }

            @Override
            public void onMarketingClick() {
                openAppUrl();
            }

            @Override
            public void onSettingClick() {
                Intent intent = new Intent(mContext, AppSettingActivity.class);
                mContext.startActivity(intent);

            }

            @Override
            public void onHelpClick() {
                clickHelp();
            }
        });

        // Applied after the texts are set, so the title is centered whether or not a subtitle
        // string was given.
        if (hideToolbarSubtitle) {
            hideSubToolbarTitle();
        }
    }

    /**
     * True while the menu icon is selected, a state that only menuButtonOnClick flips.
     */
    public boolean isMenuOpen() {
        return menuIcon.isSelected();
    }


    /**
     * Runs the same handler as a tap, which keeps the icon state and the slide animations in step.
     */
    public void toggleMenu() {
        menuButtonOnClick.onClick(menuIcon);
    }

    private View.OnClickListener menuButtonOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            imageView.setSelected(!imageView.isSelected());
            // Slide distance, for example a 48px icon with a 16px margin gives 48 + 32 = 80.
            int moveX = menuIcon.getWidth() + commonMargin * 2;
            int width;
            if (isSketchPaintingActivity) {
                width = sketchMenuView.getWidth();
            } else {
                width = mMenuItemView.getWidth();
            }

            // After the flip, selected means the menu is opening.
            if (imageView.isSelected()) {
                if (isSketchPaintingActivity) {
                    AnimationHelper.translateX(sketchMenuView, 0L, width, moveX, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The menu becomes visible as the slide begins. The other listener
                            // callbacks do nothing.
                            sketchMenuView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    AnimationHelper.translateX(mMenuItemView, 0L, width, moveX, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mMenuItemView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }

                // With a menu width of 300 and moveX of 80, the content panel goes from 0 to -220.
                // Closing passes the same pair in reverse.
                AnimationHelper.translateX(contentPanel, 0, moveX - width);

            } else {
                // Closing passes moveX and width to the menu and returns the content panel to 0.
                // The flag is read again here, so it should not change while a menu is open.
                if (isSketchPaintingActivity) {
                    AnimationHelper.translateX(sketchMenuView, moveX, width);
                    AnimationHelper.translateX(contentPanel, moveX - width, 0);
                } else {
                    AnimationHelper.translateX(mMenuItemView, moveX, width);
                    AnimationHelper.translateX(contentPanel, moveX - width, 0);
                }
            }
        }
    };

    public void setFirstTitle(String title) {
        firstTitle.setText(title);
    }

    public void setSecondTitle(String title) {
        // In the flavor equal to Constants.FLAVOR_GOOGLE_PLAY, the subtitle shows only when the
        // default language is "ja". With "en", it is hidden and the title is centered. Other
        // flavors always show it.
        if (Constants.FLAVOR_GOOGLE_PLAY.equals(BuildConfig.FLAVOR)) {
            String lo = Locale.getDefault().getLanguage();
            if (lo.equals(Locale.JAPANESE.getLanguage())) {
                secondTitle.setText(title);
            } else {
                hideSubToolbarTitle();
            }
        } else {
            secondTitle.setText(title);
        }
    }

    public void setBackIcon() {
        backIcon.setVisibility(VISIBLE);
        backIcon.setImageResource(R.drawable.icon_back);
    }

    public void setShareButtonVisible() {
        shareSketchButton.setVisibility(VISIBLE);
    }

    /**
     * Keeps one listener at a time; each call replaces the previous one.
     */
    public void setOnBackClickListener(OnBackClickListener listener) {

        if (mListener != null) {
            mListener = null;
        }
        mListener = listener;
    }

    public void setOnSketchPaintMenuClickListener(OnSketchPaintMenuClickListener listener) {
        if (onMenuClickListener != null) {
            onMenuClickListener = null;
        }

        onMenuClickListener = listener;
    }


    public interface OnSketchPaintMenuClickListener {

        void onShareClick();
    }

    private void clickNotice() {
        showWebView(mContext.getString(R.string.notice_page_title));
    }

    private void clickHelp() {
        showWebView(mContext.getString(R.string.help_title));
    }

    /**
     * Notice and help open the same web view activity, told apart only by the title extra.
     */
    private void showWebView(String title) {
        Intent i = new Intent(mContext, MenuWebViewActivity.class);
        i.putExtra(MenuWebViewActivity.MENU_WEB_VIEW_KEY_TITLE, title);
        mContext.startActivity(i);
    }


    /**
     * Opens the app's store page with ACTION_VIEW. If no activity can handle it, a short toast is
     * shown and the exception is only logged.
     */
    private void openAppUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.evrerio.irodori"));

        try {
            mContext.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            toastPresenter.showShortToast(mContext.getString(R.string.app_not_found_message));
            e.printStackTrace();
        }
    }

    /**
     * One-way switch; no method sets the flag back to false.
     */
    public void enableSketchMenuView() {
        isSketchPaintingActivity = true;
    }

    /**
     * The cast needs the title's parent to be a RelativeLayout. Centering the title fills the
     * space the gone subtitle leaves.
     */
    public void hideSubToolbarTitle() {
        secondTitle.setVisibility(GONE);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) firstTitle.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        firstTitle.setLayoutParams(layoutParams);

    }

    /***
     * Set OnClick listener for the favorite button on the drawer
     */
    public void setOnFavouriteClick(View.OnClickListener listener) {
        this.favouriteClickListener = listener;
    }

    /**
     * Updates only the sketch menu's favourite button. The general menu is not touched.
     */
    public void setFavSetting(boolean status) {
        sketchMenuView.toggleFavouriteButton(status);
    }

    /**
     * Forwards to colorModeClickListener when one is set. Taps before that are ignored.
     */
    public OnClickListener colorMode = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (colorModeClickListener != null) {
                colorModeClickListener.onClick(v);
            }
        }
    };

    public OnClickListener favouriteButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (favouriteClickListener != null) {
                favouriteClickListener.onClick(v);
            }
        }
    };

    /**
     * Set OnClick listener for the color mode button on drawer
     */
    public void setOnColorModeButtonClick(OnClickListener listener) {
        this.colorModeClickListener = listener;
    }

    public void toggleColorModeButton(boolean status) {
        sketchMenuView.toggleColorModeButton(status);
    }

}
