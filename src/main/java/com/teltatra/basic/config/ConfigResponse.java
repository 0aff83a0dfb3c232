/*
 * Tars-encoded reply to getServerDomainConfig, carrying a result code, a config version,
 * domain-config JSON and a string map of extras as tags 0 to 3.
 */
package com.teltatra.basic.config;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.HashMap;
import java.util.Map;

public final class ConfigResponse extends TarsStruct implements Cloneable {
    /**
     * Prototype map with one String entry that tells the Tars reader the key and value types of
     * extras.
     */
    static Map<String, String> cache_extras;
    static {
        cache_extras = new HashMap<String, String>();
        cache_extras.put("", "");
    }

    public int code = 0;
    public String version = "";
    public String domainConfig = "";
    public Map<String, String> extras = null;


    /**
     * Every tag is read with required set to false, so a reply that lacks a field does not fail to
     * decode.
     */
    public void readFrom(TarsInputStream _is) {
        this.code = _is.read(this.code, 0, false);
        this.version = _is.readString(1, false);
        this.domainConfig = _is.readString(2, false);
        this.extras = (Map<String, String>) _is.read(cache_extras, 3, false);
    }


    /**
     * Null fields are skipped, so their tags are absent from the encoded output.
     */
    public void writeTo(TarsOutputStream _os) {
        _os.write(this.code, 0);
        if (null != this.version) {
            _os.write(this.version, 1);
        }
        if (null != this.domainConfig) {
            _os.write(this.domainConfig, 2);
        }
        if (null != this.extras) {
            _os.write(this.extras, 3);
        }
    }
}
