/*
 * Gson-mapped user profile: name, gender, introduction, thumbnail path, a nested Portrait holding
 * Public image entries, follow and follower counts, a post count and a follow flag. The numeric
 * and flag getters substitute 0 or false for missing values, while the text getters and
 * getPortrait return what was stored, possibly null.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("gender")
    @Expose
    private Integer gender = null;
    @SerializedName("introduction")
    @Expose
    private String introduction;
    /**
     * Reaching an image path goes through getPortrait(), then getPublic(), then each Public, and
     * any of those steps can yield null.
     */
    @SerializedName("portrait")
    @Expose
    private Portrait portrait = null;
    @SerializedName("thumbnailPath")
    @Expose
    private String thumbnailPath;
    @SerializedName("follows")
    @Expose
    private Integer follows = null;
    @SerializedName("followers")
    @Expose
    private Integer followers = null;
    @SerializedName("posts")
    @Expose
    private Integer posts = null;
    @SerializedName("followFlag")
    @Expose
    private Boolean followFlag;

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * A missing gender reads as 0, so a stored 0 cannot be told apart from an absent value.
     */
    public Integer getGender() {
        return (gender == null) ? 0 : gender.intValue();
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public Portrait getPortrait() {
        return portrait;
    }

    public void setPortrait(Portrait portrait) {
        this.portrait = portrait;
    }

    /**
     * Same defaulting as getGender: JSON without followers yields 0.
     */
    public Integer getFollowers() {
        return (followers == null) ? 0 : followers.intValue();
    }

    public void setFollowers(Integer followers) {
        this.followers = followers;
    }

    public Integer getFollows() {
        return (follows == null) ? 0 : follows.intValue();
    }

    public void setFollows(Integer follows) {
        this.follows = follows;
    }

    public Integer getPosts() {
        return (posts == null) ? 0 : posts.intValue();
    }

    public void setPosts(Integer posts) {
        this.posts = posts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns false rather than null when followFlag is missing.
     */
    public Boolean getFollowFlag() {
        return (followFlag == null) ? false : followFlag.booleanValue();
    }

    public void setFollowFlag(Boolean followFlag) {
        this.followFlag = followFlag;
    }
}
