package csdk.gluads;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class GemsDataUtil {
    /** The Base64 (no line breaks) of the UTF-8 gems data; null stays null. */
    public static String base64Encode(String gemsData) {
        return gemsData == null ? null : Base64.encodeToString(gemsData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private GemsDataUtil() {}
}
