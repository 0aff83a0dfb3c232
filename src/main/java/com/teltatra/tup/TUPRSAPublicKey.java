package com.teltatra.tup;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The server's RSA public key, which wraps each call's session key, and the IV the session key is
 * used with.
 */
public class TUPRSAPublicKey {
    private final String publicKey;
    private final byte[] iv;

    /**
     * @param publicKey X.509 encoded key in Base64
     * @param iv        16 bytes
     * @param keyBits   the key's size; the key itself tells it, so it is not kept
     */
    public TUPRSAPublicKey(String publicKey, byte[] iv, int keyBits) {
        this.publicKey = publicKey;
        this.iv = iv;
    }

    public PublicKey getPublicKey() throws java.security.GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
    }

    public byte[] getIv() {
        return iv;
    }
}
