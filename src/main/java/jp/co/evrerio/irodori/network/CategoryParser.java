/*
 * Reads a JSON object holding a version number, a categories array and an update_files object,
 * each exposed by its own getter over the JSONObject given at construction. Categories are handed
 * to Gson one element at a time with two lenient adapters, so booleans and integers may each
 * arrive as a boolean, number or string. Each getter catches its parsing exceptions and prints
 * them, then returns what it has built so far, so malformed input yields partial results rather
 * than an exception; a null JSONObject yields 0 or null.
 */
package jp.co.evrerio.irodori.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser {

    public static final String ParamCategory = "categories";
    public static final String ParamUpdateFiles = "update_files";
    public static final String ParamVersion = "version";
    private JSONObject json;

    /**
     * Reads a boolean from true/false, from a number (0 is false, any other is true), from a
     * string where only "true" in any letter case is true, or from null; e.g. 2 gives true and
     * "yes" gives false. Any other token throws.
     */
    private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            Boolean result;
            switch (peek) {
                case BOOLEAN:
                    result = in.nextBoolean();
                    break;
                case NULL:
                    in.nextNull();
                    result = null;
                    break;
                case NUMBER:
                    // A fractional number such as 1.5 makes nextInt throw NumberFormatException,
                    // which getCategories catches.
                    result = in.nextInt() != 0;
                    break;
                case STRING:
                    result = Boolean.parseBoolean(in.nextString());
                    break;
                default:
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
            return result;
        }
    };

    /**
     * Integer counterpart of the adapter above: true/false become 1/0 and numeric strings are
     * parsed.
     */
    private static final TypeAdapter<Integer> intAsBooleanAdapter = new TypeAdapter<Integer>() {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            Integer result;
            switch (peek) {
                case BOOLEAN:
                    result = in.nextBoolean() ? 1 : 0;
                    break;
                case NULL:
                    in.nextNull();
                    result = null;
                    break;
                case NUMBER:
                    result = in.nextInt();
                    break;
                case STRING:
                    try {
                        result = Integer.parseInt(in.nextString());
                    } catch (NumberFormatException e) {
                        // A non-numeric string such as "abc" reads as 0 instead of aborting the
                        // whole category.
                        result = 0;
                    }

                    break;
                default:
                    throw new IllegalStateException("Expected NUMBER or BOOLEAN but was " + peek );
            }
            return result;
        }
    };


    public CategoryParser(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns 0 both for a null JSONObject and for a version field that is missing or cannot be
     * read as an int.
     */
    public int getVersion() {
        if (this.json == null) {
            return 0;
        }
        int version = 0;

        try {
            version = this.json.getInt(CategoryParser.ParamVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns null for a null JSONObject, otherwise a possibly partial list: if element k fails to
     * parse, the loop stops and only elements before k are kept.
     */
    public List<JsonCategory> getCategories() {

        if (this.json == null) {
            return null;
        }

        List<JsonCategory> dCategories = new ArrayList<>();

        try {
            JSONArray categories = this.json.getJSONArray(CategoryParser.ParamCategory);

            int len = categories.length();

            for(int i = 0; i < len; i++) {
                JSONObject jc = categories.getJSONObject(i);
                // Both boxed and primitive types are registered because Gson looks adapters up by
                // exact type, so int and boolean fields such as those of JsonSketch also go
                // through the lenient readers.
                Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class,booleanAsIntAdapter).registerTypeAdapter(Boolean.TYPE,booleanAsIntAdapter).registerTypeAdapter(Integer.class,intAsBooleanAdapter).registerTypeAdapter(Integer.TYPE,intAsBooleanAdapter).create();
                // Goes through the element's string form so Gson can map it onto JsonCategory by
                // its @SerializedName fields.
                JsonCategory dc = gson.fromJson(jc.toString(), JsonCategory.class);
                dCategories.add(dc);
            }
        } catch (JSONException | JsonParseException | NumberFormatException e) {
            e.printStackTrace();
        }


        return dCategories;
    }

    /**
     * Reads update_files as an object whose keys are version numbers and whose values are id
     * arrays; e.g. {"3":[10,11]} gives one UpdateFiles with version 3 and ids [10, 11] passed to
     * setSketchIdsInteger. A missing update_files key throws here and an empty list is returned.
     */
    public ArrayList<UpdateFiles> getUpdateFiles() {
        if (this.json == null) {
            return null;
        }

        ArrayList<UpdateFiles> fileIds = new ArrayList<UpdateFiles>();

        try {
            JSONObject files = this.json.getJSONObject(CategoryParser.ParamUpdateFiles);

            Iterator<String>keyList = files.keys();
            while (keyList.hasNext()) {
                UpdateFiles updateFile = new UpdateFiles();

                String key = keyList.next();

                JSONArray filesJSONArray = files.getJSONArray(key);
                if (null != filesJSONArray) {
                    ArrayList<Integer> updateFileIds = new ArrayList<>();
                    try {
                        updateFile.setVersion(Integer.parseInt(key));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A key that is not an integer, such as "v3", skips its entry entirely, so
                        // nothing is added for it.
                        continue;
                    }

                    for(int i=0; i<filesJSONArray.length(); i++) {

                        try {
                            // A bad element is dropped while the rest are still read; e.g.
                            // [1,"x",3] gives [1, 3].
                            updateFileIds.add(filesJSONArray.getInt(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    updateFile.setSketchIdsInteger(updateFileIds);
                }

                fileIds.add(updateFile);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileIds;
    }

}
