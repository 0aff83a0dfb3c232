package com.teltatra.analytics.core.info;

import android.os.Build;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.ContextHolder;

/**
 * The client facts each report carries, and how far the server's clock is ahead of this one.
 */
public class ClientInfoProvider {
    private static final ClientInfoProvider instance = new ClientInfoProvider();
    private volatile long serverTimeOffset;

    public static ClientInfoProvider getInstance() {
        return instance;
    }

    public String getGuid() {
        return GuidManager.getInstance().getGuidString();
    }

    public String getVersion() {
        return ContextHolder.getVersionName();
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getChannel() {
        return ChannelInfo.getActiveChannel();
    }

    public long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * @param offset server time minus local time, in milliseconds
     */
    public void setServerTimeOffset(long offset) {
        serverTimeOffset = offset;
    }
}
