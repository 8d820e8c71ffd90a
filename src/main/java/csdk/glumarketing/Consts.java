/*
 * Holds string constants shared by the marketing code. These are keys and values for consent,
 * privacy opt-out and age flags, subscription channels and statuses, dynamic-link providers and
 * social networks, names of local data stores, and configuration keys for the marketing service
 * and the Pinpoint client.
 */
package csdk.glumarketing;

public class Consts {

    /**********************
     *    GluMarketing
     **********************/
    public static final String CONSENT_STATUS = "hasConsent";
    /**
     * Flag keys are matched as exact, case-sensitive strings, so changing a value breaks lookups
     * of data already stored under the old key.
     */
    public static final String CCPA_OPT_OUT = "ccpaOptOut";
    public static final String UNDER_AGE_USER = "underAgeUser";
    public static final String SUBSCRIPTION_CHANNEL_EMAIL = "email";
    public static final String SUBSCRIPTION_CHANNEL_PUSH_NOTIFICATION = "pushNotification";
    /**
     * Status values come in two pairs, optedIn/optedOut and subscribed/unsubscribed; each can be
     * combined with either channel above.
     */
    public static final String SUBSCRIPTION_STATUS_OPTED_IN = "optedIn";
    public static final String SUBSCRIPTION_STATUS_OPTED_OUT = "optedOut";
    public static final String SUBSCRIPTION_STATUS_SUBSCRIBED = "subscribed";
    public static final String SUBSCRIPTION_STATUS_UNSUBSCRIBED = "unsubscribed";
    public static final String MONTH_OF_BIRTH = "month_of_birth";
    public static final String DYNAMIC_LINK = "dynamicLink";
    public static final String DYNAMIC_LINK_SINGULAR = "singular";
    public static final String DYNAMIC_LINK_FIREBASE = "firebase";
    public static final String NETWORK_FB = "facebook";
    public static final String NETWORK_TWTR = "twitter";

    /**
     * Full intent action name; any code that sends this action and any receiver that filters on it
     * must use exactly this string.
     */
    public static final String DYNAMIC_LINK_NOTIFICATION_NEW_INTENT = "com.nordanix.intent.action.DYNAMIC_LINK_NEW_INTENT";
    public static final String INTERNAL_TARGETED_ADS_STR = "internalTargetedAds";
    public static final String TEEN_STR = "teen";

    /**********************
     *    Pinpoint
     **********************/
    public static final String PENGUIN = "penguin";
    public static final String SDK_DATA_STORAGE = "glu-marketing";
    public static final String PROFILE_SERVICE = "profileService";
    public static final String PINPOINT = "pinpoint";
    public static final String BRAZE_DATA_STORAGE = "glu-braze";
    public static final String BRAZE_NOTIFICATION_KEY = "notifyKey";

    /**
     * Configuration keys use dotted service.setting names, so all Pinpoint settings share the
     * pinpoint. prefix.
     */
    public static final String KEY_MARKETING_SERVICE_ENVIRONMENT = "marketingService.environment";
    public static final String KEY_PINPOINT_APP_ID = "pinpoint.appId";
    public static final String KEY_PINPOINT_COGNITO_POOL_ID = "pinpoint.identityPoolId";
    public static final String KEY_PINPOINT_COGNITO_REGION = "pinpoint.region";
    public static final String KEY_PINPOINT_IAM_RETRY_IN_SEC = "pinpoint.iamRetryInSec";

    public static final String SDK_GLU_MARKETING = "gluMarketing";
    /**
     * The last two attribute names start with capitals, unlike the camelCase names before them,
     * and must be sent exactly as written.
     */
    public static final String ATTRIBUTE_DATE_OF_BIRTH = "dateOfBirth";
    public static final String ATTRIBUTE_LANGUAGE = "language";
    public static final String ATTRIBUTE_REV_ID = "RevID";
    public static final String ATTRIBUTE_GLUANALYTICS_ID = "GluAnalyticsID";
    public static final String KEY_MARKETING_SERVICE_APPLICATION_ID = "marketingService.applicationId";
}
