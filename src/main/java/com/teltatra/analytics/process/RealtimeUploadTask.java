/*
 * Sends a caller-supplied batch of records straight away and falls back to the DbCounter store if
 * the send fails. buildRequest converts the records into ReportItems with client details and an
 * "RT_" reportId. On failure onFinish hands the records to DbCounter.restore, the store
 * DbUploadTask queries, and in every case it drops its reference before notifying the listener.
 */
package com.teltatra.analytics.process;

import android.content.Context;
import android.os.SystemClock;

import com.teltatra.analytics.core.store.CachedRecord;
import com.teltatra.analytics.core.store.DbCounter;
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

import java.util.ArrayList;
import java.util.List;

public class RealtimeUploadTask extends UploadTask {

    protected Context context;
    /**
     * Cleared by onFinish, so a second buildRequest on this task returns null and the records are
     * never restored twice.
     */
    protected List<CachedRecord> items;
    private UploadCallback listener;

    /**
     * The list must not be null, since its size is read here; it is kept by reference.
     */
    public RealtimeUploadTask(Context context, List<CachedRecord> list) {
        items = list;
        this.context = context;
        list.size();
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onFinish(boolean succeed, TarsStruct response) {
        if (AnalyticsLogger.isDebugEnabled()) {
            AnalyticsLogger.debug("real upload done ----- " + succeed);
        }

        // 上传失败，写入数据库
        if (items != null && !succeed) {
            // UploadRunnable also reports a missing network, a null request or a failed call as
            // failure, so those cases restore the records too.
            DbCounter.restore(context, items);
            items = null;
        }

        items = null;

        UploadCallback cb = listener;
        if (cb != null) {
            cb.onUploadResult(0, 0, 0L, 0L, succeed, "");
        }
    }

    /**
     * Lets the task through UploadScheduler while uploads are disabled, as for large-flow tasks.
     */
    @Override
    public boolean requiresFlowCheck() {
        return true;
    }

    @Override
    public TUPRequest buildRequest() {
        if (items == null || items.size() <= 0) {
            return null;
        }

        try {
            ArrayList<ReportItem> itemList = new ArrayList<ReportItem>();
            for (CachedRecord requestData : items) {
                ReportItem item = RecordConverter.convert(requestData);
                itemList.add(item);
            }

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
            request.reportId = "RT_" + System.currentTimeMillis() + "_" + SystemClock.elapsedRealtimeNanos();

            TUPRequest serverReq = new TUPRequest("AnalyticReport", "clientReport");
            serverReq.reqStruct(request);
            serverReq.rspStruct("resp", new ReportResponse());
            return serverReq;
        } catch (Throwable e) {
            // After null is returned, UploadRunnable calls onFinish(false), which restores the
            // records.
            AnalyticsLogger.error(e);
        }
        return null;
    }
}
