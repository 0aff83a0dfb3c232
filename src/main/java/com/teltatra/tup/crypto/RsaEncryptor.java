package com.teltatra.tup.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPRSAPublicKey;
import com.teltatra.tup.chain.RequestContext;
import com.teltatra.tup.chain.TUPException;
import com.teltatra.tup.chain.TUPResponse;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts one call with its own AES session key: the body, and the value of each header flagged
 * for it (Base64). The session key goes along in the QQ-S-Encrypt header, wrapped with the
 * server's RSA public key. A response that carries QQ-S-Encrypt is encrypted with the same key.
 */
public class RsaEncryptor {
    public static final String HEADER_ENCRYPT = "QQ-S-Encrypt";

    private SecretKeySpec sessionKey;
    private IvParameterSpec iv;

    /**
     * Without a public key the call goes out as it is.
     */
    public void prepare(RequestContext request, TUPRSAPublicKey publicKey) throws TUPException {
        if (publicKey == null) {
            return;
        }
        try {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            sessionKey = new SecretKeySpec(key, "AES");
            iv = new IvParameterSpec(publicKey.getIv());
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey.getPublicKey());
            if (request.getHeaders() != null) {
                for (TUPHeader header : request.getHeaders().values()) {
                    if (header.needEncrypt() && header.value() != null) {
                        header.encryptValue(Base64.encodeToString(
                                aes(Cipher.ENCRYPT_MODE, header.value().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
                    }
                }
            }
            request.setBody(aes(Cipher.ENCRYPT_MODE, request.getBody()));
            request.addHeader(HEADER_ENCRYPT, Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new TUPException(-1003, e);
        }
    }

    /**
     * Decrypts a successful response that the server marks as encrypted.
     */
    public void process(RequestContext request, TUPResponse response) throws TUPException {
        if (response.isSuccessful() && !TextUtils.isEmpty(response.getHeader(HEADER_ENCRYPT))
                && !decryptBody(response)) {
            throw new TUPException(-3103, "decrypt failed");
        }
    }

    /**
     * Tries to decrypt a response that carries no mark; the body stays as it is when that fails.
     */
    public void decrypt(RequestContext request, TUPResponse response) {
        decryptBody(response);
    }

    private boolean decryptBody(TUPResponse response) {
        if (sessionKey == null || response.getBody() == null) {
            return false;
        }
        try {
            response.setBody(aes(Cipher.DECRYPT_MODE, response.getBody()));
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, sessionKey, iv);
        return cipher.doFinal(data);
    }
}
