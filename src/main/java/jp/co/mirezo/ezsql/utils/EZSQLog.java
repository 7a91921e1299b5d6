package jp.co.mirezo.ezsql.utils;

import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.Consts;

/**
 * ライブラリ用ログ出力、DEBUG_MODEにより出力制御をする
 * 
 * @see Connection#DEBUG_MODE
 */
public class EZSQLog {

    public static void i(String info) {
        // DEBUG_VERBOSE in DEBUG_MODE gates i, e, w, v and d. DEBUG_QUERY gates q. A DEBUG_MODE of
        // 6 enables both.
        if ((Connection.DEBUG_MODE & Consts.DEBUG_VERBOSE) == Consts.DEBUG_VERBOSE) {
            android.util.Log.i(Consts.TAG, info);
        }
    }

    public static void e(String error) {
        if ((Connection.DEBUG_MODE & Consts.DEBUG_VERBOSE) == Consts.DEBUG_VERBOSE) {
            android.util.Log.e(Consts.TAG, error);
        }
    }

    public static void w(String warning) {
        if ((Connection.DEBUG_MODE & Consts.DEBUG_VERBOSE) == Consts.DEBUG_VERBOSE) {
            android.util.Log.w(Consts.TAG, warning);
        }
    }

    public static void v(String verbose) {
        if ((Connection.DEBUG_MODE & Consts.DEBUG_VERBOSE) == Consts.DEBUG_VERBOSE) {
            android.util.Log.v(Consts.TAG, verbose);
        }
    }

    public static void d(String debug) {
        if ((Connection.DEBUG_MODE & Consts.DEBUG_VERBOSE) == Consts.DEBUG_VERBOSE) {
            android.util.Log.d(Consts.TAG, debug);
        }
    }

    public static void q(String query) {
        // Queries are logged at info level under the same tag, gated by DEBUG_QUERY alone.
        if ((Connection.DEBUG_MODE & Consts.DEBUG_QUERY) == Consts.DEBUG_QUERY) {
            android.util.Log.i(Consts.TAG, query);
        }
    }
}
