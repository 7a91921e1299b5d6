/*
 * Holds the state the format serializers share: the column map, the record values and a date
 * formatter taken from the Connection instance. OUTPUT_NULL is static, so changing it affects
 * every serializer at once.
 */
package jp.co.mirezo.ezsql.serializer;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

/**
 * クエリの結果をシリアライズするための抽象クラス
 */
public abstract class Serializer implements ISerializer {

    /**
     * 出力結果の区切り文字
     */
    public final static String SEPARATOR = ",";

    /**
     * null(未登録）を出力する場合はtrue 出力しない場合はfalseを設定
     */
    public static Boolean OUTPUT_NULL = true;

    /**
     * レコード設定情報
     */
    protected LinkedHashMap<String, FieldType> columns;

    /**
     * 処理対象
     */
    protected ContentValues cv;

    /**
     * date型のカラムの出力フォーマット
     */
    protected SimpleDateFormat df = Connection.getInstance().getDateTimeFormatter();

    /**
     * @param columns レコード設定情報
     * @param cv 処理対象レコード
     */
    public Serializer(LinkedHashMap<String, FieldType> columns, ContentValues cv) {
        super();
        // The map is held by reference, and its _id entry is then removed from the caller's own
        // map; subclasses write _id themselves ahead of the columns.
        this.columns = columns;
        this.cv = cv;

        // idはカラムとしては出力しない
        this.columns.remove("_id");
    }
}
