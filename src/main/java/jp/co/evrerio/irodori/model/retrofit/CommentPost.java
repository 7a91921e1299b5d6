package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to posting a comment: the new comment's id and its author.
 */
public class CommentPost {

    @SerializedName("commentId")
    @Expose
    private Integer commentId;
    @SerializedName("user")
    @Expose
    private PostUser user;

    public Integer getCommentId() {
        return commentId;
    }

    public PostUser getUser() {
        return user;
    }
}
