/*
 * Stand-in for the analytics side of the TUP server, AnalyticReport/clientReport (register it on
 * a TupServerStub): it keeps every report it receives, so a run can read the items, and answers
 * the response struct and, in "ctx", its server time.
 */
package com.teltatra.stub.tup;

import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.analytics.upload.model.ReportRequest;
import com.teltatra.analytics.upload.model.ReportResponse;
import com.teltatra.analytics.upload.model.ServerTimeContext;
import com.teltatra.tup.TUPDataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticReportHandler implements TupServerStub.Handler {
    private final List<ReportRequest> reports = new CopyOnWriteArrayList<>();
    private final long clockAheadMs;

    /**
     * @param clockAheadMs how far this server's clock is ahead of the machine's
     */
    public AnalyticReportHandler(long clockAheadMs) {
        this.clockAheadMs = clockAheadMs;
    }

    @Override
    public void handle(TUPDataPacket request, TUPDataPacket response) {
        reports.add(request.getByClass("req", new ReportRequest()));
        response.put("resp", new ReportResponse());
        ServerTimeContext time = new ServerTimeContext();
        time.serverTime = System.currentTimeMillis() + clockAheadMs;
        response.put("ctx", time);
    }

    public List<ReportItem> items() {
        List<ReportItem> items = new ArrayList<>();
        for (ReportRequest report : reports) {
            items.addAll(report.records);
        }
        return items;
    }
}
