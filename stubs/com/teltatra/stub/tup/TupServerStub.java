/*
 * Stand-in for the TUP server this library talks to, which can't be had here. It listens on
 * 127.0.0.1 at a free port and holds its own RSA key pair (publicKey() gives the app side its
 * key). For each call it undoes the encryption and gzip, decodes the packets, hands each to the
 * handler registered for its servant/function and sends the answers back the way the call came,
 * each with its status (STATUS_RESULT_CODE 0, or -1 for a function it doesn't serve). It keeps
 * every call it received.
 */
package com.teltatra.stub.tup;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatra.tup.TUPDataPacket;
import com.teltatra.tup.TUPRSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TupServerStub {
    public static final String STATUS_RESULT_CODE = "STATUS_RESULT_CODE";

    /**
     * Answers one request packet by filling the response packet (named structs, statuses).
     */
    public interface Handler {
        void handle(TUPDataPacket request, TUPDataPacket response) throws Exception;
    }

    /**
     * One call as it arrived: headers as sent and as decrypted, and its packets.
     */
    public static class Received {
        public final Map<String, String> rawHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final List<TUPDataPacket> packets = new ArrayList<>();
        public boolean encrypted;
        public boolean gzip;
    }

    private final HttpServer server;
    private final KeyPair keyPair;
    private final byte[] iv;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Queue<Integer> nextStatuses = new ConcurrentLinkedQueue<>();

    public TupServerStub() throws IOException, GeneralSecurityException {
        this(KeyPairGenerator.getInstance("RSA").generateKeyPair(), randomIv());
    }

    private static byte[] randomIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Another address of the same server, with its keys: a retry or MITM retry server.
     */
    public TupServerStub(TupServerStub sameServer) throws IOException {
        this(sameServer.keyPair, sameServer.iv);
    }

    private TupServerStub(KeyPair keyPair, byte[] iv) throws IOException {
        this.keyPair = keyPair;
        this.iv = iv;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public TUPRSAPublicKey publicKey() {
        return new TUPRSAPublicKey(Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP), iv, 1024);
    }

    public void register(String servant, String func, Handler handler) {
        handlers.put(servant + "/" + func, handler);
    }

    /**
     * The next call is answered with this HTTP status and no body.
     */
    public void answerNext(int httpStatus) {
        nextStatuses.add(httpStatus);
    }

    public List<Received> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Received call = new Received();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                call.rawHeaders.put(header.getKey(), header.getValue().get(0));
            }
            call.headers.putAll(call.rawHeaders);
            byte[] body = readAll(exchange.getRequestBody());
            received.add(call);
            Integer status = nextStatuses.poll();
            if (status != null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            String wrappedKey = call.rawHeaders.get("QQ-S-Encrypt");
            SecretKeySpec key = null;
            if (wrappedKey != null) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                key = new SecretKeySpec(rsa.doFinal(Base64.decode(wrappedKey, Base64.DEFAULT)), "AES");
                body = aes(Cipher.DECRYPT_MODE, key, body);
                call.encrypted = true;
                for (Map.Entry<String, String> header : call.rawHeaders.entrySet()) {
                    try {
                        call.headers.put(header.getKey(), new String(aes(Cipher.DECRYPT_MODE, key,
                                Base64.decode(header.getValue(), Base64.DEFAULT)), StandardCharsets.UTF_8));
                    } catch (GeneralSecurityException | IllegalArgumentException notEncrypted) {
                        // a plain header
                    }
                }
            }
            call.gzip = "gzip".equalsIgnoreCase(call.rawHeaders.get("QQ-S-ZIP"));
            if (call.gzip) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int offset = 0; offset < body.length; ) {
                TUPDataPacket packet = new TUPDataPacket();
                packet.decode(java.util.Arrays.copyOfRange(body, offset, body.length));
                offset += packet.getPacketSize();
                call.packets.add(packet);
                TUPDataPacket response = new TUPDataPacket(packet.getServantName(), packet.getFuncName(),
                        packet.getRequestId());
                Handler handler = handlers.get(packet.getServantName() + "/" + packet.getFuncName());
                response.setStatus(STATUS_RESULT_CODE, handler == null ? "-1" : "0");
                if (handler != null) {
                    handler.handle(packet, response);
                }
                answer.write(response.encode());
            }
            byte[] out = answer.toByteArray();
            if (call.gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(out);
                }
                out = zipped.toByteArray();
                exchange.getResponseHeaders().add("QQ-S-ZIP", "gzip");
            }
            if (key != null) {
                out = aes(Cipher.ENCRYPT_MODE, key, out);
                exchange.getResponseHeaders().add("QQ-S-Encrypt", "1");
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] aes(int mode, SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
