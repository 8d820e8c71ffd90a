package csdk.gluiap.util;

import org.json.JSONException;
import org.json.JSONStringer;

/** Writes its own keys and values into the object that the stringer has open. */
public interface ISerializableJsonObject {
    void write(JSONStringer stringer) throws JSONException;
}
