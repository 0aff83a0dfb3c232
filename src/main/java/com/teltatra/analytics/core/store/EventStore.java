/*
 * Stamps each event with the local time plus the server offset, then routes it by its flags. 0x20
 * goes to a RealtimeUploadTask; otherwise 0x40 goes to a LargeFlowUploadTask; anything else is
 * held in memory. flush moves held records to the database through DbCounter.restore and, when
 * asked, queues a DbUploadTask. Every task goes to UploadScheduler together with the single
 * StatExecutor thread.
 */
package com.teltatra.analytics.core.store;

import android.content.Context;

import com.teltatra.analytics.core.StatModule;
import com.teltatra.analytics.core.info.ClientInfoProvider;
import com.teltatra.analytics.process.DbUploadTask;
import com.teltatra.analytics.process.LargeFlowUploadTask;
import com.teltatra.analytics.process.RealtimeUploadTask;
import com.teltatra.analytics.process.UploadScheduler;
import com.teltatra.analytics.process.UploadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Routes events by their flags: 0x20 goes out at once (RealtimeUploadTask), 0x40 as large flow
 * (LargeFlowUploadTask), the rest is kept and written to the database on flush, for DbUploadTask.
 * Event times follow the server's clock. Everything runs on the StatExecutor.
 */
public class EventStore extends StatModule {
    /**
     * A save that brings the held list to 20 starts an asynchronous flush without upload.
     */
    private static final int FLUSH_SIZE = 20;
    private static volatile EventStore instance;
    /**
     * Guarded by its own lock: save adds on the caller's thread while flush empties it on the
     * executor.
     */
    private final List<CachedRecord> pending = new ArrayList<>();

    private EventStore(Context context) {
        super(context);
    }

    public static EventStore getInstance(Context context) {
        if (instance == null) {
            synchronized (EventStore.class) {
                if (instance == null) {
                    instance = new EventStore(context);
                }
            }
        }
        return instance;
    }

    public boolean save(String eventName, Map<String, String> params, int flags) {
        // Id 0 marks a record not yet stored; e.g. a local time of 1000 ms with an offset of 250
        // gives a time of 1250.
        CachedRecord record = new CachedRecord(0, eventName, params,
                System.currentTimeMillis() + ClientInfoProvider.getInstance().getServerTimeOffset(), flags);
        // Realtime is checked first, so flags carrying both 0x20 and 0x40 go out as realtime.
        if ((flags & 0x20) != 0) {
            submit(new RealtimeUploadTask(context, new ArrayList<>(Collections.singletonList(record))));
        } else if ((flags & 0x40) != 0) {
            submit(new LargeFlowUploadTask(Collections.singletonList(record)));
        } else {
            synchronized (pending) {
                pending.add(record);
                // Returns inside the lock while fewer than 20 are held; the flush starts after the
                // lock is released.
                if (pending.size() < FLUSH_SIZE) {
                    return true;
                }
            }
            flush(true, false);
        }
        return true;
    }

    /**
     * Writes the kept events to the database, then uploads if asked.
     */
    public void flush(boolean async, final boolean upload) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                List<CachedRecord> records;
                synchronized (pending) {
                    // Copied and cleared under the lock, then written without it, so saves can
                    // keep adding during the database write.
                    records = new ArrayList<>(pending);
                    pending.clear();
                }
                if (!records.isEmpty()) {
                    DbCounter.restore(context, records);
                }
                // Queued only after this flush's records have been written.
                if (upload) {
                    submit(new DbUploadTask(context));
                }
            }
        };
        if (async) {
            StatExecutor.getInstance().post(work);
        } else {
            // Runs on the caller's thread when async is false.
            work.run();
        }
    }

    /**
     * Posted to the single executor, so it runs after any work already queued there.
     */
    public void upload() {
        flush(true, true);
    }

    private void submit(UploadTask task) {
        UploadScheduler.getInstance(context).submit(task, StatExecutor.getInstance());
    }
}
