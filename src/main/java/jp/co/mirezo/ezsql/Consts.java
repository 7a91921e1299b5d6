/*
 * Log tag and debug-level values; the levels are distinct powers of two.
 */
package jp.co.mirezo.ezsql;

public class Consts {
    public static final String TAG = "EZSQL";
    public static final int DEBUG_SILENT = 1;
    public static final int DEBUG_QUERY = 2;
    public static final int DEBUG_VERBOSE = 4;
}
