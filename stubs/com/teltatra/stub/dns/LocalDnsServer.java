/*
 * Stand-in for the public DNS services that the nile resolvers name, for runs and tests on this
 * machine. It answers A records from the host table it is given (host -> IP literals), in three
 * forms, on 127.0.0.1 at free ports:
 * - HTTP GET /resolve?name=<host>: JSON {"Status":0,"Answer":[{"name":..,"type":1,"TTL":..,"data":ip}]}
 * - HTTP GET /d?dn=<host>: plain "ip;ip"
 * - UDP: DNS wire-format A queries (RFC 1035); an unknown host gets NXDOMAIN.
 * The table is read on every query, so changing it changes later answers. setSystemProperties
 * points the library's nile.dns.* properties at this server.
 */
package com.teltatra.stub.dns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalDnsServer implements Closeable {
    private final Map<String, List<String>> mHosts;
    private final int mTtlSeconds;
    private final HttpServer mHttp;
    private final DatagramSocket mUdp;

    public LocalDnsServer(Map<String, List<String>> hosts, int ttlSeconds) throws IOException {
        mHosts = hosts;
        mTtlSeconds = ttlSeconds;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/resolve", exchange -> reply(exchange, json(param(exchange, "name"))));
        mHttp.createContext("/d", exchange -> reply(exchange, String.join(";", ips(param(exchange, "dn")))));
        mHttp.start();
        mUdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread udp = new Thread(this::serveUdp, "local-dns-udp");
        udp.setDaemon(true);
        udp.start();
    }

    public void setSystemProperties() {
        String base = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        System.setProperty("nile.dns.google.url", base + "/resolve?name=");
        System.setProperty("nile.dns.tencent.url", base + "/d?dn=");
        System.setProperty("nile.dns.udp.server1", "127.0.0.1");
        System.setProperty("nile.dns.udp.server2", "127.0.0.1");
        System.setProperty("nile.dns.udp.port", String.valueOf(mUdp.getLocalPort()));
    }

    @Override
    public void close() {
        mHttp.stop(0);
        mUdp.close();
    }

    private List<String> ips(String host) {
        List<String> ips = mHosts.get(host);
        return ips == null ? Collections.<String>emptyList() : ips;
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private String json(String host) {
        List<String> ips = ips(host);
        StringBuilder json = new StringBuilder("{\"Status\":").append(ips.isEmpty() ? 3 : 0);
        if (!ips.isEmpty()) {
            json.append(",\"Answer\":[");
            for (int i = 0; i < ips.size(); i++) {
                json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(host).append(".\",\"type\":1,\"TTL\":")
                        .append(mTtlSeconds).append(",\"data\":\"").append(ips.get(i)).append("\"}");
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[512];
        while (!mUdp.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                mUdp.receive(query);
                byte[] answer = answer(query.getData());
                mUdp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // closed, or a malformed query: nothing to answer
            }
        }
    }

    /**
     * Answers the query's one question: its A records, or NXDOMAIN for a host not in the table.
     */
    private byte[] answer(byte[] query) throws IOException {
        StringBuilder host = new StringBuilder();
        int at = 12;
        while (query[at] != 0) {
            host.append(host.length() == 0 ? "" : ".").append(new String(query, at + 1, query[at], StandardCharsets.US_ASCII));
            at += query[at] + 1;
        }
        int questionEnd = at + 5; // root label, QTYPE, QCLASS
        boolean typeA = query[at + 1] == 0 && query[at + 2] == 1;
        List<String> ips = mHosts.get(host.toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(query, 0, 2); // id
        out.writeShort(ips == null ? 0x8183 : 0x8180); // QR, RD, RA; rcode 3 is NXDOMAIN
        out.writeShort(1);
        out.writeShort(ips == null || !typeA ? 0 : ips.size());
        out.writeInt(0); // NSCOUNT, ARCOUNT
        out.write(query, 12, questionEnd - 12);
        for (int i = 0; ips != null && typeA && i < ips.size(); i++) {
            out.writeShort(0xC00C); // the question's name
            out.writeShort(1); // A
            out.writeShort(1); // IN
            out.writeInt(mTtlSeconds);
            out.writeShort(4);
            out.write(InetAddress.getByName(ips.get(i)).getAddress());
        }
        return bytes.toByteArray();
    }
}
