package jp.co.evrerio.irodori.activity;

import android.os.Bundle;

import java.util.ArrayList;

import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.Connection;

/**
 * Pages through the sketches of one category, given as the "categoryId" extra (the category's row
 * id). Locked sketches, the native ad and the subscription are handled as in the favourites list.
 */
public class ListCategoryImageActivity extends ListFavouriteImageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Category category = new Category(Connection.getInstance());
        category.setId(getCategoryId());
        category.fetch();
        toolbar.setFirstTitle(category.getLocalizedName());
    }

    @Override
    protected ArrayList<Sketch> loadSketches(String order) {
        // The category list keeps its own order (new first, then by difficulty).
        return new Sketch(Connection.getInstance()).getAllSketchInCategory(getCategoryId());
    }

    @Override
    protected boolean isFavouriteList() {
        return false;
    }

    private long getCategoryId() {
        return getIntent().getLongExtra("categoryId", 0);
    }
}
