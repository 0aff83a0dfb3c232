/*
 * Sends a caller-supplied list of records as one report without touching local storage.
 * buildRequest converts each record into a ReportItem, adds client details and a reportId prefixed
 * "LF_", and returns null for a null or empty list or on any exception. onFinish only logs, so the
 * records are neither deleted nor restored, whatever the outcome.
 */
package com.teltatra.analytics.process;

import android.os.SystemClock;

import com.teltatra.analytics.core.store.CachedRecord;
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

public class LargeFlowUploadTask extends UploadTask {

    /**
     * The caller's list itself, not a copy, so changes made before buildRequest runs are what gets
     * sent.
     */
    protected List<CachedRecord> items;

    /**
     * The list must not be null, since its size is read here.
     */
    public LargeFlowUploadTask(List<CachedRecord> list) {
        items = list;
        list.size();
    }

    @Override
    public void onFinish(boolean succeed, TarsStruct response) {
        if (AnalyticsLogger.isDebugEnabled()) {
            AnalyticsLogger.debug("largeFlow LargeFlowUploadData done ---------------------");
        }
    }

    /**
     * Returning true lets UploadScheduler.submit accept this task even while uploads are disabled;
     * only the report switch stops it.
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
            // The "LF_" prefix keeps these ids apart from database batches, which start with a
            // record id.
            request.reportId = "LF_" + System.currentTimeMillis() + "_" + SystemClock.elapsedRealtimeNanos();

            TUPRequest serverReq = new TUPRequest("AnalyticReport", "clientReport");
            serverReq.reqStruct(request);
            serverReq.rspStruct("resp", new ReportResponse());
            return serverReq;
        } catch (Throwable e) {
            // Any error is logged and null is returned, which UploadRunnable reports to onFinish
            // as a failure.
            AnalyticsLogger.error(e);
        }
        return null;

    }
}
