/*
 * Lists users as rows with a round avatar, a name and a follow toggle, and carries out follow and
 * unfollow requests from that toggle. Binding loads the avatar from the server URL, sends taps on
 * avatar or name to an optional profile listener, and styles the button from the user's follow
 * flag. The button's selected state mirrors that flag and decides what a tap does. A selected
 * button opens an unfollow confirmation dialog whose confirm button calls unFollowUser; an
 * unselected one calls followUser at once. On success, both requests restyle the button, update
 * the flag in mUserList and send a local ACTION_UPDATE broadcast; a network failure shows a toast.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.FollowMode;
import jp.co.evrerio.irodori.fragment.UnFollowUserDialog;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.retrofit.PostUser;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ViewUserAdapter extends RecyclerView.Adapter<ViewUserAdapter.ViewHolder> {
    private static final String TAG = ViewUserAdapter.class.getSimpleName();
    /**
     * Must be a FragmentActivity: the unfollow dialog is shown through this context cast to one.
     */
    private Context mContext;

    /**
     * Held by reference; reloadPostData refills this same list in place.
     */
    private ArrayList<PostUser> mUserList;
    private OnProfileViewRequestListener mListener;
    private FollowMode mMode;

    public ViewUserAdapter(Context context, ArrayList<PostUser> users, FollowMode mode) {
        mContext = context;
        mUserList = users;

        mMode = mode;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_info_holder, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final PostUser user = mUserList.get(position);

        // Absolute avatar address built by appending the user's thumbnail path to the server base
        // URL.
        String resourcePath = BuildConfig.SERVER_URL + user.getThumbnail();

        Glide.with(holder.itemView.getContext())
                .load(resourcePath)
                .fitCenter()
                .dontAnimate()
                .into(holder.mProfileImage);

        holder.userName.setText(mUserList.get(position).getUserName());
        // Avatar and name taps report the same user id and name; with no listener set they do
        // nothing.
        holder.mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onProfileViewClickListener(user.getUserId(), user.getUserName());
                }
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onProfileViewClickListener(user.getUserId(), user.getUserName());
                }
            }
        });

        // Hides the button on the viewer's own row, matched by comparing the id stored in
        // AppPreference with the row's user id.
        if (AppPreference.getUserId(mContext) == user.getUserId()) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        // Selected state, background, text and colour all follow the same flag. Following uses the
        // following_button drawable, the unfollow text and the dialog text colour; not following
        // uses follow_button, the follow text and white.
        holder.followButton.setSelected(user.getFollowFlag());
        holder.followButton.setBackground(user.getFollowFlag() ?
                ContextCompat.getDrawable(mContext, R.drawable.following_button) :
                ContextCompat.getDrawable(mContext, R.drawable.follow_button));
        holder.followButton.setText(user.getFollowFlag() ?
                mContext.getString(R.string.user_un_follow_text) :
                mContext.getString(R.string.user_follow_text));
        holder.followButton.setTextColor(user.getFollowFlag() ?
                ContextCompat.getColor(mContext, R.color.dialog_text_color) :
                ContextCompat.getColor(mContext, R.color.color_white));

        // The branch reads v.isSelected() at tap time rather than the flag captured at bind. After
        // a successful request flips the selected state, the next tap takes the other path without
        // a rebind.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.isSelected()) {
                    // already followed... thus need to unfollow
                    // show dialog
                    final UnFollowUserDialog mUnFollowDialog = UnFollowUserDialog.newInstance();
                    // The dialog shows the target user's thumbnail and name.
                    mUnFollowDialog.setUserInfo(mContext, user.getThumbnail(), user.getUserName());
                    Log.d(TAG, "User info on ViewUserAdapter: " + user.getUserId() + "user name: " + user.getUserName());
                    mUnFollowDialog.setUnFollowedUserDialogInteraction(new UnFollowUserDialog.UnFollowUserDialogInteraction() {
                        @Override
                        public void onUnFollowButtonClick() {
                            // v is the follow button itself, so the selected state and the styling
                            // change on the same view.
                            unFollowUser(user.getUserId(), v, holder.followButton);
                        }
                    });
                    // Throws ClassCastException if the adapter was built with a context that is
                    // not a FragmentActivity.
                    mUnFollowDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "un_follow_user_dialog");

                } else {
                    followUser(user.getUserId(), v, holder.followButton);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    /**
     * postData must be a different list from mUserList, because clear runs first and would empty
     * both.
     */
    public void reloadPostData(List<PostUser> postData) {
        mUserList.clear();
        mUserList.addAll(postData);
        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView mProfileImage;
        TextView userName;
        TextView followButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mProfileImage = (CircleImageView) itemView.findViewById(R.id.user_img);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            followButton = (TextView) itemView.findViewById(R.id.follow_button);
        }
    }


    /**
     * Builds a new connection for each request, with base URL SERVER_URL plus "/", a Gson
     * converter and the client from RetrofitConnection.getClient.
     */
    private void followUser(final int targetUserId, final View view, final TextView textView) {
        RetrofitConnection retrofit = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class,
                RetrofitConnection.getClient(mContext));
        retrofit.connection().postFollows(targetUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "follow user id: "+targetUserId);
                Log.d(TAG, "response isSuccessful: "+response.isSuccessful());
                // A response with a non-success status returns quietly and leaves the button and
                // flag unchanged.
                if (!response.isSuccessful()) {
                    return;
                }

                Log.d(TAG, "view user adapter ... follow success");
                // Marking the button selected routes its next tap to the unfollow dialog.
                view.setSelected(true);
                // setting text button
                textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.following_button));
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.dialog_text_color));
                textView.setText(mContext.getString(R.string.user_un_follow_text));

                // change value inside the userList list
                for (int i=0; i < mUserList.size(); i++) {
                    if (targetUserId == mUserList.get(i).getUserId()) {
                        mUserList.get(i).setFollowFlag(true);
                        break;
                    }
                }
                // notify receivers of the update
                Intent broadCastIntent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
                // Receivers registered with LocalBroadcastManager for ACTION_UPDATE learn that
                // follow state changed; the intent carries no extras.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadCastIntent);
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                Log.d(TAG, "Failure in follow user operation");
                // Only this callback gives the user feedback; the onFailure callback above does
                // nothing.
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirror of followUser: it calls deleteFollow and, on success, returns the button to the
     * unfollowed look and clears the flag.
     */
    private void unFollowUser(final int targetUserId, final View view, final TextView textView) {
        RetrofitConnection retrofit = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class,
                RetrofitConnection.getClient(mContext));
        retrofit.connection().deleteFollow(targetUserId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "un follow usr id: "+targetUserId);
                Log.d(TAG, "response isSuccessful: "+response.isSuccessful());
                if (!response.isSuccessful()) {
                    return;
                }

                Log.d(TAG, "view user adapter ... un follow success");
                // Clearing the selected state sends the next tap straight to followUser without
                // the dialog.
                view.setSelected(false);
                // setting text button
                textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow_button));
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
                textView.setText(mContext.getString(R.string.user_follow_text));

                // change value inside the userList list
                for (int i=0; i < mUserList.size(); i++) {
                    if (targetUserId == mUserList.get(i).getUserId()) {
                        mUserList.get(i).setFollowFlag(false);
                        break;
                    }
                }
                // notify receivers of the update
                Intent broadCastIntent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadCastIntent);
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                Log.d(TAG, "unfollow user operation failed");
                Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }



    public void setOnProfileViewRequestListener(OnProfileViewRequestListener listener) {
        this.mListener = listener;
    }

    /**
     * Receives the tapped user's id and name from either the avatar or the name view.
     */
    public interface OnProfileViewRequestListener {
        void onProfileViewClickListener(int userId, String profileName);
    }
}
