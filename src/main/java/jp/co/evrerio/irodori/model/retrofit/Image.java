/*
 * Gson-mapped result holding an image path, a status flag and an expiry string.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image {
    @SerializedName("imagePath")
    @Expose
    public String imagePath = null;

    @SerializedName("status")
    @Expose
    public Boolean status = null;

    @SerializedName("expire")
    @Expose
    public String expire = null;

    /**
     * Returns "" instead of null when the key was absent, so callers can use the path without a
     * null check.
     */
    public String getImagePath() {
        return imagePath == null ? "" : imagePath;
    }

    /**
     * Returns the raw Boolean, which is null when the status key is absent.
     */
    public Boolean getStatus() {
        return status;
    }
}
