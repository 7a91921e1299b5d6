/*
 * Builds a compound button by inflating a layout into itself, then sets up its icon, title and
 * optional sub title from XML attributes. The constructor reads every attribute and recycles the
 * array, then looks up the child views by id. Only after that does it apply the icon and title
 * modes, because those setters use the looked-up children. Click and long-click listeners are
 * handed to the ripple child, so taps land there rather than on this view.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;

public class ButtonView extends RelativeLayout {
    private String mButtonFirstTitle = "";
    private String mButtonSecondTitle = "";
    private ImageView iconImageView;
    private RelativeLayout relativeLayout;
    private MaterialRippleLayout rippleLayout;
    private TextView firstTitle;
    private TextView secondTitle;
    private Drawable drawableIcon;
    private Context mContext;
    private int iconMode = 0;
    private int subTitleMode = 0;

    public ButtonView(Context context) {
        this(context, null);
    }

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ButtonView, 0, 0);
        try {
            // A custom layout may be supplied through bv_layout; it must contain the ripple, first
            // title and second title ids, because those views are used without null checks, while
            // the icon view is optional.
            int layout = typedArray.getResourceId(R.styleable.ButtonView_bv_layout,
                    R.layout.custom_view_button);
            view = inflater.inflate(layout, this);

            iconMode = typedArray.getInteger(R.styleable.ButtonView_bv_iconMode, 0);
            subTitleMode = typedArray.getInteger(R.styleable.ButtonView_bv_subTitleMode, 0);

            drawableIcon = typedArray.getDrawable(R.styleable.ButtonView_bv_icon);
            // getString returns null for an absent attribute; a missing sub title later hides that
            // text view.
            mButtonFirstTitle = typedArray.getString(R.styleable.ButtonView_bv_title);
            mButtonSecondTitle = typedArray.getString(R.styleable.ButtonView_bv_subTitle);
        } finally {
            // Recycling in finally returns the array even if inflation throws, and it must come
            // after all reads.
            typedArray.recycle();
        }

        /**
         * View initialization
         */
        init(view);

        // The icon view is the only child allowed to be absent from the inflated layout.
        if (iconImageView != null) {
            assignButtonIcon(iconMode);
        }

        setSubTitle(subTitleMode);
        setFirstTitle(mButtonFirstTitle);
    }

    public void init(View view) {
        rippleLayout = (MaterialRippleLayout) view.findViewById(R.id.material_ripple);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);
        iconImageView = (ImageView) view.findViewById(R.id.button_icon);
        firstTitle = (TextView) view.findViewById(R.id.first_title);
        secondTitle = (TextView) view.findViewById(R.id.second_title_text);
    }

    /**
     * set 1st title
     * @param title
     */
    public void setFirstTitle(String title) {
        mButtonFirstTitle = title;
        firstTitle.setText(mButtonFirstTitle);
    }

    /**
     * set 2nd title(sub title)
     * @param isInclude
     */
    public void setSubTitle(int isInclude) {
        subTitleMode = isInclude;
        // Any other mode leaves the sub title visibility as the layout declared it.
        if (subTitleMode == Constants.INCLUDE_SUB_TITLE) {
            secondTitle.setVisibility(VISIBLE);
            if (mButtonSecondTitle != null) {
                secondTitle.setText(mButtonSecondTitle);
            } else {
                secondTitle.setVisibility(GONE);
            }
        }
    }

    /**
     * this method defines the button icon availability
     * @param isIconAvailable
     */
    public void assignButtonIcon(int isIconAvailable) {
        if (isIconAvailable == Constants.DISPLAY_ICON) {
            iconImageView.setVisibility(VISIBLE);
            if (drawableIcon != null) {
                // The drawable is set as the background, not the image source, so it is stretched
                // to the view's bounds.
                iconImageView.setBackground(drawableIcon);
            }
        } else {
            iconImageView.setVisibility(GONE);
        }
    }

    /**
     *  add button icon
     * @param image
     */
    public void setButtonIcon(Drawable image) {
        drawableIcon = image;
        // This applies even when the icon is hidden; a null image clears the background.
        iconImageView.setBackground(drawableIcon);
    }

    /** listeners **/
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Forwarding here means listeners never attach to this RelativeLayout itself.
        rippleLayout.setOnLongClickListener(l);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        rippleLayout.setOnClickListener(l);
    }

}
