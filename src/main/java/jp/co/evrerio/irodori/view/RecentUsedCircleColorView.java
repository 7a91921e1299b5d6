/*
 * A vertical list of recently used circle colors, loaded from AppPreference into a RecyclerView
 * adapter. Tapping a row records its position, marks it in the adapter and passes that color to
 * the registered listener. selectedStatus tells callers whether the current selection came from
 * this list, and resetSelectedColorPosition clears it. invalidateRecentlyUsedColorView reloads the
 * list from preferences and hands it to the adapter.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.RecentlyUsedCircleColorAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.RecyclerItemClickListener;
import jp.co.evrerio.irodori.model.RecentCircleColor;

public class RecentUsedCircleColorView extends LinearLayout {
    private View                                   mView;
    private RecyclerView                           mRecyclerView;
    private RecentlyUsedCircleColorAdapter         mAdapter;
    private ArrayList<RecentCircleColor>           mColorList;
    /**
     * The position tapped last; it is 0 before any tap and is read by
     * getSelectedRecentlyUsedColor.
     */
    private int                                    mSelectedPosition;
    /**
     * Becomes true only after a tap while a listener is registered.
     */
    private boolean                                selectedStatus = false;
    private RecentlyUsedCircleColorClickListener   mListener;
    private Context                                mContext;
    private static final String TAG = RecentUsedCircleColorView.class.getSimpleName();

    public RecentUsedCircleColorView(Context context) {
        super(context,null);
    }

    public RecentUsedCircleColorView(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.recently_used_circle_color_view,this);

        initViews(mView);

    }

    private void initViews(View view) {
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recently_used_color_recycler_view);
        mColorList = AppPreference.getRecentlyUsedCircleColor(mContext);
        Log.d(TAG, "initViews: mColorList size" + mColorList.size());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(),LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that adapter content changes do not alter its own size.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new RecentlyUsedCircleColorAdapter(mContext,mColorList);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, mRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                /**
                 * If user click on the color, update the adapter
                 * Update the current position
                 * Update the selection
                 * */
                mSelectedPosition = position;
                mAdapter.setRecentlySelectedUsedColorPosition(position);

                // With no listener, the adapter still marks the row, but selectedStatus stays
                // false.
                if (mListener != null) {
                    mListener.onClickOnRecentlyUsedColor(mColorList.get(position));
                    selectedStatus = true;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    /**
     * Only one listener is held; a new one replaces any previous one.
     */
    public void setOnRecentlyUsedCircleColorClickListener(RecentlyUsedCircleColorClickListener listener) {
        if(mListener != null) {
            mListener = null;
        }
        mListener = listener;
    }


    /**
     * Passes -1 to the adapter and clears the flag, but mSelectedPosition keeps its last value.
     * This does nothing when the adapter was never created.
     */
    public void resetSelectedColorPosition() {
        if (mAdapter != null) {
            mAdapter.setRecentlySelectedUsedColorPosition(-1);
            //Status of selection, user when not selecting from this container
            selectedStatus = false;
        }
    }

    /**
     * The old list is emptied, then replaced by a fresh copy from preferences, which is given to
     * the adapter.
     */
    public void invalidateRecentlyUsedColorView() {
        if (mColorList != null)
            mColorList.clear();


        mColorList = AppPreference.getRecentlyUsedCircleColor(mContext);
        mAdapter.setRecentlyUsedColorList(mColorList);

    }

    /**
     *
     * @return Selection status of color from the container
     */
    public boolean isRecentlyUsedColorSelected() {
        return selectedStatus;
    }


    /**
     * Before any tap this reads index 0. On an empty list, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public RecentCircleColor getSelectedRecentlyUsedColor() {
        return mColorList.get(mSelectedPosition);
    }

    public interface RecentlyUsedCircleColorClickListener {
        void onClickOnRecentlyUsedColor(RecentCircleColor color);
    }
}
