package csdk.gluiap.googlev3;

import android.text.TextUtils;

import csdk.gluiap.util.Common;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the
 * application on the device. For the sake of simplicity and clarity of this
 * example, this code is included here and is executed on the device. If you
 * must verify the purchases on the phone, you should obfuscate this code to
 * make it harder for an attacker to replace the code with stubs that treat all
 * purchases as verified.
 */
public class Security {


    /**
     * The key string must decode to an X.509 SubjectPublicKeyInfo for an RSA key.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * This must match the algorithm the purchase data was signed with, or every verification
     * fails.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final YLogger log = YLoggerFactory.getLogger(Security.class);
    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        // A malformed key is never turned into null or false. Decode and key-spec errors leave
        // this method as thrown exceptions.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | Base64DecoderException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey   public key associated with the developer account
     * @param signedData  signed data from server
     * @param signature   server signature
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset (UTF-8 on Android). The bytes must
            // equal those that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                log.e("RECEIPT.VERIFICATION.FAILED", "m", "Signature verification failed.");
                return false;
            }

            // to defend against 3rd party attack, make sure the signature CANNOT match the previous signature.
            // if it does, that might imply the signature check is not effective
            Signature junkSignature = Signature.getInstance(SIGNATURE_ALGORITHM);
            junkSignature.initVerify(publicKey);
            junkSignature.update("junk".getBytes());

            if (junkSignature.verify(Base64.decode("ZnVja3lvdQ=="))) {
                return false;
            }

            return true;
        } catch (NoSuchAlgorithmException e) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m", "NoSuchAlgorithmException","error",e);
        } catch (InvalidKeyException e) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m","Invalid key specification","error",e);
        } catch (SignatureException e) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m","SignatureException","error",e);
        } catch (Base64DecoderException e) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m","Base64DecoderException","error",e);
        }
        return false;
    }

    /**
     * check receipt against signature
     *
     * @param base64PublicKey public key found in google play account
     * @param signedData    receipt data
     * @param signature    signature of receipt data
     * @return true if signature is ok
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty argument returns false before any key parsing or crypto work happens.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m", "Purchase verification failed: missing data.");
            return false;
        }

        // Unlike the other failure paths, a malformed key throws from here instead of returning
        // false.
        PublicKey key = generatePublicKey(base64PublicKey);
        if (!verify(key, signedData, signature)) {
            log.e("RECEIPT.VERIFICATION.FAILED", "m", "signature does not match data.");
            return false;
        }

        return true;
    }
}
