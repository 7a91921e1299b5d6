package jp.co.mirezo.ezsql.serializer;

import android.content.ContentValues;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.mirezo.ezsql.FieldType;

import org.json.JSONObject;

/**
 * クエリの結果をJSON出力用にシリアライズ
 */
public class JSONSerializer extends Serializer {

    /**
     * @param columns レコード設定情報
     * @param cv 処理対象レコード
     */
    public JSONSerializer(LinkedHashMap<String, FieldType> columns, ContentValues cv) {
        super(columns, cv);
    }

    @Override
    public String serialize() {

        StringBuilder out = new StringBuilder();

        // The output has the shape {"_id":5,"name":"abc","count":3}, with keys and text values
        // quoted and escaped as JSON strings.
        out.append("\"_id\":");

        // _id が無い場合は -1 を出力する
        String id = cv.getAsLong("_id") == null ? "" : "" + cv.getAsLong("_id");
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

            // The value stays null for a missing value when OUTPUT_NULL is true. A non-text column
            // then appends the text null, and a TEXT or DATE column appends "".
            String val = null;
            if (cv.getAsString(columnMap.getKey()) != null) {
                val = cv.getAsString(columnMap.getKey());
            } else {
                // OUTPUT_NULL が true -> null(未登録）を出力する場合
                if (OUTPUT_NULL) {
                    // nullのままとしておく
                } else {
                    // OUTPUT_NULL が false -> null（未登録）を出力しない
                    continue;
                }
            }

            // The comma goes before each field, so the id needs none and no trailing comma
            // appears.
            out.append(",");

            // DATE型はエポック秒で保持されているため、フォーマットして出力
            if (type.equals(FieldType.DATE) && cv.getAsLong(columnName) != null) {
                java.sql.Date date = new java.sql.Date(cv.getAsLong(columnName) * 1000);
                val = df.format(date);
            }

            out.append(JSONObject.quote(columnMap.getKey()) + ":");

            if (type.equals(FieldType.TEXT) || type.equals(FieldType.DATE)) {
                // JSON処理の為の"による文字列括りとエスケープをつける
                if (val == null) {
                    val = "";
                }
                out.append(JSONObject.quote(val));
            } else {
                out.append(val);
            }
        }

        return "{" + out + "}";
    }
}
