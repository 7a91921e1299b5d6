/*
 * Holds an error body from the server: a numeric status read from the JSON key "status" and a
 * message text.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIError {
    @SerializedName("status")
    @Expose
    private int statusCode;

    private String message;

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }
}
