package csdk.glumarketing.eventbus;

/** Receives user attributes as text with a type tag ("bool", "float", "int" or "string"). */
public interface IMarketingInternalCallback {
    void onSetUserAttribute(String key, String value, String type);
}
