/*
 * Carries the client's identifiers and build facts as a Tars struct. Each string field has a fixed
 * tag, from imei at 0 to gaid at 6. readFrom and writeTo must give each field the same tag;
 * otherwise data written by one side lands in the wrong field on the other.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

/**
 * 客户端信息
 */
public final class ClientInfo extends TarsStruct {

    public ClientInfo() {
    }

    public String imei = "";
    public String imsi = "";
    public String guid = "";
    public String version = "";
    public String model = "";
    public String channel = "";
    public String gaid = "";

    @Override
    public void readFrom(TarsInputStream tis) {
        // Every field is read as optional (false), so a stream may leave any of them out.
        this.imei = tis.readString(0, false);
        this.imsi = tis.readString(1, false);
        this.guid = tis.readString(2, false);
        this.version = tis.readString(3, false);
        this.model = tis.readString(4, false);
        this.channel = tis.readString(5, false);
        this.gaid = tis.readString(6, false);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        // Written in tag order 0 to 6, matching the reads above.
        tos.write(this.imei, 0);
        tos.write(this.imsi, 1);
        tos.write(this.guid, 2);
        tos.write(this.version, 3);
        tos.write(this.model, 4);
        tos.write(this.channel, 5);
        tos.write(this.gaid, 6);
    }
}
