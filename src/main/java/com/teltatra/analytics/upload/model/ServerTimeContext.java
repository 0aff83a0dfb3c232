/*
 * A Tars struct holding one long at tag 0.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

/**
 * 服务器时间 (毫秒)
 */
public final class ServerTimeContext extends TarsStruct {

    public ServerTimeContext() {
    }

    public long serverTime = 0L;

    @Override
    public void readFrom(TarsInputStream tis) {
        // Read as required (true), unlike the optional fields of the other report structs.
        this.serverTime = tis.read(this.serverTime, 0, true);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        tos.write(this.serverTime, 0);
    }
}
