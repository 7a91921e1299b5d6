/*
 * Pages through a list of sketches, favourites by default, in a multi-view pager whose background
 * takes the colour of the current sketch's category. loadSketches supplies the list and
 * isFavouriteList decides whether pages offer removal. Tapping a page opens that sketch through
 * SketchPaintingNavigator. A removal in SketchRemoveDialog, or a return to the screen through
 * onRestart, runs checkData: it reloads the list, keeps the current sketch if it is still present
 * or falls back to the first, and finishes when the list is empty. Each change of currentSketch is
 * followed by getImageCategory before category's colour is used.
 */
package jp.co.evrerio.irodori.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pixplicity.multiviewpager.MultiViewPager;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.SketchViewAdapter;
import jp.co.evrerio.irodori.fragment.SketchRemoveDialog;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.SketchPaintingNavigator;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.view.PagerBackgroundLayout;
import jp.co.evrerio.irodori.view.ViewToolbar;
import jp.co.mirezo.ezsql.Connection;

public class FavouriteImageActivity extends MenuToolbarActivity {

    private MultiViewPager favouriteViewPager;

    private PagerBackgroundLayout pagerContainer;
    protected SketchViewAdapter viewAdapter;
    /**
     * Sketch of the page in view; getImageCategory reads its category id.
     */
    protected Sketch currentSketch;
    private ArrayList<Sketch> favouriteSketches;
    /**
     * Rebuilt by getImageCategory whenever currentSketch changes.
     */
    private Category category;
    protected SketchPaintingNavigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        toolbar = (ViewToolbar) findViewById(R.id.view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setOnBackClickListener(new ViewToolbar.OnBackClickListener() {
            @Override
            public void onBack() {
                onBackPressed();
            }
        });
        toolbar.setBackIcon();

        navigator = new SketchPaintingNavigator(this);
        pagerContainer = (PagerBackgroundLayout) findViewById(R.id.favourite_viewpager_bg);
        favouriteViewPager = (MultiViewPager) findViewById(R.id.favourite_viewpager);

        // The first load asks loadSketches for "DESC" order.
        favouriteSketches = loadSketches("DESC");
        viewAdapter = new SketchViewAdapter(this, favouriteSketches, isFavouriteList());
        // Overridable so a subclass can change what tapping a page does.
        setListenerOnAdapter();

        viewAdapter.setFavouriteSketchRemoveClickListener(new SketchViewAdapter.OnFavouriteSketchRemoveClickListener() {
            @Override
            public void onClick(Sketch sketch) {
                SketchRemoveDialog srd = SketchRemoveDialog.newInstance();
                srd.setFavouriteSketch(sketch);
                srd.setOnSketchRemovedListener(new SketchRemoveDialog.OnSketchRemovedListener() {
                    @Override
                    public void onRemove() {
                        // After a removal the list is reloaded and the pager rebuilt, or the
                        // screen closes if nothing remains.
                        checkData();
                    }
                });
                srd.show(getSupportFragmentManager(), "sketch_delete_dialog");
            }
        });

        favouriteViewPager.setAdapter(viewAdapter);
        // currentSketch must be set here because getImageCategory reads it next.
        currentSketch = viewAdapter.getItem(favouriteViewPager.getCurrentItem());

        getImageCategory();
        // The first colour is set without animation; page changes animate instead.
        pagerContainer.setInitBackgroundColor(Color.parseColor(category.getParseColor()));

        favouriteViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentSketch = viewAdapter.getItem(favouriteViewPager.getCurrentItem());
                getImageCategory();
                // set background transition color
                pagerContainer.performAnimation(Color.parseColor(category.getParseColor()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        favouriteViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // set scale size for pager view
                float normalizedposition = Math.abs(Math.abs(position) - 1);
                page.setScaleX(normalizedposition / Constants.MULTIPLE_SCALE + Constants.BASE_SCALE);
                page.setScaleY(normalizedposition / Constants.MULTIPLE_SCALE + Constants.BASE_SCALE);
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.activity_favourite_image;
    }

    /**
     * The sketches to page through; a subclass can supply another list.
     */
    protected ArrayList<Sketch> loadSketches(String order) {
        return new Sketch(Connection.getInstance()).getFavouriteSketch(order);
    }

    /**
     * Whether the pages offer removal from the favourites.
     */
    protected boolean isFavouriteList() {
        return true;
    }

    protected void setListenerOnAdapter() {
        viewAdapter.setListener(new SketchViewAdapter.OnSelectedItemListener() {
            @Override
            public void onSelected(Sketch sketch) {

                currentSketch = sketch;
                navigator.startSketchActivity(currentSketch.getId());
            }
        });
    }

    /**
     * Reloads the sketches and restores the pager position and background colour, or finishes the
     * activity when the reloaded list is empty.
     */
    private void checkData() {
        favouriteSketches = loadSketches("ASC");
        if (favouriteSketches.size() != 0) {
            viewAdapter.setItem(favouriteSketches);
            // Setting the adapter again makes the pager redraw from the new list.
            favouriteViewPager.setAdapter(viewAdapter);

            boolean found = false;
            for (Sketch fs: favouriteSketches) {
                // Sketches are matched by id because the list was just reloaded.
                if (fs.getId() == currentSketch.getId()) {
                    found = true;
                    break;
                }
            }

            if (found) {
                favouriteViewPager.setCurrentItem(viewAdapter.getItemPosition(currentSketch));
            } else {
                // If the current sketch was removed, the first sketch becomes current.
                currentSketch = favouriteSketches.get(0);
                favouriteViewPager.setCurrentItem(0);
            }

            getImageCategory();
            pagerContainer.setInitBackgroundColor(Color.parseColor(category.getParseColor()));
        }else{
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return so changes made while the screen was stopped are shown.
        checkData();
    }

    private void getImageCategory() {
        // Creates a Category on the shared connection; fetch loads the record whose id was set
        // from currentSketch.
        category = new Category(Connection.getInstance());
        category.setId(currentSketch.getCategoryId());
        category.fetch();
    }
}
