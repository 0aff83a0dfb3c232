/*
 * One resolved address for a domain, with its source, the network it was resolved on and a
 * lifetime clamped between 15 seconds and 30 minutes, counted from when the object was created.
 * Equality and hashing use only ip and domain.
 */
package com.teltatra.nile.dns;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;

public class NileDnsData {
    public static final long MIN_DNS_TTL = 15 * 1000;
    public static final long MAX_DNS_TTL = 30 * 60 * 1000;

    public String domain;
    public String ip;
    public String from;
    public InetAddress intetAddress;
    // record the local time when call this function
    // 记录创建时间
    private long refreshTime = SystemClock.elapsedRealtime();
    // after TTL milliseconds, the info should be refreshed
    // 默认为一分钟
    private long TTL = 60 * 1000;

    public String networkInfo = "";
    // 解析错误的次数
    public int failTimes = 0;
    // 是否是从缓存中拿出
    public boolean isCached = false;

    // Constructor
    public NileDnsData() {

    }

    /**
     * Goes through setTTL, so the lifetime is clamped; the no-argument constructor keeps the
     * 60,000 ms default.
     */
    public NileDnsData(String domain, String ip, long tTLMill) {
        this.domain = domain;
        this.ip = ip;
        setTTL(tTLMill);
    }

    /**
     * @param tTLMill
     *            try not to be less than 15s, and no more than 30mins
     */
    public void setTTL(long tTLMill) {
        // Example: 5,000 ms becomes 15,000; 7,200,000 ms becomes 1,800,000; 300,000 ms stays as
        // given.
        if (tTLMill <= MIN_DNS_TTL) {
            TTL = MIN_DNS_TTL;
        } else if (tTLMill >= MAX_DNS_TTL) {
            TTL = MAX_DNS_TTL;
        } else {
            TTL = tTLMill;
        }
    }

    public long getTTL() {
        return TTL;
    }

    public boolean isExpired() {
        // refreshTime is fixed at construction, so a record made at elapsed 10,000 ms with a
        // 15,000 ms TTL is expired from 25,000 ms on.
        return SystemClock.elapsedRealtime() >= (refreshTime + TTL);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("domain=");
        sb.append(domain);
        sb.append(", ");
        sb.append("ip=");
        sb.append(ip);
        sb.append(", ");
        sb.append("from=");
        sb.append(from);
        sb.append(", ");
        sb.append("TTL=");
        sb.append(TTL);
        sb.append(", ");
        sb.append("expired=");
        sb.append(isExpired());
        sb.append(", ");
        sb.append("netInfo=");
        sb.append(networkInfo);
        sb.append(", ");
        sb.append("failTimes=");
        sb.append(failTimes);

        sb.append("]");

        return sb.toString();
    }

    @Override
    public NileDnsData clone(){
        // Copies every field except failTimes and isCached, which start at 0 and false; the clone
        // keeps the original expiry time.
        NileDnsData clone = new NileDnsData();

        clone.domain = this.domain;
        clone.ip = this.ip;
        clone.refreshTime = this.refreshTime;
        clone.TTL = this.TTL;
        clone.networkInfo = this.networkInfo;
        clone.from = this.from;
        clone.intetAddress = this.intetAddress;

        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if(obj instanceof NileDnsData){
            NileDnsData dnsData = (NileDnsData) obj;

            if(TextUtils.equals(ip, dnsData.ip) && TextUtils.equals(domain, dnsData.domain)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // XOR of the two string hashes, with null or empty strings counted as 0, consistent with
        // equals.
        return (TextUtils.isEmpty(ip) ? 0 : ip.hashCode()) ^ (TextUtils.isEmpty(domain) ? 0 : domain.hashCode());
    }
}
