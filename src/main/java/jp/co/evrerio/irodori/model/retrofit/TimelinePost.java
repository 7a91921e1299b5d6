/*
 * Gson-mapped timeline entry that carries the author's id, name and thumbnail as flat fields
 * beside the post's message, timestamp, counts, flags, comments, report reason, resource paths and
 * platform. The count getters and the like and bookmark getters turn missing values into 0 or
 * false, and getUserId does the same. openFlag has no Gson annotations and starts false; it is
 * changed through setOpenFlag.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimelinePost {

    @SerializedName("postId")
    @Expose
    private Integer postId;
    @SerializedName("userId")
    @Expose
    private Integer userId;
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("postedAt")
    @Expose
    private String postedAt;
    @SerializedName("likeCount")
    @Expose
    private Integer likeCount;
    @SerializedName("commentCount")
    @Expose
    private Integer commentCount;
    @SerializedName("resourcePath")
    @Expose
    private String resourcePath;
    @SerializedName("likeFlag")
    @Expose
    private Boolean likeFlag;
    @SerializedName("bookmarkFlag")
    @Expose
    private Boolean bookmarkFlag;
    @SerializedName("followFlag")
    @Expose
    private Boolean followFlag;
    /**
     * Starts null and stays null when the JSON has no "comment" key.
     */
    @SerializedName("comment")
    @Expose
    private List<Comment> comment = null;
    @SerializedName("reportReason")
    @Expose
    private Integer reportReason;
    /**
     * Separate from resourcePath; both are returned as stored, possibly null.
     */
    @SerializedName("resourceThumbnailPath")
    @Expose
    private String resourceThumbnailPath;

    @SerializedName("platform")
    @Expose
    private Integer platform;

    private Boolean openFlag = false;

    public Integer getPostId() {
        return postId;
    }

    public void setPostId(Integer postId) {
        this.postId = postId;
    }

    /**
     * A missing userId reads as 0, for example when the JSON omits the key.
     */
    public Integer getUserId() {
        return (userId == null) ? 0 : userId.intValue();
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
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
     * Both count getters return 0 for a missing value, so JSON without likeCount or commentCount
     * shows 0.
     */
    public Integer getLikeCount() {
        return (likeCount == null) ? 0 : likeCount.intValue();
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getCommentCount() {
        return (commentCount == null) ? 0 : commentCount.intValue();
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public List<Comment> getComment() {
        return comment;
    }

    public void setComment(List<Comment> comment) {
        this.comment = comment;
    }

    /**
     * A missing like or bookmark flag reads as false rather than null.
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
     * Unlike the like and bookmark getters, this returns the raw Boolean, so it is null when
     * followFlag is absent.
     */
    public Boolean getFollowFlag() {
        return followFlag;
    }

    public void setFollowFlag(Boolean followFlag) {
        this.followFlag = followFlag;
    }

    public String getResourceThumbnailPath() {
        return resourceThumbnailPath;
    }

    public void setResourceThumbnailPath(String resourceThumbnailPath) {
        this.resourceThumbnailPath = resourceThumbnailPath;
    }

    public Integer getReportReason() {
        return reportReason;
    }

    public void setReportReason(Integer reportReason) {
        this.reportReason = reportReason;
    }

    /**
     * No default is applied here: after setOpenFlag(null), this returns null.
     */
    public Boolean getOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(Boolean open) {
        openFlag = open;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }
}
