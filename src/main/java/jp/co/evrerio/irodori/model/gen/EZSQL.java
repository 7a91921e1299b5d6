/*
 * Prepares the shared ezsql Connection: it initialises it with the DB name and version, registers
 * the five record classes, then opens it, in that order.
 */
package jp.co.evrerio.irodori.model.gen;

import android.content.Context;

import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.evrerio.irodori.model.DB;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.Connection;

public class EZSQL {
	public static void init(Context context) {
		Connection db = Connection.getInstance();
		db.init(context, DB.NAME, DB.VERSION);
		db.setRecords(Category.class, CircleColor.class, ColorPalette.class,
				MySketch.class, Sketch.class);
		db.open();
	}

}
