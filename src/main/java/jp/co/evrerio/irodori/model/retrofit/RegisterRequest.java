/*
 * Request body whose only content is a User under the JSON key "user", filled through the setter.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterRequest {

    @SerializedName("user")
    @Expose
    private User user;

    public void setUser(User user) {
        this.user = user;
    }
}
