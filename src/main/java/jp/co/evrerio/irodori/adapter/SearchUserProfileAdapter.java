/*
 * Supplies the view holders for a profile screen whose rows are a header, a tab bar, and posts
 * shown as either grid cells or list items. The base adapter it extends asks for each row kind
 * through the four create methods, and this class inflates a layout for each one. It also records
 * the id of the profile's user in an inherited field.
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

public class SearchUserProfileAdapter extends RecyclerViewWithHeaderBaseAdapter
{
    private final static String TAG = SearchUserProfileAdapter.class.getSimpleName();

    /**
     * Binds the grid and list tab icons and their frames from the two-tab layout into fields
     * inherited from TabViewHolder.
     */
    protected class SearchTabViewHolder extends TabViewHolder
    {
        public SearchTabViewHolder(View itemView) {
            super(itemView);

            tabGridImage = (ImageView) itemView.findViewById(R.id.tab_grid_image);
            tabGridFrame = (LinearLayout) itemView.findViewById(R.id.tab_grid_frame);
            tabListImage = (ImageView) itemView.findViewById(R.id.tab_list_image);
            tabListFrame = (LinearLayout) itemView.findViewById(R.id.tab_list_frame);
        }
    }

    public SearchUserProfileAdapter(Context context, Profile profileData, List<TimelinePost> data, int column, int width, int userId) {
        super(context, profileData, data, column, width);
        // Set after the base constructor has run, so that constructor cannot see the user id.
        mUserId = userId;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderLayout(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_profile_header,
                parent, false);

        return new HeaderViewHolder(view);
    }

    @Override
    protected RecyclerView.ViewHolder createTabLayout(ViewGroup parent) {
        return new SearchTabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_two_tab,
                parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder createGridItemLayout(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_photo_item,
                parent, false);

        // The width and column count go to the holder along with the inflated photo cell.
        return new ItemViewHolder(view, mWidth,mColumnNum);
    }

    @Override
    protected RecyclerView.ViewHolder createListItemlayout(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_timeline_page,
                parent, false);

        // List rows reuse the timeline page layout.
        return new TimelineViewHolder(view);
    }
}
