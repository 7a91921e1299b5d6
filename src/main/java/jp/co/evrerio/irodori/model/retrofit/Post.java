/*
 * Gson-mapped post with a nested PostUser author, message, timestamp, like and comment counts,
 * resource path, like and bookmark flags, a list of Comment objects, report reason and platform.
 * Getters for the counts and flags replace a missing value with 0 or false, while the other
 * getters return the stored value, which may be null.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Post {

    @SerializedName("postId")
    @Expose
    private Integer postId;
    /**
     * Built from the nested JSON "user" object; null when that key is absent.
     */
    @SerializedName("user")
    @Expose
    private PostUser user;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Kept as the server's string; no date parsing happens here.
     */
    @SerializedName("postedAt")
    @Expose
    private String postedAt;
    @SerializedName("likeCount")
    @Expose
    private Integer likeCount;
    @SerializedName("resourcePath")
    @Expose
    private String resourcePath;
    @SerializedName("likeFlag")
    @Expose
    private Boolean likeFlag;
    @SerializedName("bookmarkFlag")
    @Expose
    private Boolean bookmarkFlag;
    @SerializedName("commentCount")
    @Expose
    private Integer commentCount;
    /**
     * Starts null and stays null if the JSON has no "comment" key, so callers must check before
     * iterating.
     */
    @SerializedName("comment")
    @Expose
    private List<Comment> comment = null;
    @SerializedName("reportReason")
    @Expose
    private Integer reportReason;
    @SerializedName("platform")
    @Expose
    private Integer platform;

    public Integer getPostId() {
        return postId;
    }

    public void setPostId(Integer postId) {
        this.postId = postId;
    }

    public PostUser getUser() {
        return user;
    }

    public void setUser(PostUser user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(String postedAt) {
        this.postedAt = postedAt;
    }

    /**
     * Unboxes and reboxes the value, so a missing count reads as 0; for example, JSON without
     * likeCount gives 0.
     */
    public Integer getLikeCount() {
        return (likeCount == null) ? 0 : likeCount.intValue();
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Returns false rather than null when the flag is missing, so the result can be unboxed in a
     * condition without a NullPointerException.
     */
    public Boolean getLikeFlag() {
        return (likeFlag == null) ? false : likeFlag.booleanValue();
    }

    public void setLikeFlag(Boolean likeFlag) {
        this.likeFlag = likeFlag;
    }

    public Boolean getBookmarkFlag() {
        return (bookmarkFlag == null) ? false : bookmarkFlag.booleanValue();
    }

    public void setBookmarkFlag(Boolean bookmarkFlag) {
        this.bookmarkFlag = bookmarkFlag;
    }

    /**
     * Unlike getLikeCount, it returns the stored Integer itself when present, and 0 only when it
     * is null.
     */
    public Integer getCommentCount() {
        return (commentCount == null) ? 0 : commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public List<Comment> getComment() {
        return comment;
    }

    /**
     * Stores the given list reference as it is.
     */
    public void setComment(List<Comment> comment) {
        this.comment = comment;
    }

    public Integer getReportReason() {
        return reportReason;
    }

    public void setReportReason(Integer reportReason) {
        this.reportReason = reportReason;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }
}
