package csdk.glumarketing;

/** One cross-promotion placement. */
public interface ICrossPromoLogic {
    void logImpression();

    void handleClick(String to);

    /** The campaign link to the given target, or "" when there is none. */
    String dynamicLink(String to);
}
