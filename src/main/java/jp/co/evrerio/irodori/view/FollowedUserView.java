/*
 * Shows a followed user's round profile picture, loaded by Glide from a URL, above a one-line
 * prompt built from a string resource and the user name.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.co.evrerio.irodori.R;

public class FollowedUserView extends LinearLayout {

    private static final String TAG = FollowedUserView.class.getSimpleName();

    private CircleImageView mProfilePic;
    private TextView mUserName;
    private Context mContext;

    public FollowedUserView(Context context) {
        this(context, null);
    }

    public FollowedUserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_user_info, this);
        mProfilePic = (CircleImageView) view.findViewById(R.id.user_profile);
        mUserName = (TextView) view.findViewById(R.id.user_name);
    }

    /**
     * The passed context replaces the one used at inflation, and Glide and getString then use it.
     */
    public void setUserInfo(Context context, String profileURL, String userName) {
        mContext = context;
        setValue(profileURL, userName);
    }

    private void setValue(String url, String userName) {
        Log.d(TAG, "url: " + url);
        Log.d(TAG, "userName: " +userName);
        Glide.with(mContext).load(url).fitCenter().dontAnimate().into(mProfilePic);
        // The text is the resource string, then " @" and the name, ending in a full-width question
        // mark.
        mUserName.setText(mContext.getString(R.string.status_user_following) +" @" + userName + "？");
    }
}
