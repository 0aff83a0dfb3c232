/*
 * Uploads analytics records from the DbCounter store and re-sends earlier requests cached in
 * ReportDbHelper. buildRequest first tries a fresh batch: the records are converted, the whole
 * request is serialized into a ReportDbHelper row, and only then are the records deleted from
 * DbCounter, so a failed upload can be re-sent from that row. With no fresh batch it falls back to
 * buildRetryRequest, which loads one cached row not already in flight. onFinish releases that row
 * and deletes it only on success.
 */
package com.teltatra.analytics.process;

import android.content.Context;
import android.os.SystemClock;

import com.teltatra.analytics.core.cache.ReportDbHelper;
import com.teltatra.analytics.core.store.CachedRecord;
import com.teltatra.analytics.core.store.DbCounter;
import com.teltatra.analytics.core.store.EventBlacklist;
import com.teltatra.analytics.core.store.RecordConverter;
import com.teltatra.analytics.core.info.ClientInfoProvider;
import com.teltatra.analytics.core.log.AnalyticsLogger;
import com.teltatra.analytics.upload.model.ClientInfo;
import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.analytics.upload.model.ReportRequest;
import com.teltatra.analytics.upload.model.ReportResponse;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUtils;

import java.util.ArrayList;
import java.util.List;

public class DbUploadTask extends UploadTask {

    /**
     * Cache row ids being uploaded by any instance, so retry queries skip them and no row is sent
     * twice at once. It is guarded by its own monitor, because the synchronized methods lock only
     * their own instance.
     */
    private static List<Integer> pendingIds = new ArrayList<Integer>();
    protected Context context = null;
    private UploadCallback listener;
    /**
     * When false, a fresh batch smaller than half the strategy's maximum count is held back.
     */
    private boolean allowSmallBatch = true;
    /**
     * Cache row id of this instance's in-flight request, or -1 when none.
     */
    private Integer currentId = -1;

    // 上次补传时没有查到缓存数据则为false，之后一小时内不再查询；上传失败时重新置为true
    private static boolean canRetry = true;

    // 记录上次补传数据的时间戳，每小时补传一次
    private static long lastRetryTime = 0;

    public DbUploadTask(Context context) {
        this.context = context;
    }

    /**
     * 取event数据组装
     *
     * @return tup
     */
    synchronized private TUPRequest buildUploadRequest() {

        // Holds the queried record ids until they are deleted from DbCounter, then is cleared so
        // the catch block deletes them only if that step was not reached.
        Long[] ids = null;
        // Stays -1 until the cache insert returns; only a positive value is released from
        // pendingIds on failure.
        int deleteId = -1;
        try {

            EventBlacklist strategy = EventBlacklist.getInstance();
            if (strategy == null) {
                AnalyticsLogger.warn("[event] strategy null!");
                return null;
            }
            int count = strategy.getMaxCount();
            List<CachedRecord> reqDataList = null;
            if (count >= 0) {
                reqDataList = DbCounter.query(context, null, count);
            }
            if (reqDataList == null || reqDataList.size() <= 0) {
                return null;
            }

            // 数据量太少暂时不发送
            if (reqDataList.size() < count / 2 && !allowSmallBatch) {
                // Integer division: with a maximum of 100, 49 records wait and 50 are sent; with a
                // maximum of 5 the limit is 2, so one record waits.
                return null;
            }

            count = reqDataList.size();
            if (AnalyticsLogger.isDebugEnabled()) {
                AnalyticsLogger.debug("common DBRecordUploadData list.size ======= " + reqDataList.size());
            }

            ids = new Long[count];
            // maxId ends as the largest record id in the batch, or 0 if no id is positive. It
            // becomes the first part of reportId.
            long maxId = 0;
            for (int i = 0; i < count; i++) {
                long id = reqDataList.get(i).getId();
                if (id > maxId) maxId = id;
                ids[i] = reqDataList.get(i).getId();
                if (AnalyticsLogger.isDebugEnabled()) {
                    AnalyticsLogger.debug("common DBRecordUploadData doUpload " +i+" ======= "+reqDataList.get(i).getDescription());
                }
            }

            ArrayList<ReportItem> itemList = new ArrayList<ReportItem>();
            for (CachedRecord requestData : reqDataList) {
                ReportItem item = RecordConverter.convert(requestData);
                itemList.add(item);
            }
            reqDataList.clear();

            if (itemList.size() == 0) {
                return null;
            }

            ReportRequest request = new ReportRequest();
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.imei = "";
            clientInfo.imsi = "";
            clientInfo.guid = ClientInfoProvider.getInstance().getGuid();
            clientInfo.version = ClientInfoProvider.getInstance().getVersion();
            clientInfo.model = ClientInfoProvider.getInstance().getModel();
            clientInfo.channel = ClientInfoProvider.getInstance().getChannel();
            clientInfo.gaid = AppInfoHolder.getAppInfo(AppInfoHolder.AppInfoId.APP_INFO_GAID);
            request.header = clientInfo;
            request.records = itemList;
            // With a largest id of 42 the id starts "42_", then wall-clock millis and nanos since
            // boot, so batches with the same largest id still differ.
            request.reportId = "" + maxId + "_" + System.currentTimeMillis() + "_"
                    +SystemClock.elapsedRealtimeNanos();

            // 缓存请求数据，用于失败后补传
            byte[] reqData = TarsUtils.jce2Bytes(request);
            // The request is cached before the source records are deleted, so the data is in at
            // least one store between the two steps.
            deleteId = (int) ReportDbHelper.insert(context, reqData, count);

            // 用于补传数据时去重
            synchronized (pendingIds) {
                pendingIds.add(deleteId);
            }

            currentId = deleteId;

            // 删除已发送数据
            if (count > 0) {
                AnalyticsLogger.debug("[event] remove num :" + DbCounter.delete(context, ids));
                ids = null;
            }

            TUPRequest serverReq = new TUPRequest("AnalyticReport", "clientReport");
            serverReq.reqStruct(request);
            serverReq.rspStruct("resp", new ReportResponse());
            return serverReq;

        } catch (Throwable e) {
            if (ids != null && ids.length > 0) {
                AnalyticsLogger.debug("[event] remove num :" + DbCounter.delete(context, ids));
            }
        }

        // A row inserted but never sent stays in ReportDbHelper outside pendingIds, where a later
        // buildRetryRequest can pick it up.
        if (deleteId > 0) {
            synchronized (pendingIds) {
                // The cast makes remove work by value, not by list index.
                pendingIds.remove((Integer) deleteId);
            }
            currentId = -1;
        }
        return null;
    }

