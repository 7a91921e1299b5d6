/*
 * One entry of the Portrait list, holding a portrait id and an image path read from JSON.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Public {

    @SerializedName("portraitId")
    @Expose
    private Integer portraitId;
    @SerializedName("imagePath")
    @Expose
    private String imagePath;

    /**
     * Both getters return the stored value, so either one is null when its key is absent.
     */
    public Integer getPortraitId() {
        return portraitId;
    }

    public void setPortraitId(Integer portraitId) {
        this.portraitId = portraitId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
