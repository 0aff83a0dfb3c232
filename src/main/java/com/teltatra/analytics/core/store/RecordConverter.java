package com.teltatra.analytics.core.store;

import com.teltatra.analytics.upload.model.ReportItem;

import org.json.JSONObject;

/**
 * A record as it is reported: its params become one JSON object.
 */
public class RecordConverter {

    public static ReportItem convert(CachedRecord record) {
        ReportItem item = new ReportItem();
        item.key = record.name;
        item.value = record.params == null ? "{}" : new JSONObject(record.params).toString();
        item.timestamp = record.time;
        item.type = record.flags;
        return item;
    }
}
