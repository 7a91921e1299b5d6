/*
 * Binds the current user's own profile screen on top of a base adapter that handles a header, a
 * tab row, and grid or list post items. It supplies the layout for each row kind and uses a
 * three-tab row whose holder also finds the bookmark tab. After the base bind, it wires the
 * bookmark tab, and through the header hook it shows the edit-profile button. Every tap is passed
 * to the listener only if one is set and mApiRunning is false, so taps made during a request are
 * dropped.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;

public class MyProfileAdapter extends RecyclerViewWithHeaderBaseAdapter {
    public MyProfileAdapter(Context context, Profile profileData, List<TimelinePost> timelineDataList, int columnNum, int width) {
        super(context, profileData, timelineDataList, columnNum, width);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderLayout(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_profile_header, parent, false);
        return new RecyclerViewWithHeaderBaseAdapter.HeaderViewHolder(v);
    }

    /**
     * Uses the three-tab layout with this adapter's own holder, so the bookmark views exist for
     * onBindViewHolder to wire.
     */
    @Override
    protected RecyclerView.ViewHolder createTabLayout(ViewGroup parent) {
        return new MyProfileAdapter.MyTabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_three_tab, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder createGridItemLayout(ViewGroup parent) {
        // The width and column count are passed to the item holder, which sizes each grid cell
        // from them.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_photo_item, parent, false);
        return new RecyclerViewWithHeaderBaseAdapter.ItemViewHolder(v, mWidth, mColumnNum);
    }

    @Override
    protected RecyclerView.ViewHolder createListItemlayout(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_timeline_page, parent, false);
        return new RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base bind runs first, and the bookmark handlers are added after it, only for tab
        // rows.
        super.onBindViewHolder(holder, position);

        if (holder instanceof MyProfileAdapter.MyTabViewHolder) {
            MyProfileAdapter.MyTabViewHolder tabHolder = (MyTabViewHolder) holder;
            tabHolder.tabBookmarkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made while a request is running are ignored rather than queued.
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectBookmarkTab();
                    }
                }
            });
            // The frame gets the same handler as the icon, so a tap anywhere on the tab selects
            // bookmarks.
            tabHolder.tabBookmarkFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && !mApiRunning) {
                        mListener.onSelectBookmarkTab();
                    }
                }
            });
        }

    }

    @Override
    protected void layoutHeaderProfileEditButton(RecyclerViewWithHeaderBaseAdapter.HeaderViewHolder headerHolder, Profile data) {
        // On one's own profile the edit button is always shown and styled with the edit
        // background; a tap opens the editor through the listener.
        headerHolder.profileEditBtn.setVisibility(View.VISIBLE);
        headerHolder.profileEditBtn.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_profile_edit_btn));
        headerHolder.profileEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && !mApiRunning) {
                    mListener.onSelectEditProfileBtn();
                }
            }
        });
    }

    /**
     * Assigns the tab view fields declared in the base TabViewHolder after the base constructor
     * runs, so the views found here, including the two bookmark views, are what binding uses.
     */
    protected class MyTabViewHolder extends RecyclerViewWithHeaderBaseAdapter.TabViewHolder {

        public MyTabViewHolder(View itemView) {
            super(itemView);
            tabGridImage = (ImageView) itemView.findViewById(R.id.tab_grid_image);
            tabGridFrame = (LinearLayout) itemView.findViewById(R.id.tab_grid_frame);
            tabListImage = (ImageView) itemView.findViewById(R.id.tab_list_image);
            tabListFrame = (LinearLayout) itemView.findViewById(R.id.tab_list_frame);
            tabBookmarkImage = (ImageView) itemView.findViewById(R.id.tab_bookmark_image);
            tabBookmarkFrame = (LinearLayout) itemView.findViewById(R.id.tab_bookmark_frame);
        }
    }

}
