/*
 * A Tars struct with one int code at tag 0. It is read as optional, so an absent tag keeps the
 * current value.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

/**
 * 上报结果, 0 表示成功
 */
public final class ReportResponse extends TarsStruct {

    public ReportResponse() {
    }

    public int code = 0;

    @Override
    public void readFrom(TarsInputStream tis) {
        // The current value is passed as the default, 0 for a new struct.
        this.code = tis.read(this.code, 0, false);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        tos.write(this.code, 0);
    }
}
