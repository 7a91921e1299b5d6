/*
 * Wraps the UserInfo found under the JSON key "user"; Gson fills it and the getter reads it.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoContainer {

    @SerializedName("user")
    @Expose
    private UserInfo user;

    public UserInfo getUser() {
        return user;
    }
}
