// Stand-in for the banner data of the ad SDK, which no registry serves; just what GNAdLoader calls.
package jp.co.privonia.gnadsdk.banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class GNBanner {
    private final JSONObject json;

    GNBanner(JSONObject json) {
        this.json = json;
    }

    /**
     * Replaces the content of tags with one banner per object of the JSON array and returns it.
     */
    static ArrayList<GNBanner> fromJson(String json, ArrayList<GNBanner> tags) throws JSONException {
        JSONArray array = new JSONArray(json);
        tags.clear();
        for (int i = 0; i < array.length(); i++) {
            tags.add(new GNBanner(array.getJSONObject(i)));
        }
        return tags;
    }
}
