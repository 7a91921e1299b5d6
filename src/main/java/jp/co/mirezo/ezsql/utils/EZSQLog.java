package jp.co.mirezo.ezsql.utils;

import jp.co.mirezo.ezsql.Connection;

/**
 * ライブラリ用ログ出力、DEBUG_MODEにより出力制御をする
 * 
 * @see Connection#DEBUG_MODE
 */
public class EZSQLog {

    public static void i(String info) {
        // Bit 4 of DEBUG_MODE gates i, e, w, v and d. Bit 2 gates q. A DEBUG_MODE of 6 enables
        // both.
        if ((Connection.DEBUG_MODE & 4) == 4) {
            android.util.Log.i("EZSQL", info);
        }
    }

    public static void e(String error) {
        if ((Connection.DEBUG_MODE & 4) == 4) {
            android.util.Log.e("EZSQL", error);
        }
    }

    public static void w(String warning) {
        if ((Connection.DEBUG_MODE & 4) == 4) {
            android.util.Log.w("EZSQL", warning);
        }
    }

    public static void v(String verbose) {
        if ((Connection.DEBUG_MODE & 4) == 4) {
            android.util.Log.v("EZSQL", verbose);
        }
    }

    public static void d(String debug) {
        if ((Connection.DEBUG_MODE & 4) == 4) {
            android.util.Log.d("EZSQL", debug);
        }
    }

    public static void q(String query) {
        // Queries are logged at info level under the same tag, gated by bit 2 alone.
        if ((Connection.DEBUG_MODE & 2) == 2) {
            android.util.Log.i("EZSQL", query);
        }
    }
}
