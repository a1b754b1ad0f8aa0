/*
 * Checks a purchase signature against an RSA public key. verifyPurchase rejects empty inputs,
 * turns the Base64 key text into a PublicKey through generatePublicKey, and hands that key to
 * verify, which checks a SHA1withRSA signature over the signed data. Bad signature encoding and
 * verification errors yield false, while a malformed key throws an exception.
 */
package com.callanex.manage;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class IAPSecurity {
    /**
     * Public and non-final, so any class can read or replace it; verifyPurchase does not read it
     * and takes its key as an argument instead.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjsX1PqQcfYGdePDAEdvHeaYm7WG4zhmXVJRPLxgy4kkvbTXg5BrIZOT/G7KyTvgop6cfmXKr0qk6scfQBN9AHboBxmDKdjyv8cpB0KR4g5Sl1aHxK+iOwLOp66JZGLGCSWoD8nQxzOB1teZ6FuFyhCmnze+a6DTwfPs10QrsStJQau/azDToj7EUiUKNwKA3vCrVKpdtTzGXdF4lHYsKnluLByh5IeMUe3CS3FRufPPP5etZW4IgXDz3KCDvDeMHHC3227u31813UP2KPbJ0Q+SIO3syvv8mm3utXL/b0m7LIQR769rBAgjBoeYCkb3LvXO8JF/mLTz1l9keQGZ8qwIDAQAB";
    private static final String TAG = "IAPSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String publicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so a missing key, data or signature returns
        // false before any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "IAP ********************************************************************** Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(publicKey);
        return verify(key, signedData, signature);
    }


    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // The key text must be Base64 of an X.509 SubjectPublicKeyInfo structure. Text that is
            // not valid Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "IAP ********************************************************************** Invalid key specification.");
            // A key that decodes but is not a valid RSA public key is rethrown as
            // IllegalArgumentException, so verifyPurchase throws instead of returning false.
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Only the signature's Base64 decoding is guarded; bad padding or bad characters
            // return false.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IAP ********************************************************************** Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signature must have been made
            // over that encoding of the data.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(TAG, "IAP ********************************************************************** Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "IAP **********************************************************************NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "IAP **********************************************************************Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "IAP **********************************************************************Signature exception.");
        }
        // Each caught exception is logged and then falls through to false.
        return false;
    }
}
