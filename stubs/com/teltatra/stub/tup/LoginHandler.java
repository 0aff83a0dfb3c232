/*
 * Stand-in for the login side of the TUP server, loginNew/doLogin (register it on a TupServerStub):
 * it keeps the GUID a client sends when its validation holds, else assigns a new random one, and
 * answers the GUID with its validation, made with the validation key the client checks against.
 * It keeps every login it received.
 */
package com.teltatra.stub.tup;

import com.teltatra.basic.dau.GuidInfoStruct;
import com.teltatra.basic.dau.LoginRequestStruct;
import com.teltatra.basic.dau.LoginResponseStruct;
import com.teltatra.core.utils.cipher.DesUtils;
import com.teltatra.tup.TUPDataPacket;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class LoginHandler implements TupServerStub.Handler {
    private final byte[] validationKey;
    private final List<LoginRequestStruct> logins = new CopyOnWriteArrayList<>();

    /**
     * @param validationKey the 24-byte key of the GUID validation
     */
    public LoginHandler(byte[] validationKey) {
        this.validationKey = validationKey;
    }

    @Override
    public void handle(TUPDataPacket request, TUPDataPacket response) {
        LoginRequestStruct login = request.getByClass("req", new LoginRequestStruct());
        logins.add(login);
        byte[] guid = login.guid;
        byte[] validation = login.guidValidation == null ? null : login.guidValidation.validation;
        if (!isValid(guid, validation)) {
            guid = new byte[16];
            new SecureRandom().nextBytes(guid);
            validation = DesUtils.Des3Encrypt(validationKey, guid, Cipher.ENCRYPT_MODE);
        }
        LoginResponseStruct answer = new LoginResponseStruct();
        answer.guidInfo = new GuidInfoStruct();
        answer.guidInfo.guid = guid;
        answer.guidInfo.guidKey = validation;
        response.put("rsp", answer);
    }

    private boolean isValid(byte[] guid, byte[] validation) {
        if (guid == null || guid.length != 16 || Arrays.equals(guid, new byte[16]) || validation == null) {
            return false;
        }
        try {
            byte[] plain = DesUtils.Des3Encrypt(validationKey, validation, Cipher.DECRYPT_MODE);
            return plain.length >= 16 && Arrays.equals(guid, Arrays.copyOf(plain, 16));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public List<LoginRequestStruct> logins() {
        return logins;
    }
}
