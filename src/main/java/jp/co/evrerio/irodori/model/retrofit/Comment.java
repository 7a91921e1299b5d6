/*
 * Plain Gson data holder for a comment: fields are set from JSON by their serialized names,
 * strings pass through untouched, and commentedAt stays the raw server string.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one comment on a post. The ids read as 0 and reportFlag as false when absent.
 */
public class Comment {

    @SerializedName("commentId")
    @Expose
    private Integer commentId;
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
    @SerializedName("commentedAt")
    @Expose
    private String commentedAt;
    @SerializedName("reportFlag")
    @Expose
    private Boolean reportFlag;

    /**
     * A missing id and an explicit 0 both read as 0, so the result cannot tell them apart.
     */
    public int getCommentId() {
        return (commentId == null) ? 0 : commentId.intValue();
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public int getUserId() {
        return (userId == null) ? 0 : userId.intValue();
    }

    /**
     * Passing null is allowed; getUserId then returns 0.
     */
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

    public String getCommentedAt() {
        return commentedAt;
    }

    public void setCommentedAt(String commentedAt) {
        this.commentedAt = commentedAt;
    }

    /**
     * The ternary yields a boolean that is boxed again, so this never returns null; JSON without
     * reportFlag gives false.
     */
    public Boolean getReportFlag() {
        return (reportFlag == null) ? false : reportFlag.booleanValue();
    }

    public void setReportFlag(Boolean reportFlag) {
        this.reportFlag = reportFlag;
    }
}
