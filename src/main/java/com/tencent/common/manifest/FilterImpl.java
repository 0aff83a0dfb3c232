package com.tencent.common.manifest;

/**
 * One filter of an Implementation: a query key passes when it equals the filter.
 */
public class FilterImpl {
    private final String filter;

    public FilterImpl(String filter) {
        this.filter = filter;
    }

    public boolean test(String key) {
        return filter != null && filter.equals(key);
    }
}
