/*
 * Works out two channel strings on first use and caches them in static fields. The current channel
 * is the CHANNEL property of channel.ini in the app's assets. The active channel is kept in a
 * <package>.channel file under the app's files directory, so an upgrade does not change it. Both
 * getters fall through to the synchronized readChannel, which runs its body once per process. It
 * prefers the saved file and, on Phoenix builds, a channel file from older Phoenix locations.
 * Failing both, it seeds the file with a fixed value for old Phoenix installs or with the assets
 * channel.
 */
package com.teltatra.basicinfo.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 渠道号信息获取
 * <p>
 * 1. 在assets/channel.ini里存放渠道号，获取当前包的渠道号
 * 2. 获取本地化渠道号getActiveChannel
 * <p>
 */
public class ChannelInfo {
    private static final String FILE_CHANNEL = "channel.ini";
    private static final String KEY_CHANNEL = "CHANNEL";
    /**
     * Empty means not read yet; once readChannel has run, this holds the assets channel, or "0"
     * when there is none.
     */
    private static String mCurrChannelID = "";
    private static String mActiveChannelID = "";
    /**
     * Set only after both fields are filled, so a second caller that waited on the lock returns
     * without reading files again.
     */
    private static boolean sHasReadChannel = false;

    /**
     * 获取当前包版本的渠道号
     */
    public static String getCurrentChannel() {
        if (TextUtils.isEmpty(mCurrChannelID)) {
            readChannel();
        }
        return mCurrChannelID;
    }

    /**
     * 获取当前APP的本地化渠道号
     */
    public static String getActiveChannel() {
        if (TextUtils.isEmpty(mActiveChannelID)) {
            readChannel();
        }
        return mActiveChannelID;
    }

    /**
     * Synchronized so that concurrent first calls do not both seed the channel file.
     */
    private synchronized static void readChannel() {
        if (sHasReadChannel) {
            return;
        }
        String channel = readChannelFromLocal();
        // Nothing saved anywhere: choose a first active channel and save it, so later launches
        // read it back instead of following a new channel.ini.
        if (TextUtils.isEmpty(channel)) {
            if (BasicInfoSettings.isPhoenix() && isOldPhoenix()) {
                mActiveChannelID = "10000";
            } else {
                mActiveChannelID = readCurrentChannelID();
            }
            saveChannelToLocal(mActiveChannelID.getBytes());
        } else {
            mActiveChannelID = channel;
        }
        // The current channel is always read from the assets, whatever the active channel turned
        // out to be.
        mCurrChannelID = readCurrentChannelID();
        sHasReadChannel = true;
    }

    /**
     * 获取当前安装包里的渠道号
     */
    private static String readCurrentChannelID() {
        // When the seeding branch above has already read the assets, the call from readChannel is
        // served from this cache.
        if (!TextUtils.isEmpty(mCurrChannelID)) {
            return mCurrChannelID;
        }
        String channel = null;
        InputStream is = null;
        try {
            is = FileUtils.getLocalAssetsInput(FILE_CHANNEL);
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                channel = props.getProperty(KEY_CHANNEL);
            }
        } catch (Exception e) {
            // A missing asset or a failed load is logged and ends in the "0" default below.
            LogUtils.printStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Example: no CHANNEL key gives "0"; a line "CHANNEL=1234 " gives "1234", because trim
        // drops the trailing space that Properties keeps.
        return mCurrChannelID = (TextUtils.isEmpty(channel) ? "0" : channel).trim();
    }

    /**
     * 保存当前APP的渠道号
     *
     * @param data
     */
    private static void saveChannelToLocal(byte[] data) {
        // Null or empty data is skipped, so an empty channel file is never written from here.
        if (data == null || data.length <= 0) {
            return;
        }
        FileUtils.save(getChannelFile(), data);
    }

