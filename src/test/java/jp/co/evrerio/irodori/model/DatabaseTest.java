package jp.co.evrerio.irodori.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mirezo.ezsql.Connection;

import static org.junit.Assert.assertEquals;

/** The local database as BaseApplication opens it: created and seeded from assets/ezsql/data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void opensSeededOnFirstStart() {
        assertEquals(10, new ColorPalette(Connection.getInstance()).getAllPalettes("ASC").size());
        assertEquals(10, new CircleColor(Connection.getInstance()).getColors(1, "ASC").size());
        assertEquals(2, new Category(Connection.getInstance()).getCategory("ASC").size());
    }

    @Test
    public void unreadableCategoryColourIsWhite() {
        Category myWorks = new Category(Connection.getInstance()).getCategory("ASC").get(0);
        myWorks.setPreferenceColor("FFF");
        assertEquals("#FFFFFF", myWorks.getParseColor());
    }
}
