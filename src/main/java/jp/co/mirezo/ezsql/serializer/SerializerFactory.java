/*
 * Picks the CSV or JSON serializer for a format at construction, and serialize delegates to that
 * choice.
 */
package jp.co.mirezo.ezsql.serializer;

import android.content.ContentValues;

import java.util.LinkedHashMap;

import jp.co.mirezo.ezsql.FieldType;

/**
 * format指定によって出力するSerializerをFactory的に生成、セットする
 */
public class SerializerFactory {

	public static enum OutputFormat {
		CSV, JSON, STRING
	}

	/**
	 * Set once by the constructor; serialize forwards to it.
	 */
	ISerializer serializer;

	public SerializerFactory(OutputFormat format,
			LinkedHashMap<String, FieldType> columns, ContentValues cv) {
		switch (format) {
		case CSV:
			serializer = new CSVSerializer(columns, cv);
			break;
		case JSON:
			serializer = new JSONSerializer(columns, cv);
			break;
		default:
			break;
		}
	}

	public String serialize() {
		return serializer.serialize();
	}

}
