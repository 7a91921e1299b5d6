/*
 * Gson model for one element of the categories array that CategoryParser reads: the
 * @SerializedName annotations map the server's keys onto the fields, and each getter and setter
 * simply returns or replaces its field. Here update_files is read as an array of UpdateFiles
 * objects, unlike the keyed object that CategoryParser.getUpdateFiles reads from the top level,
 * and sketches as an array of JsonSketch. Fields absent from the JSON stay null.
 */
package jp.co.evrerio.irodori.network;

import com.google.gson.annotations.SerializedName;

public class JsonCategory {
    @SerializedName("id")
    private String categoryId;
    @SerializedName("name")
    private String categoryName;
    @SerializedName("eng_name")
    private String categoryEnglishName;
    @SerializedName("thumbnail")
    private String thumbnailImageName;
    @SerializedName("color")
    private String preferenceColor;
    /**
     * The arrays are stored and returned by reference, so changes made through a getter's result
     * are seen by this object.
     */
    @SerializedName("update_files")
    private UpdateFiles[] updateFiles;
    @SerializedName("sketches")
    private JsonSketch[] sketches;

    public UpdateFiles[] getUpdateFiles() {
        return updateFiles;
    }

    public void setUpdateFiles(UpdateFiles[] updateFiles) {
        this.updateFiles = updateFiles;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryEnglishName() {
        return categoryEnglishName;
    }

    public void setCategoryEnglishName(String categoryEnglishName) {
        this.categoryEnglishName = categoryEnglishName;
    }

    public String getThumbnailImageName() {
        return thumbnailImageName;
    }

    public void setThumbnailImageName(String thumbnailImageName) {
        this.thumbnailImageName = thumbnailImageName;
    }

    public String getPreferenceColor() {
        return preferenceColor;
    }

    public void setPreferenceColor(String preferenceColor) {
        this.preferenceColor = preferenceColor;
    }

    public JsonSketch[] getSketches() {
        return sketches;
    }

    public void setSketches(JsonSketch[] sketches) {
        this.sketches = sketches;
    }
}
