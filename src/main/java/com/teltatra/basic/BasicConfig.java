/*
 * Holds the basic module's fixed settings: DAU counting mode, whether the extra DNS resolver is
 * disabled, and the RSA public key used by TUP requests. Values are set through Builder, and
 * build() fills in a default key when none is given, so a built config always has a key. The
 * fields are package-private and are read by BasicManager.
 */
package com.teltatra.basic;

import com.teltatra.core.utils.ByteUtils;
import com.teltatra.tup.TUPRSAPublicKey;

/**
 * 基础信息配置类
 */
public final class BasicConfig {
    // 正常统计配置
    public static final int DAU_MODE_NORMAL = 0;
    // 免流量情况下的统计配置
    public static final int DAU_MODE_FREE = 1;

    // 是否禁用DNS解析
    final boolean noDnsResolve;
    // TUP请求使用的RSA公钥
    final TUPRSAPublicKey rsaPublicKey;
    // DAU统计方式，默认是正常上报
    final int dauMode; // 0:非免流量工具，1:免流量工具

    /**
     * Only the builder creates configs; each value is copied once and is final afterwards.
     */
    BasicConfig(Builder builder) {
        this.dauMode = builder.dauMode;
        this.noDnsResolve = builder.noDnsResolve;
        this.rsaPublicKey = builder.rsaPublicKey;
    }


    /**
     * A preset with normal DAU mode, DNS resolving allowed, and the same key that build() supplies
     * by default.
     */
    public static BasicConfig buildGameConfig() {
        // game
        return new BasicConfig.Builder().setDauMode(BasicConfig.DAU_MODE_NORMAL)
                .setNoDnsResolve(false)
                .setRsaPublicKey(new TUPRSAPublicKey("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANvW57jPZjjcRsMNDcfR7HWxLoUqLTvEONejnUv9t9GChWjQh8tpjD8Z3honCiZgD3FthHiwPtT2bKDBIIGfQMsCAwEAAQ", ByteUtils.hexStringToByte("db9f9fb7ed2115d90c484dbd6a765289"), 1024))
                .build();
    }

    public static final class Builder {
        private int dauMode;
        private boolean noDnsResolve;
        private TUPRSAPublicKey rsaPublicKey;

        /**
         * Defaults: normal DAU mode, DNS resolving allowed, no key (build() replaces a missing
         * key).
         */
        public Builder() {
            this.dauMode = BasicConfig.DAU_MODE_NORMAL;
            this.noDnsResolve = false;
            this.rsaPublicKey = null;
        }

        /**
         * 设置DAU统计方式
         *
         * @param dauMode DAU_MODE_NORMAL : 正常方式
         *                DAU_MODE_FREE : 免流量方式
         */
        public Builder setDauMode(int dauMode) {
            // The value is not checked; BasicManager only compares it with DAU_MODE_NORMAL, so any
            // other value disables foreground tracking.
            this.dauMode = dauMode;
            return this;
        }

        /**
         * 设置Rsa公开密匙
         */
        public Builder setRsaPublicKey(TUPRSAPublicKey rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
            return this;
        }

        /**
         * 设置是否禁用DNS解析 默认是使用
         */
        public Builder setNoDnsResolve(boolean noDnsResolve) {
            this.noDnsResolve = noDnsResolve;
            return this;
        }

        public BasicConfig build() {
            // A missing key is replaced here, so getRsaPublicKey() in BasicManager never returns
            // null from a built config.
            if (rsaPublicKey == null) {
                this.rsaPublicKey = new TUPRSAPublicKey("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANvW57jPZjjcRsMNDcfR7HWxLoUqLTvEONejnUv9t9GChWjQh8tpjD8Z3honCiZgD3FthHiwPtT2bKDBIIGfQMsCAwEAAQ", ByteUtils.hexStringToByte("db9f9fb7ed2115d90c484dbd6a765289"), 1024);
            }
            return new BasicConfig(this);
        }
    }
}
