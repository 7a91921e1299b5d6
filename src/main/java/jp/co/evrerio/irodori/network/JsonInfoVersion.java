/*
 * Gson model holding an app version code, an info version and an array of JsonInfo entries, mapped
 * from the keys in its @SerializedName annotations; missing numbers stay 0 and a missing array
 * stays null.
 */
package jp.co.evrerio.irodori.network;

import com.google.gson.annotations.SerializedName;

public class JsonInfoVersion {
    @SerializedName("app_version_code")
    private int appVersionCode;
    @SerializedName("info_version")
    private int infoVersion;
    @SerializedName("info")
    private JsonInfo[] info;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Sets appVersionCode despite its shorter name.
     */
    public void setAppVersion(int version) {
        this.appVersionCode = version;
    }

    public int getInfoVersion() {
        return infoVersion;
    }

    public void setInfoVersion(int version) {
        this.infoVersion = version;
    }

    public JsonInfo[] getInfo() {
        return info;
    }

    public void setInfo(JsonInfo[] info) {
        this.info = info;
    }

}
