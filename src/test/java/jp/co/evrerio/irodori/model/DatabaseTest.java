/*
 * Checks the database that opens with the application: the seeded row counts, a join that matches
 * nothing, JSON escaping, the lower end of a range and the fallback colour.
 */
package jp.co.evrerio.irodori.model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.model.BaseUnits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The local database as BaseApplication opens it: created and seeded from assets/ezsql/data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void opensSeededOnFirstStart() {
        // The seed gives 10 palettes, 10 colours in palette 1 and 2 categories.
        assertEquals(10, new ColorPalette(Connection.getInstance()).getAllPalettes("ASC").size());
        assertEquals(10, new CircleColor(Connection.getInstance()).getColors(1, "ASC").size());
        assertEquals(2, new Category(Connection.getInstance()).getCategory("ASC").size());
    }

    @Test
    public void aJoinedQueryWithNoRowsLeavesNoJoinBehind() {
        CircleColor colors = new CircleColor(Connection.getInstance());
        ColorPalette none = new ColorPalette(Connection.getInstance());
        // An id no seeded palette has, as the empty fetchAll below shows.
        none.setId(99);
        colors.with(none);
        assertEquals(0, colors.fetchAll().size());
        // The same object still returns all 10 colours afterwards, so the empty join from with()
        // was not kept.
        assertEquals(10, colors.getColors(1, "ASC").size());
    }

    @Test
    public void recordJsonKeepsQuotedText() throws Exception {
        Category category = new Category(Connection.getInstance());
        category.setCategoryName("Tom's \"cats\"\n");
        assertEquals("Tom's \"cats\"\n", new JSONObject(category.toJSON()).getString("category_name"));
    }

    @Test
    public void rangeWithAnIntervalBelowAHundredthIsTheMinimum() {
        // An interval of 0.001 is below 0.01, so the range is only its minimum, 0.
        assertArrayEquals(new String[]{"0.0"}, new BaseUnits(Connection.getInstance(), 0, 1, 0.001f).getRange());
    }

    @Test
    public void unreadableCategoryColourIsWhite() {
        Category myWorks = new Category(Connection.getInstance()).getCategory("ASC").get(0);
        // A three-digit code cannot be parsed, so getParseColor falls back to white.
        myWorks.setPreferenceColor("FFF");
        assertEquals("#FFFFFF", myWorks.getParseColor());
    }
}
