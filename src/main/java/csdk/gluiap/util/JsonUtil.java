/*
 * Converts between Java values and JSON text. toJson and optKeyValue walk a value through
 * writeValue, which opens an object for maps and self-writing objects and an array for
 * collections. parseJsonObject goes the other way, into maps and lists.
 */
package csdk.gluiap.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /** JSON text of a map, collection, ISerializableJsonObject or plain value; null when it can't be written. */
    public static String toJson(Object value) {
        // A JSONException from any step, such as a non-finite double or a nested write failing,
        // turns the whole result into null.
        try {
            JSONStringer stringer = new JSONStringer();
            writeValue(stringer, value);
            return stringer.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Writes key and value into the open object, or nothing when the value is null. */
    public static void optKeyValue(JSONStringer stringer, String key, Object value) throws JSONException {
        // Skipping null keeps the key out entirely, so readers see a missing key rather than JSON
        // null; an object must already be open on the stringer.
        if (value != null) {
            stringer.key(key);
            writeValue(stringer, value);
        }
    }

    /** The object as a map; nested objects and arrays become maps and lists, JSON null becomes null. */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static void writeValue(JSONStringer stringer, Object value) throws JSONException {
        // The ISerializableJsonObject check comes first, so a class that is also a Map or
        // Collection writes itself rather than its entries.
        if (value instanceof ISerializableJsonObject) {
            stringer.object();
            ((ISerializableJsonObject) value).write(stringer);
            stringer.endObject();
        } else if (value instanceof Map) {
            stringer.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so an Integer key 1 becomes "1" and a null key
                // becomes "null".
                stringer.key(String.valueOf(entry.getKey()));
                writeValue(stringer, entry.getValue());
            }
            stringer.endObject();
        } else if (value instanceof Collection) {
            stringer.array();
            for (Object item : (Collection<?>) value) {
                writeValue(stringer, item);
            }
            stringer.endArray();
        } else {
            // Anything else, null and strings included, goes to the stringer as a single plain
            // value.
            stringer.value(value);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = Common.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private JsonUtil() {}
}
