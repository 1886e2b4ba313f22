package unnamed;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying signed purchase data on the device.
 */
public final class SignatureVerifier {


    /**
     * Verifies that the data was signed with the given signature.
     * The data is in JSON format and signed with a private key.
     *
     * @param base64PublicKey the base64-encoded public key to use for
     *                        verifying.
     * @param signedData      the signed JSON string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the
     *                        private key
     * @return true if the signature is valid
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) {

        // A null or empty key, data or signature returns false without touching the crypto code. A
        // malformed key still throws IllegalArgumentException from parsePublicKey instead of
        // returning false.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = parsePublicKey(base64PublicKey);
            return verifySignature(key, signedData, signature);
        }

        return false;
    }

    /**
     * RSA公開鍵をパースする.
     *
     * @param base64PublicKey RSA公開鍵のbase64エンコードされた文字列
     * @return 公開鍵
     */
    private static PublicKey parsePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base64Util.decode(base64PublicKey);

            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);

        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);

        } catch (Base64DecodeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 検証を行う.
     *
     * @param publicKey  検証に利用するRSA公開鍵
     * @param signed     署名されたJSON文字列
     * @param signature  署名
     * @return 有効な場合はtrue
     */
    private static boolean verifySignature(PublicKey publicKey, String signed, String signature) {

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, which must match the bytes that were
            // signed.
            sig.update(signed.getBytes());

            if (!sig.verify(Base64Util.decode(signature))) {
                return false;
            }

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | Base64DecodeException e) {
            // Any decode or crypto failure during verification counts as an invalid signature.
            return false;
        }

        return true;
    }


}
