/*
 * Resolves host names to addresses for okhttp through a chain: a per-host cache, then resolvers
 * built from resolverTypes, and the system resolver whenever the chain yields no address.
 * Subclasses decide which resolver types exist, which of them may serve a domain and which domains
 * use the chain at all. init must run before lookup so the context and cache exist; NileDnsProxy
 * calls it. Concurrent lookups of one host are serialized by a per-host lock, and the resolver
 * that last succeeded is remembered per network and tried first for a while.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Dns;

public abstract class NileDns {

    // for debug
    public static final String TAG = "NileDns";

    public static final int TYPE_GOOGLE = 100;
    public static final int TYPE_TENCENT = 101;
    public static final int TYPE_SYSTEM = 102;
    public static final int TYPE_8_8_8_8 = 103;
    public static final int TYPE_8_8_4_4 = 104;

    Context mApplicationContext;
    // dns锁，防止重复发送dns请求
    HashMap<String, ReentrantLock> mDNSLocks;
    // dns缓存控制器
    NileCachedDnsResolver mCacheController;
    // 初始化
    boolean mInit = false;
    // 当前域名dns解析情况
    ConcurrentHashMap<String, NileResolverStatus> mResolverStatus;
    // 锁缓存时间
    public static final int RESOLVER_LOCK_TIME = 30 * 60 * 1000;
    // 类型
    List<NileDnsResolver> mDnsResolvers;

    public NileDns() {
        mDNSLocks = new HashMap<>();
        mResolverStatus = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized and guarded by mInit, so calling it again on the same instance, as NileDnsProxy
     * may, creates the cache only once.
     */
    public synchronized void init(){
        if(mInit)
            return;

        mInit = true;

        // context
        mApplicationContext = ContextHolder.getAppContext();

        // 使用默认的cache
        mCacheController = new NileCachedDnsResolver();
    }

    // 解析器集合
    private synchronized List<NileDnsResolver> getDnsResolvers(){

        // Built once on first use and then reused; the order returned by resolverTypes is the
        // order requestDnsData tries them in.
        if(mDnsResolvers != null)
            return mDnsResolvers;

        mDnsResolvers = new ArrayList<>();

        List<Integer> types = resolverTypes();
        for (Integer type : types ) {
            NileDnsResolver dnsResolver = createDnsResolver(type);
            // Types createDnsResolver does not handle, or whose server address fails to resolve,
            // yield null and are left out.
            if(dnsResolver != null) {
                mDnsResolvers.add(dnsResolver);
            }
        }
        return mDnsResolvers;
    }

    private NileDnsResolver createDnsResolver(int type){
        switch (type){
            case TYPE_8_8_8_8:
                try {
                    // The server address can be overridden by a system property; a value
                    // InetAddress cannot resolve drops this resolver instead of failing.
                    return new NileUDPDnsResolver(InetAddress.getByName(System.getProperty("nile.dns.udp.server1", "8.8.8.8")), type);
                } catch (UnknownHostException e) {
                    return null;
                }
            case TYPE_8_8_4_4:
                try {
                    return new NileUDPDnsResolver(InetAddress.getByName(System.getProperty("nile.dns.udp.server2", "8.8.4.4")), type);
                } catch (UnknownHostException e) {
                    return null;
                }
            case TYPE_GOOGLE:
                return new NileGoogleDnsResolver();
            case TYPE_TENCENT:
                return new NileTencentDnsResolver();
            case TYPE_SYSTEM:
                return new NileSystemDnsResolver();
            default:
                return null;
        }
    }


    public List<InetAddress> lookup(String hostname) throws UnknownHostException {

        // An empty or null hostname fails at once with UnknownHostException.
        if(TextUtils.isEmpty(hostname)){
            throw new UnknownHostException(hostname);
        }

        // 如果不能使用nile解析，调用系统dns
        if(!canUse(hostname)){
            return Dns.SYSTEM.lookup(hostname);
        }

        // 查询Cache
        List<NileDnsData> dnsRecords = null;
        // mCacheController stays null until init runs, and the cache is then skipped.
        if(mCacheController != null){
            dnsRecords = mCacheController.lookup(mApplicationContext, hostname);
        }

        // 缓存结果不存在
        if(dnsRecords == null || dnsRecords.size() <= 0){

            // resolvers
            List<NileDnsResolver> resolvers = getDnsResolvers();
            if (resolvers != null && resolvers.size() > 0) {
                // lock
                // 防止并发解析dns
                ReentrantLock lock = getLockForDomain(hostname);
                // tryLock takes a free lock without waiting; otherwise lock blocks until the
                // thread resolving the same host is done.
                if (!lock.tryLock()) {
                    lock.lock();
                }
                try {
                    // 缓存结果不存在
                    if(mCacheController != null){
                        // Checked again under the lock: a thread that waited here can find the
                        // records the previous holder saved, so the same host is not requested
                        // twice at once.
                        dnsRecords = mCacheController.lookup(mApplicationContext, hostname);
                    }

                    if(dnsRecords == null || dnsRecords.size() <= 0) {
                        // try resolver
                        dnsRecords = requestDnsData(hostname, resolvers);
                    }

                }finally {
                    lock.unlock();
                }
            }
        }

        // Null means no resolver produced a list; an empty list goes on to the address check below
        // and also ends at the system resolver.
        if(dnsRecords == null){
            // 无法连接, 调系统
            return Dns.SYSTEM.lookup(hostname);
        }

        // transfor
        List<InetAddress> addresses = new ArrayList<>();
        for(NileDnsData data : dnsRecords){
            // Records without an InetAddress are skipped; if none remain, the system resolver
            // answers.
            if(data.intetAddress != null){
                addresses.add(data.intetAddress);
            }
        }

        if(addresses.size() > 0) {
            return addresses;
        }else{
            // 未能获取dns结果，调系统
            return Dns.SYSTEM.lookup(hostname);
        }
    }

    /**
     * Tries the resolver that last succeeded on the current network, then each resolver in order,
     * returning the first non-empty list and caching it when the resolver allows. If all fail, the
     * last result, null or empty, is returned.
     */
    List<NileDnsData> requestDnsData(String hostname, List<NileDnsResolver> resolvers){

        List<NileDnsData> dnsRecords = null;
        // current info
        String currentNet = NileNetworkUtils.getCurrentNetInfo(mApplicationContext);

        // Example: a resolver succeeded at elapsed 1,000 ms; up to 1,801,000 ms
        // (RESOLVER_LOCK_TIME is 1,800,000) it is tried first on this network, after that its
        // entry is removed.
        NileResolverStatus dnsStatus = mResolverStatus.get(currentNet);
        // 上一次解析器存在并且未过期
        if(dnsStatus != null
                && (SystemClock.elapsedRealtime() - dnsStatus.lastTime) <= RESOLVER_LOCK_TIME ){
            try {
                NileDnsResolver dnsResolver = dnsStatus.lastResolver;
                // try lookup
                dnsRecords = dnsResolver.lookup(mApplicationContext, hostname);
                // save in cache
                if (dnsRecords != null && dnsRecords.size() > 0) {
                    if (dnsResolver.canCache()) {
                        mCacheController.save(hostname, dnsRecords, miniTTLTime(hostname));
                    }
                    // An empty result or an exception falls through to the full resolver loop
                    // below.
                    return dnsRecords;
                }
            }catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }else{
            mResolverStatus.remove(currentNet);
        }

        for (NileDnsResolver dnsResolver : resolvers) {
            try {

                // Lets a subclass turn a resolver type off for this domain.
                if(!resolverEnable(dnsResolver.getType(), hostname)){
                    continue;
                }

                // try lookup
                dnsRecords = dnsResolver.lookup(mApplicationContext, hostname);
                if (dnsRecords != null && dnsRecords.size() > 0) {
                    // save resolver
                    NileDnsData firstRecord = dnsRecords.get(0);
                    dnsStatus = new NileResolverStatus();
                    dnsStatus.lastResolver = dnsResolver;
                    dnsStatus.networkInfo = firstRecord.networkInfo;
                    dnsStatus.lastTime = SystemClock.elapsedRealtime();
                    // Keyed by the network info in the first record, which each resolver sets to
                    // the network seen when its request began.
                    mResolverStatus.put(firstRecord.networkInfo, dnsStatus);
                    // save in cache
                    if (dnsResolver.canCache()) {
                        mCacheController.save(hostname, dnsRecords, miniTTLTime(hostname));
                    }

                    return dnsRecords;
                }
            }catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }

        return dnsRecords;
    }

    /**
     * Synchronized so threads asking for the same host share one lock instance.
     */
    private synchronized ReentrantLock getLockForDomain(String domainName) {
        ReentrantLock lock = mDNSLocks.get(domainName);
        if (lock == null) {
            lock = new ReentrantLock();
            mDNSLocks.put(domainName, lock);
        }
        return lock;
    }

    /**
     * Null for a null host, a null or empty address list, or no cache; otherwise the cache does
     * the matching.
     */
    public List<NileDnsData> findDnsDataByAddress(String hostname, List<InetAddress> address){
        if(hostname == null || address == null || address.size() == 0){
            return null;
        }

        if(mCacheController != null){
            return mCacheController.findDnsDataByAddress(hostname, address);
        }
        return null;
    }

    ////////////////////////////////// 可复写的接口 ///////////////////////////////////////////////

    /**
     * 类型集合
     * @see #TYPE_GOOGLE
     * @see #TYPE_TENCENT
     * @see #TYPE_SYSTEM
     * @see #TYPE_8_8_8_8
     * @see #TYPE_8_8_4_4
     */
    public abstract List<Integer> resolverTypes() ;

    /**
     * 解析器是否可用
     * @param type  类型
     * @param domain 域名
     * @return
     * @see #TYPE_GOOGLE
     * @see #TYPE_TENCENT
     * @see #TYPE_SYSTEM
     * @see #TYPE_8_8_8_8
     * @see #TYPE_8_8_4_4
     */
    public abstract boolean resolverEnable(int type, String domain);

    /**
     * 是否可以使用nile解析
     * @param domain 域名
     * @return
     */
    public abstract boolean canUse(String domain);

    /**
     * 最小ttl缓存时间
     * @param domain 域名
     * @return
     */
    public long miniTTLTime(String domain){
        // Defaults to NileDnsData.MIN_DNS_TTL, 15,000 ms, which is passed to the cache's save with
        // the records.
        return NileDnsData.MIN_DNS_TTL;
    }
}
