package csdk.gluiap.googlev3;

import android.content.Intent;
import android.os.Bundle;

import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common String keys used for fields in Intents and Bundles that are passed
 * between the library and third party billing service.
 */
public class IABUtils {

    /**
     * Success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * The user canceled.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * The billing service is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;

    /**
     * Billing is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * An item requested for purchase is not available for sale.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Trouble purchasing as Google Play's parameters are not in the correct format, or
     * the application is not properly signed or set up for in-app billing.
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /**
     * Response code for BILLING_RESPONSE_RESULT_ERROR.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Attempting to purchase an item that is already owned.
     * A Managed Item will not be created here.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Attempting to consume an item that is not owned.
     * Note that a Managed Item may be created here.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Attempting to purchase an item that is eligible for promotional purchase
     * A Managed Item will not be created here
     */
    public static final int BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE = 9;

    /**
     * Attempting to purchase an item that is not eligible for promotional purchase
     * A Managed Item will not be created here
     */
    public static final int BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE = 10;

    /**
     * Key for a {@link android.os.Bundle}. The bundle contains a list of product IDs.
     *
     * @see #RESPONSE_GET_SKU_DETAILS_LIST
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Key for a {@link android.os.Bundle}. The bundle will contain a
     * response code; {@link csdk.gluiap.googlev3.IABUtils#BILLING_RESPONSE_RESULT_OK} ("0", zero)
     * indicates a successful in-app billing or other API request.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Key for a {@link android.os.Bundle}. The bundle contains a list of
     * product details encoded as JSON strings.
     */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * Key for the buy intent in a response bundle.
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

    /**
     * A key for a String extra. Token is used in "getPurchases", "getAllItems" etc calls
     * to indicate to Google Play to return the next available page the same request
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * A key for the list of in-app billing product IDs.
     */
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    /**
     * A key for the list of signed JSON purchase data objects.
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /**
     * A key for a String extra. The String contains a purchase data (JSON object)
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /**
     * A key for a String extra. The String contains signature data for the signed JSON data purchase
     */
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * A key for a String extra. The String contains signature data for the all the
     * signed JSON purchasedata purchases in the getPurchases API
     */
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final YLogger log = YLoggerFactory.getLogger(IABUtils.class);

    /**
     * Retrieve the response code field from a {@link Bundle} from the Google Play Store.
     * @param bundle Google Play Store response bundle (should have the elements defined above)
     * @return an int, with one of the response codes specified by the BILLING_RESPONSE_xyz values
     * @throws java.lang.RuntimeException if unable to parse a standard value from the bundle
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        // Bundle.get returns the raw boxed value, so the type is checked by hand. This lets a code
        // stored as either Integer or Long be accepted.
        Object responseCode = bundle.get(IABUtils.RESPONSE_CODE);
        final int intResponseCode;

        // An absent response code counts as success, not failure. Callers cannot tell a missing
        // code apart from BILLING_RESPONSE_RESULT_OK.
        if (responseCode == null) {
            log.w("PURCHASE.RESPONSE.CODE", "m", "Bundle with null response code, assuming OK (known issue)");
            intResponseCode = IABUtils.BILLING_RESPONSE_RESULT_OK;
        }
        else if(responseCode instanceof Integer) {
            intResponseCode = ((Integer)responseCode).intValue();
        }
        else if(responseCode instanceof Long) {
            // Narrowing keeps only the low 32 bits. Known codes (0 to 10) pass unchanged, but
            // 4294967296L would become 0.
            intResponseCode = (int)((Long)responseCode).longValue();
        }
        else {
            // Any other type, such as a String, is logged and thrown as an unchecked exception
            // rather than mapped to a code.
            log.e("PURCHASE.RESPONSE.CODE", "m", "Unexpected type for bundle response code: " + responseCode.getClass());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }

        return intResponseCode;
    }

    /**
     * Retrieve the response code field from an {@link Intent} Extra from the Google Play Store.
     * @param intent Google Play Store response intent (should have the elements defined above)
     * @return an int, with one of the response codes specified by the BILLING_RESPONSE_xyz values
     * @throws java.lang.RuntimeException if unable to parse a standard value from the bundle
     */
    public static int getResponseCodeFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Same rules as getResponseCodeFromBundle (null means OK, Integer or Long accepted,
        // anything else throws). Keep the two methods in step.
        Object responseCode = bundle.get(IABUtils.RESPONSE_CODE);
        final int intResponseCode;

        if(responseCode == null) {
            log.w("PURCHASE.RESPONSE.CODE", "m", "Intent with no response code, assuming OK (known issue)");
            intResponseCode = IABUtils.BILLING_RESPONSE_RESULT_OK;
        }
        else if(responseCode instanceof Integer) {
            intResponseCode = ((Integer)responseCode).intValue();
        }
        else if(responseCode instanceof Long) {
            intResponseCode = (int)((Long)responseCode).longValue();
        }
        else {
            log.e("PURCHASE.RESPONSE.CODE", "m", "Unexpected type for intent response code: " + responseCode.getClass());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }

        return intResponseCode;
    }

    /**
     * Get a textual description of the specified Google Play Store response code
     * @param responseResult (int) response code - must be one of the BILLING_RESPONSE_xyz values
     * @return (String) description of resultCode
     */
    public static String getResponseDesc(long responseResult) {
        // Returns the constant's name for a known code, or "Unknown:<code>" otherwise. It never
        // throws.
        String ret;
        // The array index is the code value, so entries must stay in numeric order with no gaps.
        String[] responseDescs = {
                "BILLING_RESPONSE_RESULT_OK",
                "BILLING_RESPONSE_RESULT_USER_CANCELED",
                "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE",
                "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE",
                "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE",
                "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR",
                "BILLING_RESPONSE_RESULT_ERROR",
                "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED",
                "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED",
                "BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE",
                "BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE"
        };

        // The bounds check runs on the long before the int cast, so huge or negative inputs cannot
        // index the array. For example, -1 gives "Unknown:-1".
        if(responseResult < 0 || responseResult >= responseDescs.length)
            ret = "Unknown:" + responseResult;
        else
            ret = responseDescs[(int) responseResult];

        return ret;
    }

    /**
     * Returns the value for key in json, or null if the key is absent or json does not parse.
     * Parse errors are logged, not thrown.
     */
    public static String getValueFromJSON(String key, String json) {
        String ret = null;
        JSONObject jsonObj;

        try {
            jsonObj = new JSONObject(json);
            if(jsonObj.has(key))
                ret = jsonObj.getString(key);
        }
        catch (JSONException e) {
            // Both the key and the full input are put in the message so the failing payload can be
            // found in the log.
            String message = String.format("Failed to getValueFromJSON(key=%s, json=%s)", key, json);
            log.e("PURCHASE.RESPONSE.CODE", "m", message, "error",e);
        }

        return ret;
    }
}
