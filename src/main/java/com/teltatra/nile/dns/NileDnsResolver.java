package com.teltatra.nile.dns;

import android.content.Context;

import java.util.List;

public interface NileDnsResolver {
    public static final int DNS_TIMEOUT = 10000;

    /**
     * 获取类型
     * @see NileDns#TYPE_GOOGLE
     * @see NileDns#TYPE_TENCENT
     * @see NileDns#TYPE_SYSTEM
     * @see NileDns#TYPE_8_8_8_8
     * @see NileDns#TYPE_8_8_4_4
     * @return
     */
    int getType();
    /**
     * 名字
     * @return
     */
    String getName();

    /**
     * 查询DNS记录
     * @param context 上下文
     * @param host 域名
     * @return
     */
    List<NileDnsData> lookup(Context context, String host);

    /**
     * 是否可以缓存
     * @return
     */
    boolean canCache();
}
