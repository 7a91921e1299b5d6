/*
 * Profile-screen version of RecyclerViewWithHeaderBaseAdapter. It supplies the four view-holder
 * factories the base calls: the profile header, a two-tab grid/list switcher, a grid photo cell
 * and a full timeline row. The profile data, post list, column count and width go to the base
 * constructor. The user id is stored in the base field mUserId afterwards. The nested holder fills
 * the base tab holder's fields from this screen's layout.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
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

public class TimelineUserProfileAdapter extends RecyclerViewWithHeaderBaseAdapter {
    private static final String TAG = TimelineUserProfileAdapter.class.getSimpleName();

    public TimelineUserProfileAdapter(Context context, Profile profileData, List<TimelinePost> datalist, int columnNum, int width, int userId) {
        super(context, profileData, datalist, columnNum, width);
        // Set only after super returns, so the base constructor runs before mUserId holds this id.
        mUserId = userId;
    }


    @Override
    protected RecyclerView.ViewHolder createHeaderLayout(ViewGroup parent) {
        // Inflate header view from layout
        View headerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_profile_header, parent, false);
        // Uses the base header holder as is; only the layout is specific to this screen.
        return new RecyclerViewWithHeaderBaseAdapter.HeaderViewHolder(headerView);
    }


    @Override
    protected RecyclerView.ViewHolder createTabLayout(ViewGroup parent) {
        // Uses the subclass below so the tab fields are bound to the ids in layout_two_tab.
        return new TimelineTabViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_two_tab, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder createGridItemLayout(ViewGroup parent) {
        // Photo item
        View photoItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_photo_item, parent, false);
        // The grid cell holder receives the base's width and column count along with the view.
        return new RecyclerViewWithHeaderBaseAdapter.ItemViewHolder(photoItem, mWidth, mColumnNum);
    }

    @Override
    protected RecyclerView.ViewHolder createListItemlayout(ViewGroup parent) {
        View timelineItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_timeline_page, parent, false);
        // Full-width row used when the list tab is active, built on the base's TimelineViewHolder.
        return new RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder(timelineItemView);
    }

    /**
     * Assigns the four tab image and frame fields declared on the base TabViewHolder from ids in
     * this screen's tab layout.
     */
    protected class TimelineTabViewHolder extends RecyclerViewWithHeaderBaseAdapter.TabViewHolder {
        public TimelineTabViewHolder(View itemView) {
            super(itemView);
            tabGridImage = (ImageView) itemView.findViewById(R.id.tab_grid_image);
            tabGridFrame = (LinearLayout) itemView.findViewById(R.id.tab_grid_frame);
            tabListImage = (ImageView) itemView.findViewById(R.id.tab_list_image);
            tabListFrame = (LinearLayout) itemView.findViewById(R.id.tab_list_frame);
        }
    }
}
