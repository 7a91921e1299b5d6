/*
 * Gson-mapped user summary holding id, name, gender id, thumbnail, a status code and a restricted
 * flag, each with a plain getter and setter.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

    @SerializedName("userId")
    private Integer userId;
    @SerializedName("userName")
    private String userName;
    @SerializedName("genderId")
    private Integer genderId;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("userStatus")
    private Integer userStatus;
    @SerializedName("restrictedUser")
    private Boolean restrictedUser;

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

    public Integer getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(Integer userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * Returns the raw Boolean, so a missing restrictedUser yields null rather than false.
     */
    public Boolean getRestrictedUser() {
        return restrictedUser;
    }

    public void setRestrictedUser(Boolean restrictedUser) {
        this.restrictedUser = restrictedUser;
    }
}