    /**
     * 获取当前APP保存的渠道号，升级后启动会保留上一版本的渠道号
     */
    private static String readChannelFromLocal() {
        String data = "";
        File file = getChannelFile();
        if (file.exists()) {
            data = FileUtils.getStringFromFile(file);
        }
        // The legacy Phoenix lookup runs only while the app's own file is missing or empty; a
        // value it finds is copied into that file, so later launches skip it.
        if (TextUtils.isEmpty(data) && BasicInfoSettings.isPhoenix()) {
            // 兼容Phoenix保存的渠道号
            data = getPhoenixChannel();
            if (!TextUtils.isEmpty(data)) {
                saveChannelToLocal(data.getBytes());
            }
        }
        return data;
    }

    /**
     * Both readChannelFromLocal and saveChannelToLocal use this one path.
     */
    private static File getChannelFile() {
        return new File(ContextHolder.getAppContext().getFilesDir(),
                ContextHolder.getPackageName() + ".channel");
    }

    /**
     * 判断当前安装的是否为旧版本的Phoenix （判断之前使用的shared_pref）
     */
    public static boolean isOldPhoenix() {
        boolean isOldPhx = false;
        try {
            SharedPreferences sp = ContextHolder.getAppContext()
                    .getSharedPreferences(ContextHolder.getPackageName() + "_tapi",
                            Context.MODE_PRIVATE);
            SharedPreferences phoenixSp = PreferenceManager.getDefaultSharedPreferences(
                    ContextHolder.getAppContext());
            // Any one of these three stored markers is enough; a Throwable from the preference
            // reads leaves the result false.
            isOldPhx = sp.getInt("install_version_code", 0) > 0 ||
                    phoenixSp.contains("last_version_code") || phoenixSp.contains("page_time");
        } catch (Throwable e) {
        }
        return isOldPhx;
    }

    /**
     * Picks the oldest of up to three candidate files by lastModified and returns its content, or
     * "" when none is found.
     */
    private static String getPhoenixChannel() {
        long modify = -1;
        File channelFile = null;
        // 依次检查外部应用目录、内部应用目录、外部存储目录，取修改时间最早的渠道文件
        try {
            // getExternalFilesDir may return null; the NullPointerException is caught and this
            // candidate is skipped.
            String p = ContextHolder.getAppContext().getExternalFilesDir(null).getPath();
            // A separator is added only when the directory path does not already end with one.
            File f = new File(p + (p.endsWith(File.separator) ? "" : File.separator)
                    + "PHXBrowser" + File.separator + ".Application" + File.separator
                    + ContextHolder.getPackageName() + ".channel");
            // This first candidate is checked for existence only, not readability.
            if (f.exists()) {
                channelFile = f;
                modify = f.lastModified();
            }
        } catch (Throwable e) {
        }
        try {
            String p = ContextHolder.getAppContext().getFilesDir().getPath();
            File f = new File(p + (p.endsWith(File.separator) ? "" : File.separator)
                    + ".Application" + File.separator + ContextHolder.getPackageName()
                    + ".channel");
            if (f.exists() && f.canRead()) {
                long modifyNew = f.lastModified();
                // modify == -1 means no earlier candidate exists. Example: external file modified
                // at 2000, this one at 1500, so this one replaces it.
                if (modifyNew < modify || modify == -1) {
                    modify = modifyNew;
                    channelFile = f;
                }
            }
        } catch (Throwable e) {
        }
        try {
            String p = Environment.getExternalStorageDirectory().getPath();
            File f = new File(p + (p.endsWith(File.separator) ? "" : File.separator) + "PHXBrowser"
                    + File.separator + ".Application" + File.separator
                    + ContextHolder.getPackageName() + ".channel");
            if (f.exists() && f.canRead()) {
                long modifyNew = f.lastModified();
                // The last candidate replaces the choice when it is older or when nothing was
                // found before it.
                if (modifyNew < modify || modify == -1) {
                    channelFile = f;
                }
            }
        } catch (Throwable e) {
        }
        if (channelFile != null) {
            return FileUtils.getStringFromFile(channelFile);
        }
        return "";
    }
}