    /**
     * Loads one cached request whose id is not in pendingIds, e.g. ids 3 and 7 give "_id not in
     * (3,7)"; with no pending ids the selection is empty. A row found is registered before
     * parsing, and a row that fails to parse is deleted. Finding no row sets canRetry to false.
     */
    synchronized private TUPRequest buildRetryRequest() {

        // 查询已缓存的数据
        StringBuilder selection = new StringBuilder();
        synchronized (pendingIds) {
            // 正在上传的请求过多时不补传
            if (pendingIds.size() > 20) {
                // Skips the query and leaves canRetry unchanged.
                return null;
            }
            int size = pendingIds.size();
            if(size > 0) {
                selection.append("_id not in (");
                int index = 0;
                for (Integer id : pendingIds) {
                    selection.append(id);
                    if (index < size - 1) {
                        selection.append(",");
                    }
                    index++;
                }
                selection.append(")");
            }
        }

        // Read by position: index 0 is the row id, index 2 the serialized request; fewer than four
        // entries counts as no row.
        List list = ReportDbHelper.query(context, selection.toString());
        byte[] bytes = null;
        if (list != null && list.size() >= 4) {
            bytes = (byte[]) list.get(2);
            if (bytes != null) {
                ((Integer) list.get(3)).intValue();
                currentId = (Integer) list.get(0);

                // 用于补传数据时去重
                synchronized (pendingIds) {
                    pendingIds.add(currentId);
                }
            }

            if (AnalyticsLogger.isDebugEnabled()) {
                AnalyticsLogger.debug("common DBRecordUploadData getRequestFromReqData ======= " + currentId);
            }

        }

        if (bytes != null) {
            try {
                ReportRequest req = TarsUtils.parseRawData(ReportRequest.class, bytes);
                TUPRequest serverReq = new TUPRequest("AnalyticReport", "clientReport");
                serverReq.reqStruct(req);
                serverReq.rspStruct("resp", new ReportResponse());
                return serverReq;
            } catch (Throwable e) {
                // 数据解析失败时
                ReportDbHelper.delete(context, currentId.intValue());
                synchronized (pendingIds) {
                    pendingIds.remove(currentId);
                }
                currentId = -1;
                return null;
            }
        }
        canRetry = false;
        return null;
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    public void setAllowSmallBatch(boolean allow) {
        allowSmallBatch = allow;
    }

    /**
     * On success the row is deleted; otherwise it stays cached and canRetry is set, so the next
     * buildRequest without fresh data retries it at once. Delete errors are swallowed.
     */
    @Override
    public void onFinish(boolean succeed, TarsStruct response) {
        if (AnalyticsLogger.isDebugEnabled()) {
            AnalyticsLogger.debug("common DBRecordUploadData done ======= " + succeed);
        }

        synchronized (pendingIds) {
            // currentId is an Integer, so this removes by value, not by index.
            pendingIds.remove(currentId);
        }

        try {
            if (succeed && currentId.intValue() != -1) {
                ReportDbHelper.delete(context, currentId.intValue());
            } else {
                // 失败时允许再次补传
                canRetry = true;
            }
        } catch (Throwable e) {
            // ignore
        }

        currentId = -1;

        UploadCallback cb = listener;
        if (cb != null) {
            cb.onUploadResult(0, 0, 0L, 0L, succeed, "");
        }
    }

    /**
     * Fresh records take priority. Example: a retry finding nothing at elapsed time T blocks retry
     * queries until T plus 3,600,000 ms, unless a failed upload sets canRetry first.
     */
    @Override
    public TUPRequest buildRequest() {
        TUPRequest tupRequest = buildUploadRequest();
        if (tupRequest == null) {
            // 当实时上报没有需要上报的数据时，检查缓存数据是否需要发送
            // 上次没有可补传的数据时，一小时内不再查询
            if (!canRetry && SystemClock.elapsedRealtime() - lastRetryTime < 60 * 60 * 1000) {
                return null;
            }
            canRetry = true;
            tupRequest = buildRetryRequest();
            lastRetryTime = SystemClock.elapsedRealtime();
        }
        return tupRequest;
    }

}
