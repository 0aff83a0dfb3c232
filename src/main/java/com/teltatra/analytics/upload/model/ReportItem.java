/*
 * Tars-serializable single event with key, value, timestamp and type under tags 0 to 3. The first
 * three are required when reading; type is optional on read but always written.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

/**
 * 事件结构体
 *
 */
public final class ReportItem extends TarsStruct {

    public ReportItem() {
    }

    /**
     * 事件id
     */
    public String key = "";

    /**
     * 事件字符串
     */
    public String value = "";

    /**
     * 事件产生的时间戳
     */
    public long timestamp = 0L;

    public int type = 0;


    @Override
    public void readFrom(TarsInputStream tis) {
        this.key = tis.readString(KEY, true);
        this.value = tis.readString(VALUE, true);
        this.timestamp = tis.read(this.timestamp, TIMESTAMP, true);
        this.type = tis.read(this.type, TYPE, false);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        tos.write(this.key, KEY);
        tos.write(this.value, VALUE);
        tos.write(this.timestamp, TIMESTAMP);
        tos.write(this.type, TYPE);
    }

    /**
     * Tags are part of the encoded format and must match between writeTo and readFrom.
     */
    private static final int KEY = 0;
    private static final int VALUE = 1;
    private static final int TIMESTAMP = 2;
    private static final int TYPE = 3;
}
