/*
 * Gson model pairing a version number with an int array of sketch ids, which the list setter
 * builds.
 */
package jp.co.evrerio.irodori.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The sketch ids updated in one content version.
 */
public class UpdateFiles {
    @SerializedName("version")
    private int version;
    @SerializedName("sketch_ids")
    private int[] sketchIds;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int[] getSketchIds() {
        return sketchIds;
    }

    /**
     * Unboxes each element into a new array of the same size and order; a null element throws
     * NullPointerException.
     */
    public void setSketchIdsInteger(ArrayList<Integer> ids) {
        sketchIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            sketchIds[i] = ids.get(i);
        }
    }
}
