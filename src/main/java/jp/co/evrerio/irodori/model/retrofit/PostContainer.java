/*
 * Wraps the single Post found under the JSON key "post"; only a getter reads it.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostContainer {

    @SerializedName("post")
    @Expose
    private Post post;

    public Post getPost() {
        return post;
    }
}
