package jp.co.mirezo.ezsql.tags;

/**
 * 日付を保持するオブジェクトのインタフェース
 */
public interface IDateHolder {

    /**
     * レコード情報として保持する日付を返す。
     * 
     * @return レコードの日付情報
     */
    public java.util.Date getDate();
}
