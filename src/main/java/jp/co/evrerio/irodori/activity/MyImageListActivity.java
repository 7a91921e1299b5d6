/*
 * Browses the user's saved sketches, in the order getMySketches returns for "DESC", in a
 * multi-page pager whose background color follows the category of the current sketch. Tapping a
 * sketch opens the painting screen for a result. Removing one goes through a confirmation dialog,
 * after which the list is read again and the position is kept or reset. onRestart reloads the list
 * each time the activity comes back and consumes the scroll flag that onActivityResult sets.
 * currentSketch is shared by all these paths as the anchor for the pager position.
 */
package jp.co.evrerio.irodori.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pixplicity.multiviewpager.MultiViewPager;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.MySketchViewAdapter;
import jp.co.evrerio.irodori.fragment.SketchRemoveDialog;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileShareHelper;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.view.PagerBackgroundLayout;
import jp.co.evrerio.irodori.view.ViewToolbar;
import jp.co.mirezo.ezsql.Connection;

public class MyImageListActivity extends MenuToolbarActivity {

    private MySketchViewAdapter adapter;
    private TextView dataCheckView;
    private ArrayList<MySketch> mySketches;
    private ProgressDialog progress;
    private MultiViewPager pictureViewPager;
    private MySketch currentSketch;
    private Category category;
    /**
     * Set by an OK result from the painting screen and cleared by the next onRestart, which then
     * shows the first page instead of the previous sketch.
     */
    private boolean scrollToTop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId so a subclass can swap it while keeping this setup.
        setContentView(getLayoutId());
        // Toolbarをセットする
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

        final PagerBackgroundLayout pagerBackground = (PagerBackgroundLayout) findViewById(R.id.my_Viewpager_bg);
        dataCheckView = (TextView) findViewById(R.id.data_notification);
        pictureViewPager = (MultiViewPager) findViewById(R.id.my_picture_viewpager);

        mySketches = new MySketch(Connection.getInstance()).getMySketches("DESC");
        // With no sketches the pager stays hidden and has no adapter and the notice shows; the
        // adapter is still created because the listener setup below needs it.
        if (mySketches.isEmpty()) {
            pictureViewPager.setVisibility(View.INVISIBLE);
            dataCheckView.setVisibility(View.VISIBLE);
            adapter = new MySketchViewAdapter(this, mySketches);
        } else {
            dataCheckView.setVisibility(View.INVISIBLE);
            pictureViewPager.setVisibility(View.VISIBLE);
            adapter = new MySketchViewAdapter(this, mySketches);
            pictureViewPager.setAdapter(adapter);
            // The pager is on page 0 right after setAdapter, so this is the first sketch, and its
            // category color sets the background without animation.
            currentSketch = adapter.getItem(pictureViewPager.getCurrentItem());
            pagerBackground.setInitBackgroundColor(Color.parseColor(
                    getImageCategoryColor(currentSketch.getSketch().getCategoryId())
            ));
        }

