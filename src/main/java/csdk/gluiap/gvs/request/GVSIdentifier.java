/*
 * Packages the user, device, revision and session identifiers of a GVS request as four maps, each
 * holding a "type" tag and a "value". `build` checks the device and user IDs, the constructor
 * fills the maps, and `write` emits them under fixed keys. GoogleGVSRequestBody nests the result
 * under "identifier".
 */
package csdk.gluiap.gvs.request;

import android.text.TextUtils;

import csdk.gluiap.util.Common;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class GVSIdentifier implements ISerializableJsonObject {
    public final Map<String, String> deviceAttribute;
    public final Map<String, String> userAttribute;
    public final Map<String, String> sessionIDAttribute;
    public final Map<String, String> revIDAttribute;

    public GVSIdentifier(String userId, String deviceId, String revId, String sessionId) {
        deviceAttribute = Common.createMap();
        deviceAttribute.put("type", "deviceId");
        deviceAttribute.put("value", deviceId);
        userAttribute = Common.createMap();
        userAttribute.put("type", "userId");
        userAttribute.put("value", userId);

        revIDAttribute = Common.createMap();
        revIDAttribute.put("type", "revid");
        revIDAttribute.put("value", revId);

        sessionIDAttribute = Common.createMap();
        sessionIDAttribute.put("type", "sess_id");
        sessionIDAttribute.put("value", sessionId);
    }

    /**
     * An empty device or user ID is only logged, and the identifier is still built. revId and
     * sessionId are passed through without any check.
     */
    public static GVSIdentifier build(YLogger logger, String userId, String deviceId,
                                            String revId, String sessionId) {
        if (TextUtils.isEmpty(deviceId)) {
            logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing analytics information.");
        }
        if (TextUtils.isEmpty(userId)) {
            logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing user ID.");
        }
        return new GVSIdentifier(userId, deviceId, revId, sessionId);
    }

    /**
     * The JSON keys are spelled "revIdAttribute" and "sessionIdAttribute", which differ in case
     * from the field names, so the output keys do not follow the fields.
     */
    @Override
    public void write(JSONStringer stringer) throws JSONException {
        JsonUtil.optKeyValue(stringer, "deviceAttribute", deviceAttribute);
        JsonUtil.optKeyValue(stringer, "userAttribute", userAttribute);
        JsonUtil.optKeyValue(stringer, "revIdAttribute", revIDAttribute);
        JsonUtil.optKeyValue(stringer, "sessionIdAttribute", sessionIDAttribute);
    }
}
