/*
 * Tars-serializable extra data for a report: three scalar fields and four collections, each under
 * a fixed tag from 0 to 6. writeTo always writes the scalars and skips any null collection.
 * readFrom reads the scalars as required and the collections as optional.
 */
package com.teltatra.analytics.upload.model;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 上报事件数据、上报属性数据
 *
 */
public final class ReportExtra extends TarsStruct {

    public ReportExtra() {
    }

    public int level = 0;

    public boolean enabled = true;

    public long timestamp = 0L;

    public Map<String, String> properties = null;

    public ArrayList<String> tags = null;

    public ArrayList<String> channels = null;

    public ArrayList<String> labels = null;


    /**
     * These static defaults, each holding one empty entry, are passed to tis.read as samples of
     * the map or list element type to decode.
     */
    static Map<String, String> defaultProperties = new HashMap();

    static ArrayList<String> defaultTags = new ArrayList();

    static ArrayList<String> defaultChannels = new ArrayList();

    static ArrayList<String> defaultLabels = new ArrayList();

    static {
        defaultProperties.put("", "");
        defaultTags.add("");
        defaultChannels.add("");
        defaultLabels.add("");
    }

    @Override
    public void readFrom(TarsInputStream tis) {
        this.level = tis.read(this.level, LEVEL, true);
        this.enabled = tis.read(this.enabled, ENABLED, true);
        this.timestamp = tis.read(this.timestamp, TIMESTAMP, true);
        this.properties = (Map) tis.read(defaultProperties, PROPERTIES, false);
        this.tags = (ArrayList<String>) tis.read(defaultTags, TAGS, false);
        this.channels = (ArrayList<String>) tis.read(defaultChannels, CHANNELS, false);
        this.labels = (ArrayList<String>) tis.read(defaultLabels, LABELS, false);
    }

    @Override
    public void writeTo(TarsOutputStream tos) {
        tos.write(this.level, LEVEL);
        tos.write(this.enabled, ENABLED);
        tos.write(this.timestamp, TIMESTAMP);
        if (this.properties != null) {
            tos.write(this.properties, PROPERTIES);
        }
        if (this.tags != null) {
            tos.write(this.tags, TAGS);
        }
        if (this.channels != null) {
            tos.write(this.channels, CHANNELS);
        }
        if (this.labels != null) {
            tos.write(this.labels, LABELS);
        }
    }

    /**
     * Tags identify fields in the encoded bytes, so renumbering one breaks reading of data written
     * with the old numbering.
     */
    private static final int LEVEL = 0;
    private static final int ENABLED = 1;
    private static final int TIMESTAMP = 2;
    private static final int PROPERTIES = 3;
    private static final int TAGS = 4;
    private static final int CHANNELS = 5;
    private static final int LABELS = 6;
}
