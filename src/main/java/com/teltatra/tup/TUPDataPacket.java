package com.teltatra.tup;

import com.teltatra.tup.chain.ResponsePacket;
import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One packet of a call, request or response: a 4-byte length (the whole packet's) followed by the
 * encoded servant, function, request id, named struct bytes, context and status. A batch is its
 * packets one after another.
 */
public class TUPDataPacket implements ResponsePacket {
    private static final Map<String, byte[]> DATA_TEMPLATE = new HashMap<>();
    private static final Map<String, String> STRING_MAP_TEMPLATE = new HashMap<>();

    static {
        DATA_TEMPLATE.put("", new byte[0]);
        STRING_MAP_TEMPLATE.put("", "");
    }

    private String servantName = "";
    private String funcName = "";
    private int requestId;
    private Map<String, byte[]> data = new HashMap<>();
    private Map<String, String> context = new HashMap<>();
    private Map<String, String> status = new HashMap<>();
    private int packetSize = -1;

    public TUPDataPacket() {
    }

    public TUPDataPacket(String servantName, String funcName, int requestId) {
        this.servantName = servantName;
        this.funcName = funcName;
        this.requestId = requestId;
    }

    public void put(String name, TarsStruct struct) {
        data.put(name, TarsUtils.jce2Bytes(struct));
    }

    /**
     * @return the named struct read into a new instance of the template's class, or null when the
     * packet has none of that name
     */
    public <T extends TarsStruct> T getByClass(String name, T template) {
        byte[] bytes = data.get(name);
        return bytes == null ? null : (T) TarsUtils.parseRawData(template.getClass(), bytes);
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setContext(Map<String, String> context) {
        this.context = new HashMap<>(context);
    }

    public void setStatus(String key, String value) {
        status.put(key, value);
    }

    public byte[] encode() {
        TarsOutputStream os = new TarsOutputStream();
        os.write(servantName, 0);
        os.write(funcName, 1);
        os.write(requestId, 2);
        os.write(data, 3);
        os.write(context, 4);
        os.write(status, 5);
        byte[] body = os.toByteArray();
        return ByteBuffer.allocate(4 + body.length).putInt(4 + body.length).put(body).array();
    }

    /**
     * Reads the packet at the start of the bytes; what follows it is left for the next packet.
     */
    @Override
    public void decode(byte[] bytes) {
        int size = ByteBuffer.wrap(bytes).getInt();
        if (size < 4 || size > bytes.length) {
            throw new IllegalStateException("bad packet size " + size);
        }
        TarsInputStream is = new TarsInputStream(Arrays.copyOfRange(bytes, 4, size));
        servantName = is.readString(0, true);
        funcName = is.readString(1, true);
        requestId = is.read(0, 2, true);
        Map<String, byte[]> data = (Map<String, byte[]>) is.read(DATA_TEMPLATE, 3, false);
        Map<String, String> context = (Map<String, String>) is.read(STRING_MAP_TEMPLATE, 4, false);
        Map<String, String> status = (Map<String, String>) is.read(STRING_MAP_TEMPLATE, 5, false);
        this.data = data == null ? new HashMap<String, byte[]>() : data;
        this.context = context == null ? new HashMap<String, String>() : context;
        this.status = status == null ? new HashMap<String, String>() : status;
        packetSize = size;
    }

    @Override
    public String getServantName() {
        return servantName;
    }

    @Override
    public String getFuncName() {
        return funcName;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    /**
     * The bytes the decoded packet took, -1 before decode.
     */
    @Override
    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public int getIntStatus(String key, int defaultValue) {
        try {
            return Integer.parseInt(status.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
