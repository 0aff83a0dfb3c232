/*
 * Exercises the manifest lookup under Robolectric: Implementation queries with filters, hints and
 * reflective creation, and EventEmiter delivery by event name, process and priority. Receivers
 * append to the shared CALLS list, so the emit test clears it before each emit and then compares
 * the order of the entries.
 */
package com.tencent.common.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.teltatra.core.base.ContextHolder;
import com.tencent.common.manifest.annotation.CreateMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    /**
     * Synchronized because a receiver may be invoked from a pool thread; each delivery adds one
     * name:event:arg entry.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static class Service {
    }

    /**
     * Target of CreateMethod.GET_INSTANCE; the test checks identity with INSTANCE to show that
     * getInstance() supplied the object.
     */
    public static class SingletonService {
        static final SingletonService INSTANCE = new SingletonService();

        public static SingletonService getInstance() {
            return INSTANCE;
        }
    }

    public static class Receiver {
        final String name;

        /**
         * CreateMethod.NEW calls this no-arg constructor, so every receiver it creates records
         * under the name "created".
         */
        public Receiver() {
            this("created");
        }

        Receiver(String name) {
            this.name = name;
        }

        void onGuid(EventMessage msg) {
            CALLS.add(name + ":" + msg.eventName + ":" + msg.arg);
        }
    }

    // C11
    @Test
    public void implementationQueryWithFiltersAndHints() {
        Implementation plain = new Implementation(ManifestTest.class, "IService", CreateMethod.NEW, Service.class.getName());
        // With no filters, query() and query("") give the same instance, while a non-empty key
        // such as "any" gives null.
        Object service = plain.query();
        assertTrue(service instanceof Service);
        assertSame(service, plain.query(""));
        assertNull(plain.query("any"));

        Implementation filtered = new Implementation(ManifestTest.class, "IService", CreateMethod.GET_INSTANCE,
                SingletonService.class.getName(), new String[]{"pdf", "doc"}, new String[]{"reader"});
        // Keys are matched against the filters, and "txt" is neither pdf nor doc.
        assertNull(filtered.query("txt"));
        assertSame(SingletonService.INSTANCE, filtered.query("doc"));
        assertTrue(filtered.preload());

        List<String> hints = new ArrayList<>();
        // The assertion expects plain, which has no hints, to be skipped, leaving one entry: the
        // hint array paired with the filtered instance.
        for (Map.Entry<String[], Object> entry : new ExtensionHint.HintIterable<Object>(Arrays.asList(plain, filtered))) {
            hints.add(Arrays.toString(entry.getKey()) + "=" + entry.getValue().getClass().getSimpleName());
        }
        assertEquals("[[reader]=SingletonService]", hints.toString());

        // The flag is static, so it is reset in finally; while it is set, the missing class gives
        // false and null instead of a RuntimeException.
        Env.suppressReflectionException = true;
        try {
            Implementation missing = new Implementation(ManifestTest.class, "IService", CreateMethod.NEW, "no.such.Impl");
            assertFalse(missing.preload());
            assertNull(missing.query());
        } finally {
            Env.suppressReflectionException = false;
        }
    }

    // C12
    @Test
    public void emitReachesReceiversOfThisProcessByPriority() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        CALLS.clear();
        // CreateMethod.NONE creates nothing, so this receiver only reaches objects given to
        // register, which refuses an object that is not a Receiver.
        EventReceiverImpl registeredOnly = new EventReceiverImpl(ManifestTest.class, "CV_GUID_CHANGE",
                Receiver.class.getName(), CreateMethod.NONE, 1, "onGuid", null, pkg);
        assertTrue(registeredOnly.register(new Receiver("registered")));
        assertFalse(registeredOnly.register("not a receiver"));
        EventReceiverImpl created = new EventReceiverImpl(ManifestTest.class, "CV_GUID_CHANGE",
                Receiver.class.getName(), CreateMethod.NEW, 5, "onGuid", "main", "");
        EventReceiverImpl otherProcess = new EventReceiverImpl(ManifestTest.class, "CV_GUID_CHANGE",
                Receiver.class.getName(), CreateMethod.NEW, 9, "onGuid", null, ":remote");
        EventReceiverImpl otherEvent = new EventReceiverImpl(ManifestTest.class, "OTHER",
                Receiver.class.getName(), CreateMethod.NEW, 9, "onGuid", null, "");
        EventEmiter.getDefault().addReceiver(registeredOnly);
        EventEmiter.getDefault().addReceiver(otherProcess);
        EventEmiter.getDefault().addReceiver(created);
        EventEmiter.getDefault().addReceiver(otherEvent);

        EventEmiter.getDefault().emit(new EventMessage("CV_GUID_CHANGE", "guid"));
        // Priority 5 comes before 1, and the :remote and OTHER receivers get nothing.
        assertEquals("[created:CV_GUID_CHANGE:guid, registered:CV_GUID_CHANGE:guid]", CALLS.toString());

        EventEmiter.setProcessInfo(pkg + ":remote", pkg);
        CALLS.clear();
        EventEmiter.getDefault().emit(new EventMessage("CV_GUID_CHANGE", "again"));
        // The package process no longer matches, while the :remote (9) and empty-name (5)
        // receivers both do, and both use NEW receivers named created.
        assertEquals("[created:CV_GUID_CHANGE:again, created:CV_GUID_CHANGE:again]", CALLS.toString());
    }
}
