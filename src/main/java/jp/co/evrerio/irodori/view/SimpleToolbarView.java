/*
 * A toolbar with a close icon and a second title. A tap on the close icon is forwarded to the one
 * registered OnExitButtonClickListener, and ignored when none is set. In the Google Play flavor
 * the second title is made INVISIBLE unless the default language is Japanese. Other flavors keep
 * the visibility from the layout.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;

public class SimpleToolbarView extends Toolbar {

    private OnExitButtonClickListener mListener;
    private Context mContext;
    private ImageView closeActivity;
    private TextView secondTitle;

    public SimpleToolbarView(Context context) {
        super(context, null);
    }

    public SimpleToolbarView(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(R.layout.simple_toolbar_view,this);
        initViews(mView);

    }

    public void initViews(View view) {
        closeActivity = (ImageView)view.findViewById(R.id.close_activity);
        secondTitle = (TextView)view.findViewById(R.id.second_text_view);

        if (Constants.isThisGooglePlayFlavor()) {
            // INVISIBLE rather than GONE keeps the title's space, so the toolbar layout does not
            // shift.
            secondTitle.setVisibility(Constants.isDefaultLanguageJapanese() ? VISIBLE : INVISIBLE);
        }

        closeActivity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null)
                    mListener.onExit();
            }
        });
    }

    /**
     * Replaces any earlier listener; only the latest one receives onExit.
     */
    public void setOnExitButtonClickListener(OnExitButtonClickListener listener) {
        if (mListener != null) {
            mListener = null;
        }
        mListener = listener;
    }

    public interface OnExitButtonClickListener {
        void onExit();
    }
}
