package com.teltatra.tup;

import com.teltatra.tup.chain.TUPResponse;

/**
 * What the app tells the client about its servers.
 */
public abstract class TUPServerConfig {

    public abstract TUPRSAPublicKey getRsaPublicKey();

    /**
     * @param type the client's environment, TUPConfig.ENV_RELEASE or ENV_TEST
     */
    public abstract TUPServer getServer(int type, ATUPRequest request);

    /**
     * Whether a failed response looks like it came from a man in the middle, so that the call is
     * sent again to the MITM retry server.
     */
    public boolean isMITMAttack(TUPResponse response) {
        return false;
    }
}
