/*
 * Encodes the held config version as a Tars string at tag 0, read back as optional.
 */
package com.teltatra.basic.config;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

/**
 * The remote config request: the version the client holds, "" for none.
 */
public final class ConfigRequest extends TarsStruct {

    public String version = "";

    public ConfigRequest() {
    }

    public void readFrom(TarsInputStream _is) {
        this.version = _is.readString(0, false);
    }

    public void writeTo(TarsOutputStream _os) {
        // A null version is left out of the stream, so the reader finds no tag 0.
        if (null != this.version) {
            _os.write(this.version, 0);
        }
    }
}
