/*
 * Shows a dialog that unlocks content either through a reward video or a purchase, and reports the
 * result to the host activity through UnLockListener. onCreateDialog keeps the Dialog in a field.
 * onViewCreated then wires the buttons, starts loading the ad and starts a one-second poll on a
 * Handler. The ad listener enables Play when the video arrives, and a reward flag set during
 * playback is read when the video closes. Lifecycle calls are forwarded to the ad object, and the
 * poll is removed whenever the fragment is stopped or torn down.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.InternetConnectivityCheck;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAd;
import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAdListener;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardData;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardException;

/**
 * The host activity must implement UnLockListener: onCreate casts it without a check, so any other
 * host fails with a ClassCastException before the view is built.
 */
public class PlayAdToUnlockDialog extends DialogFragment {

    private Button mPlay;
    private TextView mMessage;
    private UnLockListener mListener;
    private ToastPresenter mToast;
    private GNSRewardVideoAd mReward;
    private ImageView spinnerView;
    private Dialog dialog;
    /**
     * The poll task is kept in a field so that each teardown path can remove it with
     * removeCallbacks.
     */
    private Runnable runnable;
    private Handler handler = new Handler();
    /**
     * Counts the poll runs so far; the fifth run and the load-failure callback both test it.
     */
    private int count;
    /**
     * Set when the ad network grants the reward, and read only when the video closes.
     */
    private boolean isRewarded = false;
    /**
     * Read from the arguments in onCreate; it stays false when there are no arguments.
     */
    private boolean isSketchUnlock;


