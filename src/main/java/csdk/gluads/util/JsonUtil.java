/*
 * Turns an org.json object into plain Java maps and lists by recursing through toJava: nested
 * objects become maps, arrays become lists and JSONObject.NULL becomes null.
 */
package csdk.gluads.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /** The object as a map; nested objects and arrays become maps and lists, JSON null becomes null. */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = Common.createMap();
        // A null object yields an empty map rather than null.
        if (json == null) {
            return map;
        }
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
        // Any other value, such as a string, number or boolean, is returned as the parser gave it.
        return value == JSONObject.NULL ? null : value;
    }

    private JsonUtil() {}
}
