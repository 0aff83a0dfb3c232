/*
 * Tests the TUP client against two in-process TupServerStub servers, and checks the Tars struct
 * encoding it carries. setUp registers the same Echo handlers on both stubs. It also installs a
 * config with the first stub as the main server, the second as the retry and MITM retry server,
 * and status 403 treated as MITM. Each test sends calls through the TUPClientProxy singleton or a
 * separate TUPRequestClient. It then checks the decoded struct, callback order, listener events
 * and what the stubs recorded. Greeting is the struct the Echo calls carry, and filled builds
 * populated instances so generated structs can be checked for byte-identical round trips.
 */
package com.teltatra.tup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.teltatra.analytics.upload.model.ClientInfo;
import com.teltatra.analytics.upload.model.ReportExtra;
import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.analytics.upload.model.ReportRequest;
import com.teltatra.analytics.upload.model.ReportResponse;
import com.teltatra.analytics.upload.model.ServerTimeContext;
import com.teltatra.basic.config.ConfigRequest;
import com.teltatra.basic.config.ConfigResponse;
import com.teltatra.basic.dau.GuidInfoStruct;
import com.teltatra.basic.dau.GuidValidationStruct;
import com.teltatra.basic.dau.LoginRequestStruct;
import com.teltatra.basic.dau.LoginResponseStruct;
import com.teltatra.basic.dau.NetworkInfoStruct;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.stub.tup.TupServerStub;
import com.teltatra.tup.chain.RealCall;
import com.teltatra.tup.chain.RequestContext;
import com.teltatra.tup.chain.TUPResponse;
import com.teltatra.tup.settings.TupSettings;
import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TupTest {
    /** A struct of every field kind the encoding has. */
    public static class Greeting extends TarsStruct {
        /**
         * These constants are only type examples passed to read for the map, list and nested
         * struct. An absent optional tag reads back as null rather than as the example, as the
         * round-trip test checks for inner.props.
         */
        static final Map<String, String> MAP = Collections.singletonMap("", "");
        static final List<String> LIST = Collections.singletonList("");
        /**
         * NESTED is built with inner left null, so creating it does not recurse into further
         * Greetings.
         */
        static final Greeting NESTED = new Greeting();
        /**
         * text starts empty so a newly built Greeting already holds a value for required tag 0.
         * The other reference fields start null.
         */
        public String text = "";
        public int count;
        public long time;
        public boolean flag;
        public byte[] bytes;
        public Map<String, String> props;
        public List<String> tags;
        public Greeting inner;

        /**
         * filled creates instances through getConstructor(), which finds only public constructors,
         * so this one must stay public.
         */
        public Greeting() {
        }

        Greeting(String text, int count) {
            this.text = text;
            this.count = count;
        }

        /**
         * Tags 0 and 1 are required and the rest are optional. A missing required tag makes
         * parsing throw IllegalStateException naming the tag, as structBytesRoundTrip checks. Each
         * read is given the field's current value or a type example.
         */
        @Override
        public void readFrom(TarsInputStream is) {
            text = is.read(text, 0, true);
            count = is.read(count, 1, true);
            time = is.read(time, 2, false);
            flag = is.read(flag, 3, false);
            bytes = is.read(bytes, 4, false);
            props = (Map<String, String>) is.read(MAP, 5, false);
            tags = (List<String>) is.read(LIST, 6, false);
            inner = (Greeting) is.read(NESTED, 7, false);
        }

        /**
         * The tag numbers must match readFrom exactly; changing one side alone breaks every round
         * trip of this struct.
         */
        @Override
        public void writeTo(TarsOutputStream os) {
            os.write(text, 0);
            os.write(count, 1);
            os.write(time, 2);
            os.write(flag, 3);
            os.write(bytes, 4);
            os.write(props, 5);
            os.write(tags, 6);
            os.write(inner, 7);
        }
    }

    private Application app;
    private TupServerStub server;
    private TupServerStub otherServer;
    /**
     * cancelledCallFails runs execute on a separate thread while listener events are recorded, so
     * the list is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * getServer ignores the call type and the request. It always names main first, with other as
     * both the retry and the MITM retry server. A response counts as MITM when its status equals
     * mitmStatus, which is 403 in these tests.
     */
    static TUPServerConfig config(TupServerStub main, TupServerStub other, int mitmStatus) {
        return new TUPServerConfig() {
            @Override
            public TUPRSAPublicKey getRsaPublicKey() {
                return main.publicKey();
            }

            @Override
            public TUPServer getServer(int type, ATUPRequest request) {
                return new TUPServer().server(main.url()).retryServer(other.url()).mitmRetryServer(other.url());
            }

            @Override
            public boolean isMITMAttack(TUPResponse response) {
                return response.getStatusCode() == mitmStatus;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
        server = new TupServerStub();
        // otherServer is created from server and gets the same handlers below, so a call rerouted
        // to it receives the same Echo replies.
        otherServer = new TupServerStub(server);
        for (TupServerStub stub : Arrays.asList(server, otherServer)) {
            // hello puts the reply in "rsp" with "!" appended to the text and the count raised by
            // one. It always adds a "ctx" Greeting with count 7. For "hi" with count 1, the reply
            // is "hi!" with count 2.
            stub.register("Echo", "hello", (request, response) -> {
                Greeting in = request.getByClass("req", new Greeting());
                response.put("rsp", new Greeting(in.text + "!", in.count + 1));
                response.put("ctx", new Greeting("ctx", 7));
            });
            stub.register("Echo", "limited", (request, response) -> {
                // limited sends no struct, only status values: result code "-9" and a RETRY_TIME
                // of "60". The throttle test relies on these to block the next limited call.
                response.setStatus(TupServerStub.STATUS_RESULT_CODE, "-9");
                response.setStatus("RETRY_TIME", "60");
            });
        }
        // The proxy is a singleton, so setUp re-points it at this test's fresh stubs before every
        // test.
        TUPClientProxy.getInstance().setServerConfig(config(server, otherServer, 403));
    }

    @After
    public void tearDown() {
        server.stop();
        otherServer.stop();
    }

    private TUPRequest hello(String text) {
        // Every hello request sends count 1 and expects a Greeting back, so each reply carries the
        // text plus "!" and count 2.
        return new TUPRequest("Echo", "hello").reqStruct(new Greeting(text, 1)).rspStruct(new Greeting());
    }

    /**
     * Turns listener callbacks into ordered strings. A failure carries its status code, e.g.
     * "failed:-3102" for a function no stub registered.
     */
    private static TUPEventListener recorder(final List<String> events) {
        return new TUPEventListener() {
            @Override
            public void callStart(TUPCall call) {
                events.add("start");
            }

            @Override
            public void callSucceeded(TUPCall call) {
                events.add("succeeded");
            }

            @Override
            public void callFailed(TUPCall call, int statusCode, Throwable error, TUPResponse response) {
                events.add("failed:" + statusCode);
            }
        };
    }

    // T1, T6: a synchronous call, gzipped and encrypted both ways, with the extra "ctx" struct
    @Test
    public void synchronousCallReturnsDecodedStruct() {
        TUPRequest request = hello("hi");
        Greeting response = (Greeting) TUPClientProxy.getInstance().newCall(request).execute();
        assertEquals("hi!", response.text);
        assertEquals(2, response.count);
        // The extra "ctx" struct stays in the response packet and is read back by key after
        // execute returns.
        assertEquals(7, request.rspPacket().getByClass("ctx", new Greeting()).count);
        TupServerStub.Received received = server.received().get(0);
        assertTrue(received.gzip);
        assertTrue(received.encrypted);
        // The request id assigned on the client must equal the id in the first packet the stub
        // received.
        assertEquals(request.requestId(), received.packets.get(0).getRequestId());
    }

    // T2
    @Test
    public void enqueuedCallReachesItsCallback() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The one-slot array lets the anonymous callback hand back either the struct or the
        // failure code. The latch makes the test wait, for at most ten seconds, for whichever
        // callback runs.
        final Object[] result = new Object[1];
        TUPRequest request = hello("async").callback(new TUPResponseCallback() {
            @Override
            public void onResponse(TUPRequest req, TarsStruct response) {
                result[0] = response;
                done.countDown();
            }

            @Override
            public void onFailure(TUPRequest req, int code, Throwable error) {
                result[0] = code;
                done.countDown();
            }
        });
        TUPClientProxy.getInstance().enqueue(request);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("async!", ((Greeting) result[0]).text);
    }

    // T3
    @Test
    public void batchAnswersEachRequestThenTheObserver() throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        TUPResponseCallback callback = new TUPResponseCallback() {
            @Override
            public void onResponse(TUPRequest req, TarsStruct response) {
                order.add(((Greeting) response).text);
            }

            @Override
            public void onFailure(TUPRequest req, int code, Throwable error) {
                order.add(req.funcName() + ":" + code);
            }
        };
        TUPMultiRequest batch = new TUPMultiRequest("basic");
        batch.policy(ATUPRequest.Policy.IMPORTANT);
        // Three requests travel in one batch. The third names a function neither stub registered,
        // so it fails with -3102 while the first two succeed.
        batch.addRequest(hello("one").callback(callback)).addRequest(hello("two").callback(callback))
                .addRequest(new TUPRequest("Echo", "unknown").rspStruct(new Greeting()).callback(callback))
                .observer(new TUPMultiRequestObserver() {
                    @Override
                    public void onSuccess(TUPMultiRequest request) {
                        order.add("observer");
                        done.countDown();
                    }

                    @Override
                    public void onFailure(TUPMultiRequest request, int code, Throwable error) {
                        order.add("observer failed " + code);
                        done.countDown();
                    }
                });
        TUPClientProxy.getInstance().enqueue(batch);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each request's callback runs in the order added, then the observer's onSuccess runs,
        // even though one member failed. The stub sees a single transmission holding all three
        // packets.
        assertEquals("[one!, two!, unknown:-3102, observer]", order.toString());
        assertEquals(1, server.received().size());
        assertEquals(3, server.received().get(0).packets.size());
    }

    // T4
    @Test
    public void cancelledCallFails() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // slow signals its arrival and then holds the server thread until release opens, which
        // keeps the call in flight while it is cancelled.
        server.register("Echo", "slow", (request, response) -> {
            arrived.countDown();
            release.await(10, TimeUnit.SECONDS);
        });
        TUPClientProxy.getInstance().addEventListener(recorder(events));
        final TUPCall call = TUPClientProxy.getInstance().newCall(
                new TUPRequest("Echo", "slow").rspStruct(new Greeting()).policy(ATUPRequest.Policy.LOW_PRIORITY));
        final Object[] result = {"pending"};
        // execute blocks, so it runs on its own thread. result starts as "pending", so the null
        // assertion proves execute returned null rather than never returning.
        Thread caller = new Thread(() -> result[0] = call.execute());
        caller.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // cancel is issued only after arrived shows the request reached the stub. The caller then
        // gets null, and the listener sees a start and one failure with -5001, with no success
        // event.
        call.cancel();
        caller.join(10000);
        // release opens only after the join, so the stub's handler can return once the call has
        // already been cancelled.
        release.countDown();
        assertNull(result[0]);
        assertEquals("[start, failed:-5001]", events.toString());
    }

    // T5
    @Test
    public void listenersSeeEachCallAndItsQuality() {
        TUPClientProxy.getInstance().addEventListener(recorder(events));
        TUPRequest request = hello("quality");
        TUPClientProxy.getInstance().newCall(request).execute();
        // The second call, to an unregistered function, produces the failure event. Only the first
        // request's quality info is checked.
        TUPClientProxy.getInstance().newCall(new TUPRequest("Echo", "unknown").rspStruct(new Greeting())).execute();
        assertEquals("[start, succeeded, start, failed:-3102]", events.toString());
        // qualityInfo records the url the call went to, along with timing and size figures. A
        // positive rsp_package_size shows the reply size was measured.
        assertEquals(server.url(), request.qualityInfo().getString("url"));
        assertTrue(request.qualityInfo().containsKey("request_time"));
        assertTrue(request.qualityInfo().getLong("rsp_package_size") > 0);
    }

    // T6: a header flagged for encryption travels encrypted
    @Test
    public void flaggedHeaderIsEncrypted() {
        // A separate TUPRequestClient takes the extra headers without changing the shared proxy's
        // config.
        TUPRequestClient client = new TUPRequestClient();
        client.setServerConfig(config(server, otherServer, 403));
        // The header's last argument flags encryption. The stub's decoded headers show "secret"
        // for Q-Token while its raw headers do not, and the unflagged Q-Plain arrives unchanged in
        // the raw headers.
        client.config().getBaseHeaders().add(new TUPHeader("Q-Token", "secret", TUPHeader.VALUE_TYPE_NORMAL_STRING, true));
        client.config().getCommonHeaders().add(new TUPHeader("Q-Plain", "open", TUPHeader.VALUE_TYPE_NORMAL_STRING, false));
        Greeting response = (Greeting) RealCall.newCall(client, new RequestContext(hello("header"))).execute();
        assertEquals("header!", response.text);
        TupServerStub.Received received = server.received().get(0);
        assertEquals("secret", received.headers.get("Q-Token"));
        assertNotEquals("secret", received.rawHeaders.get("Q-Token"));
        assertEquals("open", received.rawHeaders.get("Q-Plain"));
    }

    // T6: a MITM answer is sent again to the MITM server; 700-702 is retried; a failed important
    // call goes to the retry server
    @Test
    public void retriesReachTheRightServers() {
        // answerNext makes the stub's next reply carry status 403, which the config treats as
        // MITM. The call is therefore resent to otherServer and still returns the decoded reply.
        server.answerNext(403);
        TUPRequest viaMitm = hello("mitm");
        viaMitm.policy(ATUPRequest.Policy.LOW_PRIORITY);
        assertEquals("mitm!", ((Greeting) TUPClientProxy.getInstance().newCall(viaMitm).execute()).text);
        assertEquals(1, otherServer.received().size());

        // A 701 is retried on the same server. Two more requests reach server, for three in all,
        // and retry_num in the quality info reads 1.
        server.answerNext(701);
        TUPRequest retried = hello("again");
        retried.policy(ATUPRequest.Policy.LOW_PRIORITY);
        assertEquals("again!", ((Greeting) TUPClientProxy.getInstance().newCall(retried).execute()).text);
        assertEquals(3, server.received().size());
        assertEquals(1, retried.qualityInfo().getInt("retry_num"));

        // A 500 is neither MITM nor in the retried range. Because this call is IMPORTANT, it is
        // sent to the retry server, which gives otherServer its second request.
        server.answerNext(500);
        TUPRequest important = hello("switch");
        important.policy(ATUPRequest.Policy.IMPORTANT);
        assertEquals("switch!", ((Greeting) TUPClientProxy.getInstance().newCall(important).execute()).text);
        assertEquals(2, otherServer.received().size());
    }

    // T6: a -9 status throttles the next call of that function through RequestLimiter
    @Test
    public void throttledFunctionIsRefusedBeforeSending() {
        TUPClientProxy.getInstance().addEventListener(recorder(events));
        TUPRequest first = new TUPRequest("Echo", "limited").rspStruct(new Greeting());
        first.policy(ATUPRequest.Policy.LOW_PRIORITY);
        // The first limited call reaches the stub, and the listener sees -3102 while execute
        // returns null. The -9 it carried throttles the function.
        assertNull(TUPClientProxy.getInstance().newCall(first).execute());
        TUPRequest second = new TUPRequest("Echo", "limited").rspStruct(new Greeting());
        second.policy(ATUPRequest.Policy.LOW_PRIORITY);
        // The second call is refused before sending: the stub still holds one request and the
        // listener sees -9. The following hello call still succeeds, so the block does not cover
        // other functions.
        assertNull(TUPClientProxy.getInstance().newCall(second).execute());
        assertEquals(1, server.received().size());
        assertEquals("[start, failed:-3102, start, failed:-9]", events.toString());
        assertEquals("ok!", ((Greeting) TUPClientProxy.getInstance().newCall(hello("ok")).execute()).text);
    }

    /** An instance of the struct with every public field set away from its default. */
    static TarsStruct filled(Class<?> type) throws Exception {
        // The type needs a public no-argument constructor. getFields sees only public fields, and
        // static ones are skipped so example constants such as Greeting's stay as they are.
        TarsStruct struct = (TarsStruct) type.getConstructor().newInstance();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> kind = field.getType();
            if (kind == int.class) {
                field.setInt(struct, 7);
            } else if (kind == long.class) {
                field.setLong(struct, 9L);
            } else if (kind == boolean.class) {
                // Booleans are flipped from their default rather than set true, so a field that
                // defaults to true still changes.
                field.setBoolean(struct, !field.getBoolean(struct));
            } else if (kind == String.class) {
                // Each String field is set to its own field name, giving every string field a
                // distinct non-empty value.
                field.set(struct, field.getName());
            } else if (kind == byte[].class) {
                field.set(struct, new byte[]{1, 2});
            } else if (Map.class.isAssignableFrom(kind)) {
                field.set(struct, new HashMap<>(Collections.singletonMap("k", "v")));
            } else if (List.class.isAssignableFrom(kind)) {
                // The element type comes from the generic signature, so list fields must declare a
                // type argument. A non-String element is built by filled recursively.
                Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                field.set(struct, new ArrayList<>(Collections.singletonList(
                        element == String.class ? "e" : filled(element))));
            } else {
                // Any other field type is taken as a nested TarsStruct and filled the same way.
                field.set(struct, filled(kind));
            }
        }
        return struct;
    }

    // T7
    @Test
    public void structBytesRoundTrip() throws Exception {
        for (Class<? extends TarsStruct> type : Arrays.asList(ReportItem.class, ReportExtra.class,
                ReportRequest.class, ClientInfo.class, ReportResponse.class, ServerTimeContext.class,
                ConfigRequest.class, ConfigResponse.class, GuidInfoStruct.class, GuidValidationStruct.class,
                LoginRequestStruct.class, LoginResponseStruct.class, NetworkInfoStruct.class)) {
            // Each generated struct is encoded, decoded and encoded again. Equal bytes show that
            // readFrom and writeTo agree on every tag and type.
            byte[] bytes = TarsUtils.jce2Bytes(filled(type));
            assertArrayEquals(type.getSimpleName(), bytes, TarsUtils.jce2Bytes(TarsUtils.parseRawData(type, bytes)));
        }

        Greeting greeting = new Greeting("text", 3);
        greeting.time = Long.MAX_VALUE;
        greeting.flag = true;
        greeting.bytes = new byte[]{1, 2, 3};
        greeting.props = new HashMap<>();
        greeting.props.put("k", "v");
        // A null map value is included, and the decoded map must equal the original, so null
        // values must survive the round trip.
        greeting.props.put("none", null);
        greeting.tags = Arrays.asList("a", "b");
        greeting.inner = new Greeting("inner", 9);
        Greeting copy = TarsUtils.parseRawData(Greeting.class, TarsUtils.jce2Bytes(greeting));
        assertEquals("text", copy.text);
        assertEquals(Long.MAX_VALUE, copy.time);
        assertTrue(copy.flag);
        assertArrayEquals(new byte[]{1, 2, 3}, copy.bytes);
        assertEquals(greeting.props, copy.props);
        assertEquals(greeting.tags, copy.tags);
        assertEquals("inner", copy.inner.text);
        assertEquals(9, copy.inner.count);
        // inner's props was never set, so its optional tag 5 is absent and reads back as null.
        assertNull(copy.inner.props);

        // Only tag 1 is written, so required tag 0 is missing. Parsing must throw an
        // IllegalStateException whose message mentions tag 0.
        TarsOutputStream os = new TarsOutputStream();
        os.write(5, 1);
        try {
            TarsUtils.parseRawData(Greeting.class, os.toByteArray());
            throw new AssertionError("a missing required tag throws");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("tag 0"));
        }

        Greeting older = new Greeting("older", 1);
        // An anonymous subclass writes an extra tag 8 after the nested struct's own fields. The
        // reader must skip the unknown tag and still read that struct's tags 0 and 1.
        older.inner = new Greeting("newer", 2) {
            @Override
            public void writeTo(TarsOutputStream os) {
                super.writeTo(os);
                os.write("a field the reader does not know", 8);
            }
        };
        Greeting read = TarsUtils.parseRawData(Greeting.class, TarsUtils.jce2Bytes(older));
        assertEquals("newer", read.inner.text);
        assertEquals(2, read.inner.count);
    }

    // T8
    @Test
    public void tupPreferencesArePerProcess() {
        // commit writes synchronously, so the preferences file named after the package plus
        // "_TUP_INFO_SETTING" already holds the value when it is read next.
        TupSettings.getInstance().getPreferences().edit().putString("server", "a").commit();
        assertEquals("a", app.getSharedPreferences(app.getPackageName() + "_TUP_INFO_SETTING", Context.MODE_PRIVATE)
                .getString("server", null));
    }
}
