package csdk.gluiap.googlev3;

/** Base64 decoding for keys and signatures; whitespace is ignored. */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }

    private Base64() {}
}
