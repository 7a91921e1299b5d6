/*
 * Gson-mapped record of one blocked user, holding id, name, gender id, thumbnail and a blocking
 * reason code, each exposed through a plain getter and setter pair.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BlockUser {

    /**
     * All fields are boxed types, so a key missing from the JSON leaves the field null, and the
     * getters return that null without any default.
     */
    @SerializedName("userId")
    @Expose
    private Integer userId;
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("genderId")
    @Expose
    private Integer genderId;
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;
    /**
     * Kept as the integer the server sends; nothing here maps it to a meaning.
     */
    @SerializedName("blockingReason")
    @Expose
    private Integer blockingReason;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getGenderId() {
        return genderId;
    }

    public void setGenderId(Integer genderId) {
        this.genderId = genderId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getBlockingReason() {
        return blockingReason;
    }

    public void setBlockingReason(Integer blockingReason) {
        this.blockingReason = blockingReason;
    }
}
