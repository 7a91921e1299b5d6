/*
 * Shows the profile settings menu: a toolbar with a back icon over a one-entry list whose only
 * item opens the password reset screen. It extends UpdateReceiverFragment and gives most update
 * callbacks empty bodies; post deletion and blocking pass false to setUpdateFlag.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ResettingPasswordActivity;

public class ProfileSettingsMenuFragment extends UpdateReceiverFragment {

    private OnProfileChangeDisplayListener mListener;
    private OnProfileBackBtnPress mBackListener;
    private ListView mListView;
    private ImageView mBackBtn;
    private Toolbar mToolbar;
    private String[] mMenuList;

    public static ProfileSettingsMenuFragment newInstance() {

        ProfileSettingsMenuFragment fragment = new ProfileSettingsMenuFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As in the other profile fragments, a host that lacks an interface leaves that listener
        // null, and the back icon then does nothing.
        try {
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnProfileBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile_settings_menu, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    private void initView(View view) {

        mBackBtn = (ImageView) view.findViewById(R.id.icon_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBackListener != null) {
                    mBackListener.onProfileBack();
                }
            }
        });

        // The toolbar becomes the support action bar with its title hidden; the host must be an
        // AppCompatActivity, or the cast throws.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView = (ListView) view.findViewById(R.id.list_view);
        // Positions in this array match the index i checked by the click handler below; position 0
        // is the only one handled.
        mMenuList = new String[]{getString(R.string.resetting_password)};
        mListView.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mMenuList));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    Intent intent = new Intent(getActivity(), ResettingPasswordActivity.class);
                    startActivity(intent);
                    // Passing 0 and 0 replaces the default activity transition with none, so the
                    // reset screen appears without animation.
                    getActivity().overridePendingTransition(0,0);
                }

            }
        });
    }

    @Override
    public void updateTask() {
    }

    /**
     * A deleted post or a blocked user passes false to the base class's update flag, while likes,
     * bookmarks and comments change nothing on this screen.
     */
    @Override
    public void execPostDelete(int postId) {
        setUpdateFlag(false);
    }

    @Override
    public void execLike(int postId, boolean isLike, int likeCount) {
    }

    @Override
    public void execBookmark(int postId, boolean isBookmark) {
    }

    @Override
    public void execComment(int postId, String users, String comments, int commentCount) {
    }

    @Override
    public void execBlock(int userId) {
        setUpdateFlag(false);
    }
}
