/*
 * Tars-serializable upload request holding a client header, a list of ReportItems and a reportId
 * under tags 0 to 2. All three are required on read and always written. DbUploadTask caches these
 * bytes in ReportDbHelper and parses them back on retry, so the tag layout must stay readable for
 * rows already cached.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;

/**
 * 上报请求
 *
 */
public final class ReportRequest extends TarsStruct {

    public ReportRequest() {
    }

    /**
     * 客户端信息
     */
    public ClientInfo header = null;

    /**
     * 事件列表
     */
    public ArrayList<ReportItem> records = null;

    /**
     * 事件上报ID，由最大记录ID或类型前缀、当前时间与开机后的纳秒数以"_"拼接而成
     */
    public String reportId = "";


    /**
     * defaultHeader and the one-item defaultRecords tell tis.read which struct and list element
     * type to decode.
     */
    static ClientInfo defaultHeader = new ClientInfo();

    static ArrayList<ReportItem> defaultRecords = new ArrayList();

    static {
        ReportItem item = new ReportItem();
        defaultRecords.add(item);
    }

    @Override
    public void readFrom(TarsInputStream tis) {
        this.header = (ClientInfo) tis.read(defaultHeader, HEADER, true);
        this.records = (ArrayList<ReportItem>) tis.read(defaultRecords, RECORDS, true);
        this.reportId = tis.read(this.reportId, REPORT_ID, true);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        tos.write(this.header, HEADER);
        tos.write(this.records, RECORDS);
        tos.write(this.reportId, REPORT_ID);
    }

    private static final int HEADER = 0;
    private static final int RECORDS = 1;
    private static final int REPORT_ID = 2;
}
