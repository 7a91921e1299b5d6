package jp.co.evrerio.irodori.network;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one "info" element; the message is HTML.
 */
public class JsonInfo {
    @SerializedName("date")
    private String date;
    @SerializedName("message")
    private String message;

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
