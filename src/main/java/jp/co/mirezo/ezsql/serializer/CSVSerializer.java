/*
 * Turns one record into a single CSV line: the _id value first, then each configured column in map
 * order, with TEXT and DATE values wrapped in quotes. Missing values become empty fields or are
 * dropped, depending on the shared OUTPUT_NULL flag. DATE values are held as epoch seconds and
 * formatted with the inherited df.
 */
package jp.co.mirezo.ezsql.serializer;

import android.content.ContentValues;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.mirezo.ezsql.FieldType;

/**
 * クエリの結果をCSV出力用にシリアライズ
 */
public class CSVSerializer extends Serializer {

    /**
     * @param columns レコード設定情報
     * @param cv 処理対象レコード
     */
    public CSVSerializer(LinkedHashMap<String, FieldType> columns, ContentValues cv) {
        super(columns, cv);
    }

    @Override
    public String serialize() {

        StringBuilder out = new StringBuilder();

        // _id が無い場合は -1 を出力する
        String id = cv.getAsLong("_id") == null ? "" : "" + cv.getAsLong("_id");
        // A missing _id yields -1, so the line always starts with an id field; for example, _id 5
        // starts the line with 5.
        if (id.equals("")) {
            out.append("-1");
        } else {
            out.append(id);
        }

        Iterator<Map.Entry<String, FieldType>> it = columns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FieldType> columnMap = it.next();
            String columnName = columnMap.getKey();
            FieldType type = columnMap.getValue();

            // With OUTPUT_NULL false, a missing column is skipped along with its separator, so
            // later values shift left and lines can differ in field count.
            String val = "";
            if (cv.getAsString(columnMap.getKey()) != null) {
                val = cv.getAsString(columnMap.getKey());
            } else {
                // OUTPUT_NULL が true -> null(未登録）を出力する場合
                if (OUTPUT_NULL) {
                    // nullは空文字に置き換え
                } else {
                    // OUTPUT_NULL が false -> null（未登録）を出力しない
                    continue;
                }
            }

            out.append(SEPARATOR);

            // DATE型はエポック秒で保持されているため、フォーマットして出力
            if (type.equals(FieldType.DATE) && cv.getAsLong(columnName) != null) {
                // Seconds times 1000 gives the milliseconds java.sql.Date expects, so 60 becomes
                // 60000.
                java.sql.Date date = new java.sql.Date(cv.getAsLong(columnName) * 1000);
                val = df.format(date);
            }

            if (type.equals(FieldType.TEXT) || type.equals(FieldType.DATE)) {
                out.append(escapeDoubleQuote(val));
            } else {
                out.append(val);
            }
        }

        return out.toString();
    }

    /**
     * CSV出力の為のエスケープ処理
     *
     * @param val 変換対象値
     * @return エスケープ済み文字列
     */
    private String escapeDoubleQuote(String val) {
        if (val == null) {
            val = "";
        }

        // Inner quotes are doubled and the whole value is wrapped, so a"b becomes "a""b".
        return "\"" + val.replaceAll("\"", "\"\"") + "\"";
    }

}
