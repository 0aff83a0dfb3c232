/*
 * Checks TaskBuilder, whose TaskFuture objects run on a given executor and report through a
 * TaskCallback, and the threadpool package. That package covers CVThreadPoolExecutor's priority
 * queue and rejection handler, plus the shared executors and loopers from CVExecutorSupplier. Task
 * tests use plain single-thread executors and wait for them to terminate, then idle the main
 * looper to release callbacks posted to a Handler. The pool tests first occupy the single worker
 * with a task blocked on a latch. Later work then piles up in the queue, where its order can be
 * checked.
 */
package com.teltatra.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.teltatra.core.threadpool.CVExecutorService;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.threadpool.CVThreadPoolExecutor;
import com.teltatra.core.threadpool.PriorityComparable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TaskAndPoolTest {

    /** Records the callbacks of a task. */
    static class Recorder implements TaskCallback<String> {
        /**
         * Synchronized because the list is written by whichever thread delivers the callbacks and
         * read by the test thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStarted(TaskFuture<String> task, Bundle extras) {
            events.add("started");
        }

        @Override
        public void onCancelled(TaskFuture<String> task, Bundle extras) {
            events.add("cancelled");
        }

        @Override
        public void onFailure(TaskFuture<String> task, Throwable error, Bundle extras) {
            events.add("failure:" + error.getMessage());
        }

        @Override
        public void onSuccess(TaskFuture<String> task, String result, Bundle extras) {
            // Reads extras without a null check, so only the test that supplies extras may reach
            // this success path.
            events.add("success:" + result + ":" + extras.getString("who"));
        }
    }

    // C9
    @Test
    public void taskRunsOnExecutorAndCallsBackOnHandler() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Recorder recorder = new Recorder();
        Bundle extras = new Bundle();
        extras.putString("who", "me");
        final AtomicReference<String> hook = new AtomicReference<>();
        // Two result paths: the success hook and the recorder. The hook has already run once the
        // executor has terminated, while the recorder's callbacks go through the main-looper
        // Handler and wait until that looper is idled.
        TaskFuture<String> task = TaskBuilder.<String>create(() -> TaskExecuteResult.success("done"), recorder)
                .on(executor).dispatch(new Handler(Looper.getMainLooper())).extras(extras)
                .success((result, bundle) -> hook.set(result)).build();
        assertTrue(task.start());
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The test expects status 4 together with isFinished.
        assertEquals(4, task.getStatus());
        assertTrue(task.isFinished());
        assertEquals("done", hook.get());
        // Still empty because the dispatched callbacks are queued on the main looper, which has
        // not run yet.
        assertTrue(recorder.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[started, success:done:me]", recorder.events.toString());

        Recorder failed = new Recorder();
        ExecutorService second = Executors.newSingleThreadExecutor();
        // No dispatch Handler here. Both callbacks are recorded by the time the executor
        // terminates, without idling the looper. The thrown exception's message becomes the
        // failure event.
        TaskBuilder.<String>create(() -> { throw new IllegalStateException("boom"); }, failed).on(second).start();
        second.shutdown();
        assertTrue(second.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("[started, failure:boom]", failed.events.toString());
    }

    @Test
    public void cancelledTaskNeverRuns() throws Exception {
        // A single worker and a null rejection handler.
        CVThreadPoolExecutor executor = new CVThreadPoolExecutor("test", 1, null);
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the only worker so the task below has to wait in the queue.
        executor.execute(() -> awaitQuietly(gate));
        Recorder recorder = new Recorder();
        final List<String> ran = new ArrayList<>();
        TaskFuture<String> task = TaskBuilder.<String>create().action(() -> ran.add("ran")).callback(recorder)
                .on(executor).build();
        assertTrue(task.start());
        // Cancelling a queued task succeeds once; a second cancel returns false.
        assertTrue(task.cancel());
        assertFalse(task.cancel());
        assertTrue(task.isCancelled());
        gate.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The action never ran, and the only callback was onCancelled.
        assertTrue(ran.isEmpty());
        assertEquals("[cancelled]", recorder.events.toString());
        // A task built with an action alone, with no callback or executor, returns false from
        // start.
        assertFalse(TaskBuilder.<String>create().action(() -> { }).start());
    }

    static class Job implements Runnable, PriorityComparable {
        /**
         * A counter shared by every Job and never reset. The expected numbers in the priority test
         * rely on those being the first Jobs created in the run.
         */
        static int sNext;
        final Priority priority;
        /**
         * Evaluated at construction, so sequence numbers follow creation order: the Jobs below get
         * 1 to 5, and the late one 6.
         */
        final int sequence = ++sNext;
        final List<String> order;

        Job(Priority priority, List<String> order) {
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            order.add(priority + "#" + sequence);
        }

        @Override
        public int sequence() {
            return sequence;
        }

        @Override
        public Priority priority() {
            return priority;
        }
    }

    // C10: waiting work runs by priority, then by sequence; refused work reaches the handler
    @Test
    public void priorityPoolOrdersWorkAndReportsRejection() throws Exception {
        final List<Runnable> rejected = new ArrayList<>();
        final CVThreadPoolExecutor[] rejectedBy = new CVThreadPoolExecutor[1];
        // The rejection handler records both the refused runnable and the pool that refused it.
        CVThreadPoolExecutor executor = new CVThreadPoolExecutor("prio", 1, (r, pool) -> {
            rejected.add(r);
            rejectedBy[0] = pool;
        });
        CountDownLatch gate = new CountDownLatch(1);
        // Keeps the worker busy, so all five Jobs below stay queued: the queue size is 5, and the
        // blocker itself is not counted.
        executor.execute(() -> awaitQuietly(gate));
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // Entries from both submit and execute are ordered by the Job's priority and sequence, as
        // the expected order shows.
        executor.submit(new Job(PriorityComparable.Priority.LOW, order));
        executor.submit(new Job(PriorityComparable.Priority.NORMAL, order));
        executor.submit(new Job(PriorityComparable.Priority.HIGH, order));
        executor.submit(new Job(PriorityComparable.Priority.NORMAL, order));
        executor.execute(new Job(PriorityComparable.Priority.IMMEDIATE, order));
        assertEquals(5, executor.getQueue().size());
        gate.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // Traced: IMMEDIATE#5 runs first despite being added last, then HIGH#3, then the two
        // NORMAL entries in sequence order 2 before 4, and LOW#1 last.
        assertEquals("[IMMEDIATE#5, HIGH#3, NORMAL#2, NORMAL#4, LOW#1]", order.toString());

        Job late = new Job(PriorityComparable.Priority.HIGH, order);
        // After shutdown, execute hands the same Job object, not a wrapper, to the rejection
        // handler along with the pool.
        executor.execute(late);
        assertEquals(Collections.singletonList(late), rejected);
        assertSame(executor, rejectedBy[0]);
    }

    // C10: the shared pools
    @Test
    public void suppliedPoolsRunWork() throws Exception {
        CVExecutorService background = CVExecutorSupplier.forBackgroundTasks();
        assertEquals("bg", background.submit(() -> "bg").get(5, TimeUnit.SECONDS));
        assertEquals("core", CVExecutorSupplier.forCoreTasks().submit(() -> "core").get(5, TimeUnit.SECONDS));
        // The static accessor and the singleton's getter return the same executor.
        assertSame(CVExecutorSupplier.forCoreTasks(), CVExecutorSupplier.getInstance().getCoreTaskExecutor());
        CountDownLatch shortTime = new CountDownLatch(1);
        // The latch is released without idling the main looper, so the short-time looper runs on
        // its own thread, which the next check confirms.
        new Handler(CVExecutorSupplier.getLooperForRunShortTime()).post(shortTime::countDown);
        assertTrue(shortTime.await(5, TimeUnit.SECONDS));
        assertFalse(CVExecutorSupplier.getLooperForRunShortTime() == Looper.getMainLooper());

        final List<String> onMain = new ArrayList<>();
        // Delayed by 300 ms. Idling once runs only the immediate task, so "now" comes first even
        // though it was posted second; advancing the clock 300 ms then runs "later".
        CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(() -> onMain.add("later"), 300L);
        CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(() -> onMain.add("now"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[now]", onMain.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("[now, later]", onMain.toString());
    }

    /**
     * Waits at most 5 s, so a blocked worker frees itself even if the gate is never opened; an
     * interrupt just ends the wait.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