        adapter.setListener(new MySketchViewAdapter.OnSelectedItemListener() {
            @Override
            public void onSelected(MySketch mySketch) {
                currentSketch = mySketch;
                // The request code ties the result back to onActivityResult, where an OK sets the
                // scroll flag.
                Intent intent = new Intent(MyImageListActivity.this, SketchPaintingActivity.getSketchPaintingActivityClass());
                intent.putExtra(Constants.PARAM_MY_SKETCH_ID, currentSketch.getId());
                intent.putExtra(Constants.PARAM_HAS_WORKING_FILE, true);
                startActivityForResult(intent, Constants.SCROLL_REQUEST_CODE);
            }

            @Override
            public void onRemoveClick(MySketch mySketch) {
                SketchRemoveDialog removeDialog = SketchRemoveDialog.newInstance();
                removeDialog.setMySketch(mySketch);
                removeDialog.setOnSketchRemovedListener(new SketchRemoveDialog.OnSketchRemovedListener() {
                    @Override
                    public void onRemove() {
                        // After a removal the list is read again; the sketch that was current
                        // keeps its page if it is still there, otherwise the first sketch becomes
                        // current, and removing the last sketch closes the activity.
                        boolean contain = false;
                        mySketches = new MySketch(Connection.getInstance()).getMySketches("DESC");
                        if (mySketches.size() != 0) {
                            adapter.setItem(mySketches);
                            // Setting the adapter again puts the pager back on page 0, which is
                            // why the position is set again below.
                            pictureViewPager.setAdapter(adapter);
                            for (MySketch fs : mySketches) {
                                // Matched by id rather than by object reference.
                                if (fs.getId() == currentSketch.getId()) {
                                    contain = true;
                                    break;
                                }
                            }

                            if (contain) {
                                pictureViewPager.setCurrentItem(adapter.getItemPosition(currentSketch));
                            } else {
                                currentSketch = mySketches.get(0);
                                pictureViewPager.setCurrentItem(0);
                            }
                            pagerBackground.setInitBackgroundColor(Color.parseColor(
                                    getImageCategoryColor(currentSketch.getSketch().getCategoryId())
                            ));
                        } else {
                            finish();
                        }
                    }
                });
                removeDialog.show(getSupportFragmentManager(), "sketch_delete_dialog");
            }
        });

        pictureViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentSketch in step with swiping and animates the background to the new
                // sketch's category color.
                currentSketch = adapter.getItem(position);
                pagerBackground.performAnimation(Color.parseColor(
                                getImageCategoryColor(currentSketch.getSketch().getCategoryId())
                        ));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        pictureViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Scale is BASE_SCALE plus |(|position| − 1)| / MULTIPLE_SCALE, so a centered page
                // (position 0) gets 1/MULTIPLE_SCALE extra, a neighbor at ±1 gets exactly
                // BASE_SCALE, and pages beyond ±1 grow again.
                page.setScaleX(Constants.BASE_SCALE + Math.abs(Math.abs(position) - 1) / Constants.MULTIPLE_SCALE);
                page.setScaleY(Constants.BASE_SCALE + Math.abs(Math.abs(position) - 1) / Constants.MULTIPLE_SCALE);

            }
        });
    }

    /**
     * Overridable layout hook; any layout returned must still hold every view id that onCreate
     * looks up.
     */
    protected int getLayoutId() {
        return R.layout.activity_my_image_list;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mySketches = new MySketch(Connection.getInstance()).getMySketches("DESC");
        adapter.setItem(mySketches);
        adapter.notifyDataSetChanged();
        pictureViewPager.setAdapter(adapter);
        // The notice shows only while there are no sketches; one made elsewhere shows the pager.
        dataCheckView.setVisibility(mySketches.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        pictureViewPager.setVisibility(mySketches.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // currentSketch is still null if the list was empty at creation, so the first sketch
        // becomes the anchor once one exists.
        if (currentSketch == null && !mySketches.isEmpty()) {
            currentSketch = mySketches.get(0);
        }

        if (scrollToTop) {
            pictureViewPager.setCurrentItem(0);
            scrollToTop = false;
        } else {
            // Otherwise the pager returns to the page of the sketch that was current, since
            // setAdapter put it back on page 0.
            pictureViewPager.setCurrentItem(adapter.getItemPosition(currentSketch));
        }

        // Dismisses any progress dialog still showing and clears the field so it is not dismissed
        // twice.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Reads the category row by id on every call and returns its color string for
     * Color.parseColor; the category field only keeps the last one fetched.
     */
    private String getImageCategoryColor(long id) {
        category = new Category(Connection.getInstance());
        category.setId(id);
        category.fetch();
        return category.getParseColor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A share result deletes the shared cache file on both OK and cancel, while only an OK
        // from the painting screen sets the scroll flag.
        if (requestCode == Constants.SHARE_REQUEST_CODE && (resultCode == Activity.RESULT_OK ||
                resultCode == Activity.RESULT_CANCELED)) {
            FileShareHelper.getInstance(this).deleteCacheFile();
        } else if (requestCode == Constants.SCROLL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            scrollToTop = true;
        }
    }
}
