package com.teltatra.core.utils.file;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers that report failures by their result (null or false) instead of throwing.
 */
public class FileUtils {

    public static InputStream getLocalAssetsInput(String assetName) {
        try {
            return ContextHolder.getAppContext().getAssets().open(assetName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the whole file, creating missing parent folders.
     */
    public static boolean save(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            return false;
        }
    }

    public static byte[] getByteArrayFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringFromFile(File file) {
        byte[] bytes = getByteArrayFromFile(file);
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
