/*
 * Makes a YLogger whose tag is the simple name of the given class.
 */
package csdk.glumarketing.util.log;

public class YLoggerFactory {
    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }

    private YLoggerFactory() {}
}