    /**
     * The flag goes in the arguments Bundle rather than a field, so it is still there when the
     * framework re-creates the fragment; onCreate reads it back.
     */
    public static PlayAdToUnlockDialog getNewInstance(boolean isSketchUnlock) {
        PlayAdToUnlockDialog dialog = new PlayAdToUnlockDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean("flag_is_sketch_unlock", isSketchUnlock);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup() is called on the host here, before the view and the ad object exist.
        mListener = (UnLockListener) getActivity();
        mListener.setup();

        if(getArguments() != null){
            isSketchUnlock = getArguments().getBoolean("flag_is_sketch_unlock");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_video_dialog, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerView = (ImageView) view.findViewById(R.id.spinner_view);
        mMessage = (TextView) view.findViewById(R.id.reward_video_play_title);
        mPlay = (Button) view.findViewById(R.id.reward_video_play_button);
        Button mUnlock = (Button) view.findViewById(R.id.close_button);
        mUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button buyButton = (Button) view.findViewById(R.id.buy_button);
        SharedPreferences preferenceService = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The label is the buy text, a space, then the stored price and currency code, each empty
        // when absent; with price 480 and code JPY it ends in "480JPY".
        buyButton.setText(getString(R.string.ad_button_buy) + " " + preferenceService.getString("price", "") + preferenceService.getString("price_code", ""));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.buy();
                dismiss();
            }
        });


        mToast = new ToastPresenter(getActivity().getApplicationContext());
        mListener = (UnLockListener) getActivity();


        // Loading starts at once, and Play stays disabled until rewardVideoAdDidReceiveAd or the
        // fifth poll enables it.
        mReward = new GNSRewardVideoAd("YOUR_PRIVONIA_ZONE_ID", getActivity());
        mReward.setRewardVideoAdListener(mRewardListener);
        mReward.loadRequest();
        disableButton(mPlay);

        // Polls once a second until the ad can be played or the network is lost
        runnable = new Runnable() {
            @Override
            public void run() {
                // The first run is posted with no delay, so count reaches 5 about four seconds
                // later. If the ad still cannot show then, the button is enabled and the task is
                // not reposted. If it can show, the connected branch keeps polling. When the
                // connection is lost, the error text is set and the dialog is closed.
                count ++;
                if(count == 5 && !mReward.canShow()){
                    enableButton(mPlay);
                }else if (InternetConnectivityCheck.isConnected(getActivity())){
                    handler.postDelayed(this, 1000);
                }else{
                    mMessage.setText(getString(R.string.message_network_error));
                    dialog.dismiss();
                }
            }
        };
        handler.postDelayed(runnable, 0);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the ad ready, it is shown and the dialog closed, and the reward arrives
                // later through mRewardListener. Otherwise, when online, the user is told the ad
                // failed and the host is asked to unlock without it; when offline, the click does
                // nothing.
                if (mReward.canShow()) {
                    //Show the ad
                    mReward.show();
                    dialog.dismiss();
                } else {
                    if (InternetConnectivityCheck.isConnected(getActivity())){
                        mToast.showShortToast(getString(R.string.message_ad_video_load_error));
                        mListener.onAdUnavailableUnLockItem();
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so spinnerView is already bound when the raw spinner resource
        // is loaded into it.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(spinnerView);
        Glide.with(this)
                .load(R.raw.spinner)
                .into(imageViewTarget);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field because the poll, the Play button and the reward path all
        // close it through dialog.dismiss(). The no-title feature is requested here, before any
        // content is set on the window, as Window requires.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Callbacks from the ad SDK; they set the Play button state and hand the reward to the host.
     */
    private GNSRewardVideoAdListener mRewardListener = new GNSRewardVideoAdListener() {
        @Override
        public void rewardVideoAdDidReceiveAd(){
            Log.d("GNA", "Received the reward video.");
            enableButton(mPlay);
        }
        @Override
        public void didFailToLoadWithError(GNSVideoRewardException error) {
            Log.d("GNA", "Failed to load the video. (" + error.getAdnetworkName()
                    + " Code: " + error.getCode() + " "
                    + error.getMessage());
            // The host receives the same text as the log: the network name, the code and the
            // message.
            mListener.onFailToLoadWithError("Failed to load the video. (" + error.getAdnetworkName()
                    + " Code: " + error.getCode() + " "
                    + error.getMessage());
            // Once the fifth poll has enabled the button polling has stopped, so it stays enabled.
            if (count < 5) {
                disableButton(mPlay);
            }
        }
        @Override
        public void rewardVideoAdDidStartPlaying(GNSVideoRewardData mediaData) {
            Log.d("GNA", "Video Playing started: (" + mediaData.adName + mediaData.type + ")");
        }
        @Override
        public void didRewardUserWithReward(GNSVideoRewardData reward) {
            Log.d("GNA", "Rewarded: ( " + reward.adName + ")");
            isRewarded = true;
        }
        @Override
        public void rewardVideoAdDidClose(GNSVideoRewardData reward) {
            Log.d("GNA", "Video closed. (" + reward.adName + ")");
            // Closing the video is the point where the reward is reported; a video closed without
            // a reward leaves everything as it is.
            setRewardedListener();
        }
    };

    /**
     * Tells the host of the reward and closes the dialog, but only if didRewardUserWithReward ran
     * earlier.
     */
    private void setRewardedListener() {
        if (isRewarded) {
            mListener.onRewardedWithReward();
            dialog.dismiss();
        }
    }

    /**
     * An alpha animation from 1.0 to 1.0 that is kept after it ends restores full opacity over the
     * 0.45 dimming left by disableButton; the spinner is hidden once the button is enabled.
     */
    private void enableButton(Button btn) {
        btn.setVisibility(View.VISIBLE);
        btn.setEnabled(true);
        btn.setText(getString(R.string.message_play_ad));
        AlphaAnimation alphaUp = new AlphaAnimation(1.0f, 1.0f);
        alphaUp.setFillAfter(true);
        btn.startAnimation(alphaUp);
        if (btn.isEnabled()) {
            spinnerView.setVisibility(View.GONE);
        }
    }

    /**
     * Dims the button to 45 percent with a held alpha animation, and leaves the spinner as it is.
     */
    private void disableButton(Button btn) {
        btn.setEnabled(false);
        btn.setText(getString(R.string.message_ad_video_loading));
        AlphaAnimation alphaUp = new AlphaAnimation(0.45f, 0.45f);
        alphaUp.setFillAfter(true);
        btn.startAnimation(alphaUp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mReward is only set in onViewCreated, hence the null checks in each forwarded lifecycle
        // call.
        if (mReward != null) {
            mReward.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReward != null) {
            mReward.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mReward != null) {
            mReward.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mReward != null) {
            mReward.onStop();
        }
        super.onStop();
        // The poll is also removed on detach, dismiss and view destruction, so the task never runs
        // without the activity or the views it reads.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacks(runnable);
    }


    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(runnable);
    }

    /**
     * Implemented by the host activity. setup is called from onCreate and buy from the buy button.
     * onFailToLoadWithError is called on each load failure, onAdUnavailableUnLockItem when Play is
     * pressed online with no ad ready, and onRewardedWithReward when a rewarded video closes.
     */
    public interface UnLockListener {
        void setup();
        void onRewardedWithReward();
        void onFailToLoadWithError(String msg);
        void onAdUnavailableUnLockItem();
        void buy();
    }
}
