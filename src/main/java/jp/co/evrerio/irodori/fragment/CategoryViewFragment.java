/*
 * Shows the categories read through the shared database Connection in a multi-page pager whose
 * background color follows the centered page, and opens a list screen when a category is tapped.
 * The tap handler picks the screen by category: the fixed my-works id, the fixed favorite id, or
 * any other category, which is passed by its id. defaultSetItem records the selected page so
 * changeThumbnailIfAvailable can rebuild the pages and return to it. A page transformer shrinks
 * pages as they move off center.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pixplicity.multiviewpager.MultiViewPager;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListCategoryImageActivity;
import jp.co.evrerio.irodori.activity.ListFavouriteImageActivity;
import jp.co.evrerio.irodori.activity.ListMyImageActivity;
import jp.co.evrerio.irodori.adapter.CategoryViewAdapter;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.view.PagerBackgroundLayout;
import jp.co.evrerio.irodori.view.ViewToolbar;
import jp.co.mirezo.ezsql.Connection;

public class CategoryViewFragment extends MenuToolbarFragment {
    /**
     * Index of the selected page; starts at 0, set in onPageSelected, and used to restore the page
     * after the adapter is set again.
     */
    private int defaultSetItem = 0;

    private CategoryViewAdapter adapter;
    private MultiViewPager viewPager;
    private ToastPresenter toastPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fragment(画面)でツールバーの設定
        toolbar = (ViewToolbar) view.findViewById(R.id.view_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setFirstTitle(getResources().getString(R.string.category_screen_title));
        toolbar.setSecondTitle(getResources().getString(R.string.category_screen_eng_title));

        viewPager = (MultiViewPager) view.findViewById(R.id.viewpager);
        final PagerBackgroundLayout pagerContainer = (PagerBackgroundLayout) view.findViewById(R.id.viewpager_bg);

        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());

        Category category = new Category(Connection.getInstance());
        ArrayList<Category> lists = category.getCategory("ASC");

        adapter = new CategoryViewAdapter(getActivity(), lists);
        adapter.setListener(new CategoryViewAdapter.OnSelectedItemListener() {
            @Override
            public void onSelected(Category category) {
                Intent intent = null;
                // Special categories are matched on getCategoryId(), while an ordinary category is
                // passed to its list screen by getId().
                if (Category.MyWorksId.equals(category.getCategoryId())) { // マイイメージ
                    intent = new Intent(getActivity(), ListMyImageActivity.class);
                } else if (Category.FavoriteId.equals(category.getCategoryId())) { // お気に入り
                    Sketch sketch = new Sketch(Connection.getInstance());
                    // Favorites open only when at least one sketch exists and a favourite sketch
                    // is available; otherwise a toast is shown and the return skips startActivity.
                    if(sketch.count() <= 0 || !sketch.isFavouriteSketchAvailable()) {
                        toastPresenter.showShortToast(getString(R.string.favorite_list_empty_message));
                        return;
                    } else {
                        intent = new Intent(getActivity(), ListFavouriteImageActivity.class);
                    }
                } else {
                    intent = new Intent(getActivity(), ListCategoryImageActivity.class);
                    intent.putExtra("categoryId", category.getId());
                }

                startActivity(intent);
            }
        });

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(defaultSetItem);
        viewPager.setBackgroundColor(Color.TRANSPARENT);

        // The background starts at the color of the first shown page; Color.parseColor throws
        // IllegalArgumentException if the stored color string cannot be parsed.
        pagerContainer.setInitBackgroundColor(Color.parseColor(adapter.getItem(defaultSetItem).getParseColor()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                defaultSetItem = position;
                // Animates the background toward the new page's color.
                pagerContainer.performAnimation(Color.parseColor(adapter.getItem(position).getParseColor()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Scale falls off linearly with distance from center: position 0 gives
                // normalizedPosition 1 and the largest scale, 0.5 gives 0.5, and 1 or -1 gives 0,
                // leaving just BASE_SCALE.
                final float normalizedPosition = Math.abs(Math.abs(position) - 1);
                page.setScaleX(normalizedPosition / Constants.MULTIPLE_SCALE + Constants.BASE_SCALE);
                page.setScaleY(normalizedPosition / Constants.MULTIPLE_SCALE + Constants.BASE_SCALE);
            }
        });
    }

    /**
     * Returns the same layout that onCreateView inflates.
     */
    protected int getLayoutId() {
        return R.layout.fragment_category_view_pager;
    }

    /**
     * Setting the adapter again makes the pager recreate its pages with fresh thumbnails, and
     * setCurrentItem then returns to the page recorded in defaultSetItem.
     */
    public void changeThumbnailIfAvailable() {
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(defaultSetItem);
    }

    public void toolbarToggleMenu() {
        // Assumes the toolbar has already been assigned in onViewCreated.
        toolbar.toggleMenu();
    }
    public boolean toolbarIsMenuOpen() {
        // Reports false while the toolbar is still null, as before onViewCreated has assigned it.
        return toolbar != null ? toolbar.isMenuOpen() : false;
    }
}
