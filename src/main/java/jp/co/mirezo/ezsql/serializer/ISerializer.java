/*
 * Contract shared by the CSV and JSON serializers: render one record as text.
 */
package jp.co.mirezo.ezsql.serializer;

public interface ISerializer {

    public String serialize();

}
