/*
 * Tests the DNS layer of the Nile client against a LocalDnsServer on the loopback address. The
 * server answers from the shared HOSTS map with a TTL of 20 seconds. setSystemProperties publishes
 * the server's details through system properties, and the UDP test reads its port back from them.
 * Each test builds a NileDns subclass limited to one resolver type, registers it with
 * NileHttpClient.setDns, and looks names up. Results are checked by IP list, by the source
 * recorded in NileDnsData, and by the cache flag as Robolectric's clock is advanced.
 */
package com.teltatra.nile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.nile.dns.NileDnsData;
import com.teltatra.nile.dns.NileUDPDnsMessage;
import com.teltatra.stub.dns.LocalDnsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class NileDnsTest {
    /**
     * Concurrent because tests change entries while the server may be reading them.
     */
    private static final Map<String, List<String>> HOSTS = new ConcurrentHashMap<>();
    private static LocalDnsServer sDnsServer;

    @BeforeClass
    public static void startDns() throws IOException {
        HOSTS.put("a.nile.test", Arrays.asList("10.0.0.1", "10.0.0.2"));
        sDnsServer = new LocalDnsServer(HOSTS, 20);
        sDnsServer.setSystemProperties();
    }

    @AfterClass
    public static void stopDns() {
        sDnsServer.close();
    }

    @Before
    public void setUp() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Enables its single resolver type for every domain. miniTtl sets the shortest time an answer
     * is kept in the cache.
     */
    static class StandInDns extends NileDns {
        final int type;
        final long miniTtl;

        StandInDns(int type, long miniTtl) {
            this.type = type;
            this.miniTtl = miniTtl;
        }

        @Override
        public List<Integer> resolverTypes() {
            return Collections.singletonList(type);
        }

        @Override
        public boolean resolverEnable(int type, String domain) {
            return true;
        }

        @Override
        public boolean canUse(String domain) {
            return true;
        }

        @Override
        public long miniTTLTime(String domain) {
            return miniTtl;
        }
    }

    static List<String> ips(List<InetAddress> addresses) {
        List<String> ips = new ArrayList<>();
        for (InetAddress address : addresses) {
            ips.add(address.getHostAddress());
        }
        return ips;
    }

    // N4
    @Test
    public void eachResolverTypeAnswersFromItsServer() throws Exception {
        // All four resolver types are run against the same local server.
        int[] types = {NileDns.TYPE_GOOGLE, NileDns.TYPE_TENCENT, NileDns.TYPE_8_8_8_8, NileDns.TYPE_8_8_4_4};
        List<String> names = new ArrayList<>();
        for (int type : types) {
            NileDns dns = new StandInDns(type, NileDnsData.MIN_DNS_TTL);
            // Each instance is registered with the client before its first lookup, as in the other
            // tests.
            NileHttpClient.setDns(dns);
            List<InetAddress> addresses = dns.lookup("a.nile.test");
            assertEquals(HOSTS.get("a.nile.test"), ips(addresses));
            // The record for the second address names its source. Traced: GOOGLE and TENCENT
            // report their own names, while both fixed-address types report the UDP resolver on
            // 127.0.0.1.
            names.add(dns.findDnsDataByAddress("a.nile.test", addresses.subList(1, 2)).get(0).from);
        }
        assertEquals(Arrays.asList("GOOGLE", "TENCENT", "UDPResolver_127.0.0.1", "UDPResolver_127.0.0.1"), names);
    }

    @Test
    public void cachedAnswerLastsItsTtlAndAtLeastTheMinimum() throws Exception {
        HOSTS.put("b.nile.test", Collections.singletonList("10.0.1.1"));
        // Two instances differ only in their minimum TTL: the library minimum versus 40 000 ms.
        NileDns plain = new StandInDns(NileDns.TYPE_GOOGLE, NileDnsData.MIN_DNS_TTL);
        NileDns longer = new StandInDns(NileDns.TYPE_GOOGLE, 40_000);
        NileHttpClient.setDns(plain);
        NileHttpClient.setDns(longer);
        List<InetAddress> first = plain.lookup("b.nile.test");
        longer.lookup("b.nile.test");
        // A fresh answer is not marked as cached.
        assertFalse(plain.findDnsDataByAddress("b.nile.test", first).get(0).isCached);
        // The server now answers differently, so a cached answer can be told apart from a fresh
        // one.
        HOSTS.put("b.nile.test", Collections.singletonList("10.0.1.2"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(16)); // the answer's TTL is 20 s
        // At 16 s, still inside the 20 s TTL, the old address comes back from the cache. At 21 s
        // it has expired and the new address is fetched.
        List<InetAddress> cached = plain.lookup("b.nile.test");
        assertEquals(Collections.singletonList("10.0.1.1"), ips(cached));
        assertTrue(plain.findDnsDataByAddress("b.nile.test", cached).get(0).isCached);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList("10.0.1.2"), ips(plain.lookup("b.nile.test")));

        // The 40 000 ms minimum outlasts the 20 s TTL. At 31 s the longer instance still serves
        // the old address, and at 41 s it fetches the new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList("10.0.1.1"), ips(longer.lookup("b.nile.test")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList("10.0.1.2"), ips(longer.lookup("b.nile.test")));
    }

    @Test
    public void udpAnswerWithAnotherIdIsRefused() throws Exception {
        byte[] answer = new byte[1500];
        try (DatagramSocket socket = new DatagramSocket()) {
            // The query id 0x1234 has to come back in the answer for parsing to succeed.
            byte[] query = NileUDPDnsMessage.buildQuery("a.nile.test", 0x1234);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"),
                    Integer.getInteger("nile.dns.udp.port")));
            socket.setSoTimeout(5000);
            socket.receive(new DatagramPacket(answer, answer.length));
        }
        // With the matching id, the second record carries the second address, and its TTL is in
        // milliseconds: 20 000 for the server's 20 s.
        NileDnsData[] records = NileUDPDnsMessage.parseResponse(answer, 0x1234, "a.nile.test");
        assertEquals("10.0.0.2", records[1].ip);
        assertEquals(20_000, records[1].getTTL());
        try {
            // The same bytes parsed with a different id must raise an IOException.
            NileUDPDnsMessage.parseResponse(answer, 0x1235, "a.nile.test");
            fail("an answer to another query is refused");
        } catch (IOException expected) {
        }
    }
}
