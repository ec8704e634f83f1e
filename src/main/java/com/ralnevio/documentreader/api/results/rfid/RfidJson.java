/*
 * Turns a JSON array under a key into a list, and a list back into an array, for the RFID result
 * types' fromJson and toJsonObject. Reader adapts a fromJson method reference, and Item marks a
 * type that writes itself as an object.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the lists of the RFID session tree.
 */
final class RfidJson {
    interface Reader<T> {
        T read(JSONObject json);
    }

    interface Item {
        JSONObject toJsonObject() throws JSONException;
    }

    static <T> List<T> objects(JSONObject json, String key, Reader<T> reader) {
        List<T> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // A missing key or a non-array value ends the loop at once, giving an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped, so an array of two objects and a number
            // gives a two-element list.
            if (item != null) list.add(reader.read(item));
        }
        return list;
    }

    static List<Integer> ints(JSONObject json, String key) {
        List<Integer> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // optInt gives 0 for an entry that is not a number.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optInt(i));
        return list;
    }

    static List<String> strings(JSONObject json, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    static JSONArray array(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        // Items become their own JSON objects; other values, such as an Integer or a String, go in
        // as they are, in list order.
        for (Object item : list) array.put(item instanceof Item ? ((Item) item).toJsonObject() : item);
        return array;
    }

    static JSONObject object(Item item) throws JSONException {
        // A null result makes JSONObject.put drop the key, so a missing item is left out rather
        // than written.
        return item == null ? null : item.toJsonObject();
    }
}
