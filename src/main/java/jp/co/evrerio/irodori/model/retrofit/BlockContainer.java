/*
 * Gson model mapping the JSON "user" array to a list of BlockUser, null until Gson fills it.
 */
package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlockContainer {

    @SerializedName("user")
    @Expose
    private List<BlockUser> user = null;
}
