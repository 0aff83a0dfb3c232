/*
 * Compresses every outgoing request body with gzip and marks it with the QQ-S-ZIP header, then
 * inflates a successful response whose QQ-S-ZIP header says gzip. In the chain RealCall builds, it
 * sits between the packet encoder and the RSA step. It therefore compresses the freshly encoded
 * body before the RSA step sees it, and inflates only after that step has returned the response.
 * The class holds no state, so one lazily built instance is shared.
 */
package com.teltatra.tup.chain;

import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipInterceptor implements TUPInterceptor {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile GzipInterceptor instance = null;

    private GzipInterceptor() {
    }

    public static GzipInterceptor getInstance() {
        if (instance == null) {
            synchronized (GzipInterceptor.class) {
                if (instance == null) {
                    instance = new GzipInterceptor();
                }
            }
        }
        return instance;
    }

    private static void compressRequest(RequestContext chainRequest) {
        byte[] newData = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
            gzipOutputStream.write(chainRequest.getBody());
            gzipOutputStream.finish();
            gzipOutputStream.close();
            newData = out.toByteArray();
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            }
        }

        // Any failure, including a null body, leaves newData null, so the body and headers stay as
        // they were and the request goes out uncompressed.
        if (newData != null) {
            chainRequest.setBody(newData);
            chainRequest.addHeader("QQ-S-ZIP", "gzip");
        }
    }

    /**
     * Public so PacketDecodeInterceptor can retry inflation on its own. Returns false on any
     * error, such as a body without a gzip header, and then the body is left untouched.
     */
    public static boolean decompressResponse(TUPResponse response) {
        ByteArrayInputStream in = null;
        GZIPInputStream gZIPInputStream = null;
        ByteArrayOutputStream out = null;
        try {
            in = new ByteArrayInputStream(response.getBody());
            gZIPInputStream = new GZIPInputStream(in);

            byte[] buf = new byte[1024];

            out = new ByteArrayOutputStream();
            int num;
            while ((num = gZIPInputStream.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, num);
            }

            response.setBody(out.toByteArray());
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (gZIPInputStream != null) {
                    gZIPInputStream.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Throwable t1) {
                LogUtils.printStackTrace(t1);
            }
        }
        return true;
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        RequestContext chainRequest = chain.request();
        compressRequest(chainRequest);
        TUPResponse response = chain.proceed();

        String serverGzipFlag = response.getHeader("QQ-S-ZIP");
        // Example: a header of " GZIP " is trimmed and matched ignoring case, so it inflates; a
        // failed status or an absent header skips inflation.
        if (response.isSuccessful() && !TextUtils.isEmpty(serverGzipFlag)
                && "gzip".equalsIgnoreCase(serverGzipFlag.trim().toLowerCase())) {
            if (!decompressResponse(response)) {
                throw new TUPException(-3101, "unzip failed");
            }
        }
        return response;
    }
}
