package com.tencent.common.manifest;

public interface IPreLoadable {
    String describe();

    /**
     * Loads what is loaded lazily otherwise; false when that fails.
     */
    boolean preload();
}
