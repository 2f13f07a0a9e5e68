/*
 * Checks billing signatures: verifyPurchase rejects empty inputs, decodes the Base64 public key
 * through decodePublicKey, then hands it to verify, which checks an SHA1withRSA signature over the
 * signed data. Every failure along this path ends as a logged false rather than an exception.
 */
package com.zallezo.clixa.acts.billing;

import android.text.TextUtils;
import android.util.Log;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {

  /**
   * Maps a missing RSA provider to RuntimeException and a bad key spec or a decoding failure to
   * IllegalArgumentException; verifyPurchase's catch turns both into false.
   */
  public static PublicKey decodePublicKey(String encodedPublicKey) {
    try {
      byte[] decodedKey = Base64Decoder.decode(encodedPublicKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (InvalidKeySpecException e) {
      throw new IllegalArgumentException(e);
    } catch (BillingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static boolean verifyPurchase(String base64PublicKey, String signedData,
      String signature) {
    // Stays false unless verify runs and succeeds, so any exception below yields false.
    boolean verified = false;
    try {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = decodePublicKey(base64PublicKey);
        verified = verify(key, signedData, signature);
    } catch (Exception e) {
        Log.e("QR_ALEXA", "Security.verifyPurchase ERROR", e);
    }
    return verified;
  }

  public static boolean verify(PublicKey publicKey, String signedData, String signature) {
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(publicKey);
      sig.update(signedData.getBytes());
      // The signature string is Base64-decoded before comparison; a decoding error lands in the
      // catch below and also returns false.
      if (!sig.verify(Base64Decoder.decode(signature))) {
        Log.e("QR_ALEXA", "Signature verification failed.");
        return false;
      }
      return true;
    } catch (Exception e) {
      Log.e("QR_ALEXA", "Security.verify ERROR", e);
      return false;
    }
  }
}
