/*
 * Gson-mapped author of a post: id, name, gender id, thumbnail and a follow flag.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostUser {

    /**
     * Every field is boxed and no getter supplies a default, so absent keys come back as null.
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
    @SerializedName("followFlag")
    @Expose
    private Boolean followFlag;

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

    /**
     * Returns the raw Boolean, so a missing followFlag gives null, and unboxing it in a condition
     * throws a NullPointerException.
     */
    public Boolean getFollowFlag() {
        return followFlag;
    }

    public void setFollowFlag(Boolean followFlag) {
        this.followFlag = followFlag;
    }
}
