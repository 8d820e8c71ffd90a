/*
 * Formats a billing result as text: code 3 with message x gives "responseCode: 3, debugMessage:
 * x".
 */
package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingResult;

public class BillingUtils {
    public static String getBillingResult(BillingResult result) {
        return "responseCode: " + result.getResponseCode() + ", debugMessage: " + result.getDebugMessage();
    }

    private BillingUtils() {}
}
