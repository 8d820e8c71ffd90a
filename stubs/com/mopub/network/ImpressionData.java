// Stand-in for MoPub's ImpressionData: the impression's JSON carries its ad unit id.
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {
    private final String mAdUnitId;

    public ImpressionData(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public JSONObject getJsonRepresentation() {
        try {
            return new JSONObject().put("adunit_id", mAdUnitId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
