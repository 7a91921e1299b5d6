/*
 * Gson-mapped login response holding a user id, a success flag and an error code.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Login {
    @SerializedName("userId")
    @Expose
    private Integer userId = null;

    @SerializedName("status")
    @Expose
    private Boolean status = null;

    @SerializedName("errorCode")
    @Expose
    private String errorCode;


    /**
     * A missing userId reads as 0 and a missing status as false, so callers never unbox null;
     * errorCode stays null when absent.
     */
    public int getUserId() {
        return (userId == null) ? 0 : userId.intValue();
    }

    public boolean getStatus() {
        return (status == null) ? false : status.booleanValue();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
