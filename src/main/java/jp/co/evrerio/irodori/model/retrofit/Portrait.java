/*
 * Wraps the list of Public entries read from the JSON key "public".
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Portrait {

    /**
     * Named _public because public is a reserved word in Java; getPublic returns null when the key
     * is absent.
     */
    @SerializedName("public")
    @Expose
    private List<Public> _public = null;

    public List<Public> getPublic() {
        return _public;
    }

    public void setPublic(List<Public> _public) {
        this._public = _public;
    }
}
