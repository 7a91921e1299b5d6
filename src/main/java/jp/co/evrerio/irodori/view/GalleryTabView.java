/*
 * Shows a row of four tab buttons whose ids are fixed in TAB_IDS. The array index of each id is
 * the tab position, and convertTabMode turns a clicked view back into one of the TAB_ constants. A
 * user click first asks the listener's onSelect for permission. Only a true answer runs
 * changeSelection, which marks one tab selected, clears the others, records currentTabId and then
 * reports onSelected. Changes made in code through changeSelectTab or setCurrentTabId go straight
 * to changeSelection and skip the onSelect check.
 */
package jp.co.evrerio.irodori.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.evrerio.irodori.R;

public class GalleryTabView extends LinearLayout {

    public static final int TAB_HOME = 0;
    public static final int TAB_SEARCH = 1;
    public static final int TAB_TIMELINE = 2;
    public static final int TAB_PROFILE = 3;
    /**
     * Order matters: position i must match the TAB_ constant of the same value, because
     * changeSelectTab indexes this array by mode and getCurrentTabPosition returns the index.
     */
    private static int[] TAB_IDS = {
            R.id.tab_home,
            R.id.tab_gallery,
            R.id.tab_timeline,
            R.id.tab_profile
    };
    private Context context;
    private int tabSelector;
    /**
     * Holds a view id from TAB_IDS, not a position. It starts at 0, which matches no entry, so
     * getCurrentTabPosition reports 0 until a tab is chosen.
     */
    private int currentTabId = 0;
    private TabSelectListener listener;

    public GalleryTabView(Context context) {
        super(context);
        initializeView(context, null);
    }

    public GalleryTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }

    public GalleryTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GalleryTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeView(context, attrs);
    }

    private void initializeView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context
                    .obtainStyledAttributes(attrs, R.styleable.GalleryTab);
            // -1 marks that no selector drawable was given in XML.
            tabSelector = typedArray.getResourceId(R.styleable.GalleryTab_gt_tabSelector, -1);
            typedArray.recycle();
        }
        LayoutInflater.from(context).inflate(R.layout.view_gallery_tab, this);
        // Runs after inflation because setTabSelectorResource looks the tab views up by id.
        if (tabSelector != -1) {
            setTabSelectorResource(tabSelector);
        }
        
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, or after onDetachedFromWindow clears it, clicks never change
                // the selection.
                boolean canGoTapTab = false;
                if (listener != null)
                    canGoTapTab = listener.onSelect(convertTabMode(view));
                if (canGoTapTab)
                    changeSelection(view);
            }
        };


        for (int cont = 0, lenCont = TAB_IDS.length; cont < lenCont ; cont++ ) {
            findViewById(TAB_IDS[cont]).setOnClickListener(onClickListener);
        }
    }

    public void setTabSelected(View view) {
        view.setSelected(true);
        // The selected state comes from view, but currentTabId does not. It stays as it was when
        // it matches a tab, and otherwise becomes the first tab's id, since getCurrentTabPosition
        // falls back to 0.
        final int currentItem = getCurrentTabPosition();
        currentTabId = TAB_IDS[currentItem];
    }

    private int convertTabMode(View view) {
        int buttonMode;
        switch (view.getId()) {
            case R.id.tab_home:
                buttonMode = TAB_HOME;
                break;
            case R.id.tab_gallery:
                buttonMode = TAB_SEARCH;
                break;
            case R.id.tab_timeline:
                    buttonMode = TAB_TIMELINE;
                break;
            case R.id.tab_profile:
                    buttonMode = TAB_PROFILE;
                break;
            default:
                // Any id that is not one of the four tabs maps to TAB_HOME.
                buttonMode = TAB_HOME;
        }
        return buttonMode;
    }

    private void changeSelection(View view) {
        // A view that is not among the tabs deselects every tab and leaves currentTabId unchanged,
        // yet onSelected still fires, with TAB_HOME.
        for (int cont = 0, lenCont=TAB_IDS.length; cont < lenCont ; cont++ ) {
            if (view.getId() == TAB_IDS[cont]) {
                view.setSelected(true);
                currentTabId = TAB_IDS[cont];
            } else {
                findViewById(TAB_IDS[cont]).setSelected(false);
            }
        }
        if(listener != null)
        listener.onSelected(convertTabMode(view));
    }

    /**
     * mode is used directly as an array index, so only 0 to 3 are valid. This path skips the
     * onSelect veto.
     */
    public void changeSelectTab(int mode) {
        final View view = findViewById(TAB_IDS[mode]);
        changeSelection(view);
    }

    public void setTabSelectListener(TabSelectListener listener) {
        this.listener = listener;
    }

    public void setTabSelectorResource(int resId) {
        for (int id : TAB_IDS) {
            findViewById(id).setBackgroundResource(resId);
        }
    }

    public int getCurrentTabId() { return this.currentTabId; }

    public int getCurrentTabPosition() {
        for(int cont = 0, lenCont = TAB_IDS.length; cont < lenCont ; cont ++) {
            int id = TAB_IDS[cont];
            if (currentTabId == id) return cont;
        }
        // 0 is also returned when currentTabId matches no tab, so the result cannot tell the first
        // tab from no selection.
        return 0;
    }

    public void setCurrentTabId(int tabId) {
        final View view = findViewById(tabId);
        // An id not found under this view is ignored.
        if (view != null) changeSelection(view);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final int childCount = getChildCount();
        for (int cont = 0; cont < childCount; cont++) {
            final View child = getChildAt(cont);
            if (child instanceof ImageButton) {
                // Resource 0 clears the drawable. Only direct ImageButton children are visited;
                // deeper descendants keep theirs.
                child.setBackgroundResource(0);
                ((ImageButton)child).setImageResource(0);
            }
        }
        setBackgroundResource(0);
        // Once cleared, the listener must be set again after the view is reattached, or tab clicks
        // are ignored.
        listener = null;
        context = null;
    }

    public interface TabSelectListener {
        /**
         * Called tab change somewhere(onClick in this class)
         * Return value control changing tab by user
         * @param tabMode Please Compare with static variables
         * @return can go next tab mode
         */
        boolean onSelect(int tabMode);

        /**
         * Called after tab selected
         * this callback is called from {#changeSelection}
         * @param tabMode Please Compare with static variables
         */
        void onSelected(int tabMode);
    }
}
