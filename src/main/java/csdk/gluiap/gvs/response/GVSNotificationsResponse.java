/*
 * Parses the notifications reply into an array of Notification and keeps the error code and
 * message. getError turns these into an exception only when a code is present.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.Notification;
import csdk.gluiap.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The notifications server's reply: "notifications" and, on failure, "errorCode" and "errorMessage". */
public class GVSNotificationsResponse {
    public Notification[] notifs;
    private String mErrorCode;
    private String mErrorMessage;

    public static GVSNotificationsResponse build(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        GVSNotificationsResponse response = new GVSNotificationsResponse();
        JSONArray array = object.optJSONArray("notifications");
        // Without a "notifications" array, notifs stays null rather than empty. An entry that is
        // not an object leaves a null slot at its index, and a missing "consumed" reads as false.
        if (array != null) {
            response.notifs = new Notification[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                response.notifs[i] = item == null ? null
                        : new Notification(item.optString("passthrough", null), item.optBoolean("consumed"));
            }
        }
        response.mErrorCode = object.optString("errorCode", null);
        response.mErrorMessage = object.optString("errorMessage", null);
        return response;
    }

    /** The server's error, or null when it sent none. */
    public Throwable getError() {
        // A message with no code is ignored; code E1 with message oops gives an error reading "E1:
        // oops".
        return Common.isNullOrEmpty(mErrorCode) ? null : Common.createError(mErrorCode, mErrorMessage);
    }
}
