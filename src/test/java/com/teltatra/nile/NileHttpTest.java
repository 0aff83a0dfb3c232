package com.teltatra.nile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.nile.dns.NileDnsData;
import com.teltatra.stub.dns.LocalDnsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class NileHttpTest {
    private static LocalDnsServer sDnsServer;
    private MockWebServer server;

    @BeforeClass
    public static void startDns() throws IOException {
        // The name resolves to the loopback address with a 60 s TTL.
        sDnsServer = new LocalDnsServer(Collections.singletonMap("api.nile.test", Collections.singletonList("127.0.0.1")), 60);
        sDnsServer.setSystemProperties();
    }

    @AfterClass
    public static void stopDns() {
        sDnsServer.close();
    }

    @Before
    public void setUp() throws IOException {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    // N1
    @Test
    public void requestsAreSentAndAnswered() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "1"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("queued"));
        NileHttpClient client = NileHttpClient.getInstance();

        // The query value's space is sent as %20, and the form becomes the body "k=v".
        NileResponse response = client.request(NileRequest.post(url("/form")).query("q", "a b")
                .header("X-Token", "t").form("k", "v"));
        assertEquals(200, response.code());
        // Looked up in lower case although the server sent X-Reply. Header lookups here ignore
        // case, as the event test also shows in the other direction.
        assertEquals(Collections.singletonList("1"), response.headers().get("x-reply"));
        assertEquals("hello", new String(response.bytes(), UTF_8));
        response.close();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /form?q=a%20b HTTP/1.1", recorded.getRequestLine());
        assertEquals("t", recorded.getHeader("X-Token"));
        assertEquals("k=v", recorded.getBody().readUtf8());

        // With the mapper overload, a 404 answer gives null.
        assertNull(client.request(NileRequest.get(url("/missing")), r -> new String(r.bytes(), UTF_8)));

        final List<String> answers = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch answered = new CountDownLatch(1);
        final Thread caller = Thread.currentThread();
        // The answer arrives on the background executor. If it arrived on the test thread, " on
        // the caller" would have been appended and the check below would fail.
        client.newCall(NileRequest.put(url("/put")).body("raw", UTF_8)).enqueue(CVExecutorSupplier.forBackgroundTasks(),
                new NileCallback() {
                    @Override
                    public void onFailure(NileCall call, IOException e) {
                        answers.add(e.toString());
                        answered.countDown();
                    }

                    @Override
                    public void onResponse(NileCall call, NileResponse response) throws IOException {
                        answers.add(new String(response.bytes(), UTF_8) + (Thread.currentThread() == caller ? " on the caller" : ""));
                        answered.countDown();
                    }
                });
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("queued"), answers);
        // The first take consumes the earlier /missing request, so the second is the PUT with its
        // raw body.
        server.takeRequest();
        assertEquals("raw", server.takeRequest().getBody().readUtf8());

        // A call cancelled before execute is never sent: execute throws an IOException and the
        // call reports itself canceled.
        NileCall call = client.newCall(NileRequest.get(url("/canceled")));
        call.cancel();
        try {
            call.execute();
            fail("a canceled call is not sent");
        } catch (IOException expected) {
            assertTrue(call.isCanceled());
        }
    }

    @Test
    public void bodyIsDroppedOnMethodsThatTakeNone() throws Exception {
        server.enqueue(new MockResponse());
        // A body given to a GET is dropped, so the server receives a GET with zero body bytes.
        NileHttpClient.getInstance().request(NileRequest.get(url("/")).body("ignored", UTF_8)).close();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals(0, recorded.getBodySize());
    }

    @Test
    public void failedAttemptIsRetriedUpToTheRetryCount() throws Exception {
        final List<Integer> retries = new ArrayList<>();
        NileEventListener listener = new NileEventListener() {
            @Override
            public void requestRetry(NileRequest request, int retryTimes) {
                retries.add(retryTimes);
            }
        };
        // The first attempt is cut off at connection. withRetryTimes(1) allows one retry, which
        // gets "second", and the listener is told retry number 1.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("second"));
        NileResponse response = NileHttpClient.getInstance().request(
                NileRequest.get(url("/")).withRetryTimes(1).eventListener(listener));
        assertEquals("second", new String(response.bytes(), UTF_8));
        response.close();
        assertEquals(Collections.singletonList(1), retries);

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            // A fresh client with no retry count set lets the failure through without retrying, so
            // the retries list stays at [1].
            NileHttpClient.newInstance().request(NileRequest.get(url("/")).eventListener(listener));
            fail("without retries the failure reaches the caller");
        } catch (IOException expected) {
            assertEquals(Collections.singletonList(1), retries);
        }
    }

    @Test
    public void requestTimeoutAndMissingNetworkFail() throws Exception {
        // Headers delayed 2 s against a 100 ms read timeout give a SocketTimeoutException.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        try {
            NileHttpClient.getInstance().request(NileRequest.get(url("/slow")).withReadTimeout(100, TimeUnit.MILLISECONDS));
            fail("the request's read timeout applies");
        } catch (SocketTimeoutException expected) {
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request fails before sending. The request count stays at 1,
        // which is only the slow request above.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            NileHttpClient.getInstance().request(NileRequest.get(url("/offline")));
            fail("without a network nothing is sent");
        } catch (IOException expected) {
            assertEquals(1, server.getRequestCount());
        }
    }

    // N2
    @Test
    public void networkEventsReachTheRequestListener() throws Exception {
        // A GOOGLE resolver, so the connect event reports GOOGLE as the source.
        NileHttpClient.setDns(new NileDnsTest.StandInDns(NileDns.TYPE_GOOGLE, NileDnsData.MIN_DNS_TTL));
        final List<String> events = new ArrayList<>();
        NileEventListener listener = new NileEventListener() {
            @Override
            public void dnsStart(NileRequest request, String host) {
                events.add("dnsStart " + host);
            }

            @Override
            public void dnsEnd(NileRequest request, String host, List<InetAddress> addresses) {
                events.add("dnsEnd " + addresses.get(0).getHostAddress());
            }

            @Override
            public void connectStart(NileRequest request, InetSocketAddress address, NileDnsData dns) {
                events.add("connectStart " + address.getPort() + " " + dns.from);
            }

            @Override
            public void connectEnd(NileRequest request, InetSocketAddress address, NileDnsData dns) {
                events.add("connectEnd " + dns.ip);
            }

            @Override
            public void sendDataStart(NileRequest request) {
                events.add("sendDataStart");
            }

            @Override
            public void requestBodyEnd(NileRequest request, long byteCount) {
                events.add("requestBodyEnd " + byteCount);
            }

            @Override
            public void responseHeadersEnd(NileRequest request, Map<String, List<String>> headers) {
                // Asked for in mixed case while the server sent it in lower case; the expected
                // "[cf1]" shows the lookup ignores case.
                events.add("responseHeadersEnd " + headers.get("X-Amz-Cf-Id"));
            }

            @Override
            public void responseBodyEnd(NileRequest request, long byteCount) {
                events.add("responseBodyEnd " + byteCount);
            }
        };
        server.enqueue(new MockResponse().setBody("pong").addHeader("x-amz-cf-id", "cf1"));
        // The host name goes through DNS rather than a literal address. The 3-byte body and the
        // 4-byte "pong" give the byte counts in the expected events.
        NileResponse response = NileHttpClient.getInstance().request(
                NileRequest.post("http://api.nile.test:" + server.getPort() + "/").body(new byte[3]).eventListener(listener));
        response.bytes();
        response.close();
        // Expected order: DNS start and end, connect start and end, then sending, request body
        // end, response headers end, and response body end.
        assertEquals(Arrays.asList("dnsStart api.nile.test", "dnsEnd 127.0.0.1",
                "connectStart " + server.getPort() + " GOOGLE", "connectEnd 127.0.0.1", "sendDataStart",
                "requestBodyEnd 3", "responseHeadersEnd [cf1]", "responseBodyEnd 4"), events);
    }

    // N3
    @Test
    public void uploadProgressCountsTheBytesWritten() throws Exception {
        server.enqueue(new MockResponse());
        final List<long[]> progress = new ArrayList<>();
        // A 20 000 byte file plus a form field gives a multipart body, reported in more than one
        // progress step.
        NileHttpClient.getInstance().request(NileRequest.post(url("/upload"))
                .file("f", new byte[20000], "application/octet-stream", "a.bin").form("k", "v")
                .progressListener((written, total) -> progress.add(new long[] {written, total}))).close();
        RecordedRequest recorded = server.takeRequest();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(recorded.getBody().readUtf8().contains("filename=\"a.bin\""));
        assertTrue(progress.size() > 1);
        // The last progress report equals the full body size the server received, and written
        // equals total.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(recorded.getBodySize(), last[0]);
        assertEquals(last[0], last[1]);
    }
}
