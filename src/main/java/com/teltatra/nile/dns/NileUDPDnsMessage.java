package com.teltatra.nile.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

/**
 * DNS wire format (RFC 1035) for one A query and its answer.
 */
public class NileUDPDnsMessage {

    private static final int TYPE_A = 1;
    private static final int CLASS_IN = 1;

    /**
     * @return a recursive A query for the host with the given 16-bit id
     */
    public static byte[] buildQuery(String host, int id) {
        Buffer query = new Buffer();
        query.writeShort(id);
        query.writeShort(0x0100); // RD
        query.writeShort(1); // QDCOUNT
        query.writeShort(0); // ANCOUNT
        query.writeShort(0); // NSCOUNT
        query.writeShort(0); // ARCOUNT
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            query.writeByte(bytes.length);
            query.write(bytes);
        }
        query.writeByte(0);
        query.writeShort(TYPE_A);
        query.writeShort(CLASS_IN);
        return query.readByteArray();
    }

    /**
     * Parses an answer by its header counts, so bytes after the message are ignored.
     *
     * @return the A records of the answer
     * @throws IOException when the id differs from the query's, the message is no answer or
     * reports an error, or it is cut short
     */
    public static NileDnsData[] parseResponse(byte[] response, int id, String host) throws IOException {
        Buffer in = new Buffer().write(response);
        int answerId = in.readShort() & 0xFFFF;
        if (answerId != id) {
            throw new IOException("dns answer id " + answerId + " is not the query's " + id);
        }
        int flags = in.readShort() & 0xFFFF;
        if ((flags & 0x8000) == 0 || (flags & 0x000F) != 0) {
            throw new IOException("no dns answer, flags=" + Integer.toHexString(flags));
        }
        int questions = in.readShort() & 0xFFFF;
        int answers = in.readShort() & 0xFFFF;
        in.skip(4); // NSCOUNT, ARCOUNT
        for (int i = 0; i < questions; i++) {
            skipName(in);
            in.skip(4); // QTYPE, QCLASS
        }
        List<NileDnsData> records = new ArrayList<>();
        for (int i = 0; i < answers; i++) {
            skipName(in);
            int type = in.readShort() & 0xFFFF;
            in.skip(2); // CLASS
            long ttl = in.readInt() & 0xFFFFFFFFL;
            int length = in.readShort() & 0xFFFF;
            if (type == TYPE_A && length == 4) {
                String ip = InetAddress.getByAddress(in.readByteArray(4)).getHostAddress();
                records.add(new NileDnsData(host, ip, ttl * 1000));
            } else {
                in.skip(length);
            }
        }
        return records.toArray(new NileDnsData[0]);
    }

    /**
     * Skips a name: labels up to the root label, or up to a compression pointer.
     */
    private static void skipName(Buffer in) throws IOException {
        int length;
        while ((length = in.readByte() & 0xFF) != 0) {
            if ((length & 0xC0) == 0xC0) {
                in.skip(1);
                return;
            }
            in.skip(length);
        }
    }
}
