/*
 * Describes one call and turns it into a single TUPDataPacket. encode stores each request struct
 * under its name, along with the context. When responses arrive, the transformer's parse finds the
 * packet carrying this request's id and keeps it in rspPacket. It then reads the struct named
 * rspName into a new instance of the template's class. onSuccess and onFailure pass the outcome to
 * the callback, and do nothing when no callback is set.
 */
package com.teltatra.tup;

import com.teltatra.tup.chain.ResponsePacket;
import com.teltatra.tup.chain.ResultHandler;
import com.teltatra.tup.tars.TarsStruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One call of a servant's function: named request structs go out, the named response struct comes
 * back as the call's result.
 */
public class TUPRequest extends ATUPRequest {
    private static final String DEFAULT_REQ_NAME = "req";
    private static final String DEFAULT_RSP_NAME = "rsp";

    private final String servantName;
    private final String funcName;
    /**
     * Keeps structs in the order they were added, so encode writes them in that order. Putting a
     * name again replaces its struct.
     */
    private final Map<String, TarsStruct> reqStructs = new LinkedHashMap<>();
    private String rspName;
    private TarsStruct rspStruct;
    private TUPResponseCallback callback;
    private int type;
    private Object bindObject;
    /**
     * Written by parse on the thread that handles the response; volatile lets rspPacket() on
     * another thread see it.
     */
    private volatile TUPDataPacket rspPacket;

    private final ResultHandler<Object> transformer = new ResultHandler<Object>() {
        @Override
        public Object parse(ATUPRequest request, List<ResponsePacket> packets) {
            for (ResponsePacket packet : packets) {
                // Matching by request id lets every request of a batch share one packet list. The
                // packet is kept even without a template, so rspPacket() still shows the server's
                // structs.
                if (packet.getRequestId() == requestId() && packet instanceof TUPDataPacket) {
                    rspPacket = (TUPDataPacket) packet;
                    return rspStruct == null ? null : rspPacket.getByClass(rspName, rspStruct);
                }
            }
            // Null here, or a null struct from getByClass, becomes failure -3102 inside a
            // TUPMultiRequest.
            return null;
        }

        @Override
        public void onFailure(ATUPRequest request, int statusCode, Throwable err) {
            if (callback != null) {
                callback.onFailure(TUPRequest.this, statusCode, err);
            }
        }

        @Override
        public void onSuccess(ATUPRequest request, Object response) {
            if (callback != null) {
                callback.onResponse(TUPRequest.this, (TarsStruct) response);
            }
        }
    };

    public TUPRequest(String servantName, String funcName) {
        this.servantName = servantName;
        this.funcName = funcName;
    }

    public TUPRequest reqStruct(TarsStruct struct) {
        // Sends the struct under "req"; rspStruct(template) likewise expects "rsp".
        return reqStruct(DEFAULT_REQ_NAME, struct);
    }

    public TUPRequest reqStruct(String name, TarsStruct struct) {
        reqStructs.put(name, struct);
        return this;
    }

    /**
     * @param template the response struct's type; the result is a new instance
     */
    public TUPRequest rspStruct(TarsStruct template) {
        return rspStruct(DEFAULT_RSP_NAME, template);
    }

    public TUPRequest rspStruct(String name, TarsStruct template) {
        rspName = name;
        // Only the template's class is used; each parse builds a fresh instance.
        rspStruct = template;
        return this;
    }

    public TUPRequest callback(TUPResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A kind the caller gives the request, read back by the caller.
     */
    public TUPRequest type(int type) {
        this.type = type;
        return this;
    }

    public int type() {
        return type;
    }

    public String serverName() {
        return servantName;
    }

    public String funcName() {
        return funcName;
    }

    public TUPRequest bindObject(Object object) {
        bindObject = object;
        return this;
    }

    public Object bindObject() {
        return bindObject;
    }

    /**
     * The response packet, with every struct the server sent, once a response was decoded.
     */
    public TUPDataPacket rspPacket() {
        return rspPacket;
    }

    @Override
    public byte[] encode(Map<String, String> contextData) {
        TUPDataPacket packet = new TUPDataPacket(servantName, funcName, requestId());
        for (Map.Entry<String, TarsStruct> entry : reqStructs.entrySet()) {
            packet.put(entry.getKey(), entry.getValue());
        }
        // Without contextData the packet's context stays empty. With it, setContext takes a copy,
        // so later changes to the caller's map do not reach the packet.
        if (contextData != null) {
            packet.setContext(contextData);
        }
        return packet.encode();
    }

    @Override
    public int getPacketNum() {
        return 1;
    }

    @Override
    public ResultHandler<Object> transformer() {
        return transformer;
    }
}
