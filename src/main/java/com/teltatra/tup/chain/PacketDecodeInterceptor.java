/*
 * Encodes the request into the body that inner steps send, then splits a successful response body
 * into a list of ResponsePacket objects. Packets are decoded one after another from the front of
 * the body, each cut off by its own reported size. When the first packet fails, tryDecode redoes
 * the decrypt and inflate steps by hand for responses that carry no flag headers.
 */
package com.teltatra.tup.chain;

import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PacketDecodeInterceptor implements TUPInterceptor {

    RsaInterceptor rsaInterceptor;

    public PacketDecodeInterceptor(RsaInterceptor rsaInterceptor) {
        this.rsaInterceptor = rsaInterceptor;
    }

    // Retries decoding a response that carries neither a zip nor an encrypt flag header
    boolean tryDecode(RequestContext request, TUPResponse chainResponse, ResponsePacket packet) {
        // Works only when neither QQ-S-ZIP nor QQ-S-Encrypt is set. decryptResponse relies on
        // RsaInterceptor.intercept having run in this chain, since that is where its encryptor is
        // set. If inflation succeeds but decoding then fails, the result is false without trying
        // the second path.
        if (chainResponse == null) return false;
        String serverGzipFlag = chainResponse.getHeader("QQ-S-ZIP");
        String serverEncryptFlag = chainResponse.getHeader("QQ-S-Encrypt");
        if (TextUtils.isEmpty(serverGzipFlag) && TextUtils.isEmpty(serverEncryptFlag)) {
            rsaInterceptor.decryptResponse(request, chainResponse);
        } else {
            return false;
        }

        boolean unzip = GzipInterceptor.decompressResponse(chainResponse);
        if (unzip) {
            try {
                packet.decode(chainResponse.getBody());
                return true;
            } catch (Throwable t) {
                LogUtils.printStackTrace(t);
            }
        }

        // Reached only when inflation failed, which leaves the body unchanged, so it is decrypted
        // a second time before decoding.
        if (!unzip) {
            rsaInterceptor.decryptResponse(request, chainResponse);

            try {
                packet.decode(chainResponse.getBody());
                return true;
            } catch (Throwable t) {
                LogUtils.printStackTrace(t);
            }
        }
        return false;
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {

        RequestContext chainRequest = chain.request();
        // Runs again on each outer proceed, such as the retry above, so the body is rebuilt from
        // the request rather than reusing the compressed one.
        chainRequest.reset();
        byte[] body = chainRequest.getRequest().encode(chain.client().config().getContextData());
        if (body == null) {
            throw new TUPException(-1002, "request data is null");
        }

        chainRequest.setBody(body);

        TUPResponse chainResponse = chain.proceed();
        if (chainResponse.isSuccessful()) {
            int packetNum = chainRequest.getRequest().getPacketNum();
            List<ResponsePacket> packets = new ArrayList<>();
            byte[] responseBody = chainResponse.getBody();

            if (responseBody == null || responseBody.length < 4) {
                throw new TUPException(-3102, "response data error");
            }
            byte[] data = responseBody;
            // Example: packetNum 3, a 100-byte body and packet sizes 40 and 58 leave 60 then 2
            // bytes; below 4 bytes the loop stops with two packets. A negative size stops the loop
            // without adding that packet.
            for (int i = 0; i < packetNum; i++) {
                ResponsePacket packet = chainRequest.getRequest().getResponsePacket();
                try {
                    packet.decode(data);
                } catch (Throwable e) {
                    if (i == 0) {

                        packet = chainRequest.getRequest().getResponsePacket();
                        if (tryDecode(chainRequest, chainResponse, packet)) {
                            data = chainResponse.getBody();
                        } else {
                            throw new TUPException(-3102, e);
                        }
                    } else {
                        throw new TUPException(-3102, e);
                    }
                }

                int packetSize = packet.getPacketSize();
                if (packetSize < 0) {
                    break;
                }
                packets.add(packet);

                try {
                    // If the packet claims more bytes than remain, len is negative and data stays
                    // the same for the next packet.
                    int len = data.length - packetSize;
                    if (len >= 0) {
                        byte[] rest = new byte[len];
                        System.arraycopy(data, packetSize, rest, 0, len);
                        data = rest;
                    }
                } catch (OutOfMemoryError oom) {
                    LogUtils.printStackTrace(oom);
                    break;
                }

                if (data == null || data.length < 4) {
                    break;
                }
            }
            chainResponse.setPackets(packets);
        }
        return chainResponse;
    }
}
