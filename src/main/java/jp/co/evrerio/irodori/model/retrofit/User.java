/*
 * Holds a registering user's fields under their JSON names, with setters to fill them before
 * serialization. Only some fields have getters, so userName, platform and fbToken can be written
 * but not read back through this class.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user sent to register. Unset fields stay null and are left out of the JSON.
 */
public class User {

    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("mailaddress")
    @Expose
    private String mailaddress;
    /**
     * Used for a mail sign-up; a Facebook sign-up sets fbToken instead, as RegisterRequestFb
     * describes.
     */
    @SerializedName("password")
    @Expose
    private String password;
    /**
     * The JSON name is snake case, unlike userName and mailaddress, and the field name copies it
     * as written.
     */
    @SerializedName("device_id")
    @Expose
    private String device_id;
    /**
     * Boxed so that an unset platform stays null and is left out, rather than serializing as 0 the
     * way a primitive int would.
     */
    @SerializedName("platform")
    @Expose
    private Integer platform;
    @SerializedName("fb_token")
    @Expose
    private String fbToken;
    @SerializedName("thumbnailPath")
    @Expose
    private String thumbnailPath;
    @SerializedName("portraitPath")
    @Expose
    private String portraitPath;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getPortraitPath() {
        return portraitPath;
    }

    public void setPortraitPath(String portraitPath) {
        this.portraitPath = portraitPath;
    }
}
