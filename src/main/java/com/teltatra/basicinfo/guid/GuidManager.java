/*
 * Keeps the app's 16-byte GUID with its validation bytes and accepts a pair only when Des3Encrypt
 * of the validation bytes under GUID_VALIDATE_KEY starts with the GUID bytes. The singleton starts
 * from an all-zero GUID and, in its constructor, loads a stored pair from BasicInfoSettings,
 * falling back to a .Application/<package>.idx file. Both stores hold the joined pair passed
 * through DesEncrypt under MTT_KEY. saveGuid updates memory and both stores, then broadcasts the
 * new hex string to this package. An instance that found nothing at startup registers itself as
 * receiver; on a different GUID it reloads and tells the event bus and listeners on a background
 * thread.
 */
package com.teltatra.basicinfo.guid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.cipher.DesUtils;
import com.teltatra.core.utils.file.FileUtils;
import com.tencent.common.manifest.EventEmiter;
import com.tencent.common.manifest.EventMessage;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

public class GuidManager extends BroadcastReceiver {

    static final String ACTION_GUID_CHANGE = "com.teltatra.guid.action.GUID_CHANGE";

    private static final String GUID_SHARED_PREFS_NAME = "user_guid_shared_preference_string";

    private static final int GUID_LENGTH = 16;

    // placeholder: 24-byte 3DES validation key
    private static final byte[] GUID_VALIDATE_KEY = new byte[24];
    private static volatile GuidManager sInstance = null;
    static final String INTENT_KEY_GUID = "guid";
    public static final String EVENT_NAME_GUID_CHANGE = "CV_GUID_CHANGE";

    /**
     * Serializes writes of the GUID file in saveGuidToFile.
     */
    private Object mLock;
    /**
     * Replaced as a whole object rather than changed field by field, so a reader sees a matching
     * guid, validation and string.
     */
    volatile GuidInfo mGuidInfo;

    /**
     * Guards loadGuid so that non-forced loads run once per instance.
     */
    private volatile boolean mHasLoadedGuid;

    private final CopyOnWriteArraySet<GuidChangeListener>
            mChangeListeners = new CopyOnWriteArraySet<>();


    private GuidManager() {
        mLock = new Object();
        mGuidInfo = null;
        mHasLoadedGuid = false;


        // build invalid guidInfo
        mGuidInfo = new GuidInfo();
        // Zero GUID with null validation: isValidate reports false until a real pair is loaded or
        // saved.
        mGuidInfo.guid = new byte[GUID_LENGTH];
        mGuidInfo.validation = null;
        mGuidInfo.guidString = ByteUtils.byteToHexString(mGuidInfo.guid);

        // The load runs inside the constructor, so the first getInstance call reads storage on the
        // calling thread.
        loadGuid(false);
    }

    public static GuidManager getInstance() {
        if (sInstance == null) {
            synchronized (GuidManager.class) {
                if (sInstance == null) {
                    sInstance = new GuidManager();
                }
            }
        }

        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the extra are ignored, and so is a GUID equal to the one held, which
        // includes the sender's own broadcast.
        if (intent.hasExtra(INTENT_KEY_GUID)) {
            String receivedGuid = intent.getStringExtra(INTENT_KEY_GUID);
            if (!TextUtils.equals(receivedGuid, getGuidString())) {
                CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Forced, so the stores are read again even though the startup load
                        // already ran.
                        loadGuid(true);
                        notifyGuidChange();
                    }
                });
            }
        }
    }

    public String getGuidString() {
        return mGuidInfo.guidString;
    }

    public byte[] getGuid() {
        return mGuidInfo.guid;
    }

    public byte[] getValidation() {
        return mGuidInfo.validation;
    }

    /**
     * True only after a validated pair has been loaded or saved.
     */
    public boolean isValidate() {
        if (mGuidInfo.validation != null) {
            return true;
        }
        return false;
    }

    public void saveGuid(byte[] guid, byte[] validatedData) {

        // Pairs that fail the check are dropped without notice.
        if (!isGuidValidate(guid, validatedData)) {
            return;
        }

        String guidStringNew = ByteUtils.byteToHexString(guid);
        // Saving the GUID already held does nothing: no store writes and no broadcast.
        if (TextUtils.equals(mGuidInfo.guidString, guidStringNew)) {
            return;
        }

        GuidInfo guidInfo = new GuidInfo();
        guidInfo.guid = guid;
        guidInfo.validation = validatedData;
        guidInfo.guidString = guidStringNew;

        // Memory is updated before the stores, so getters return the new GUID while the writes are
        // still running.
        mGuidInfo = guidInfo;

        saveGuidToSharedPrefs(guid, validatedData);

        saveGuidToFile(guid, validatedData);

        // setPackage limits the broadcast to this app; receivers compare the extra with their own
        // GUID.
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEY_GUID, getGuidString());
                intent.setPackage(ContextHolder.getPackageName());
                intent.setAction(ACTION_GUID_CHANGE);
                ContextHolder.getAppContext().sendBroadcast(intent);
            }
        });


    }

    public void addChangeListener(GuidChangeListener changeListener) {
        if (changeListener == null) {
            return;
        }
        mChangeListeners.add(changeListener);
    }

    public void removeChangeListener(GuidChangeListener changeListener) {
        if (changeListener == null) {
            return;
        }
        mChangeListeners.remove(changeListener);
    }

    /**
     * The event bus message and each listener run on a background task, not on the caller's
     * thread.
     */
    private void notifyGuidChange() {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {

                EventEmiter.getDefault().emit(new EventMessage(EVENT_NAME_GUID_CHANGE, new Object()));

                for (GuidChangeListener listener : mChangeListeners) {
                    listener.onGuidChanged();
                }
            }
        });
    }

    private void loadGuid(boolean forceLoad) {
        if (!forceLoad) {
            if (mHasLoadedGuid) {
                return;
            }

            synchronized (GuidManager.class) {
                if (mHasLoadedGuid) {
                    return;
                }

                mHasLoadedGuid = true;
            }
        } else {
            // A forced load always runs and also marks the first load as done.
            mHasLoadedGuid = true;
        }

        GuidInfo guidInfo = loadGuidFromSharedPrefs();

        if (guidInfo == null) {

            // Fallback when storage has nothing valid; a pair found in the file is copied into
            // storage so the next load finds it there.
            guidInfo = loadGuidFromFile();

            if (guidInfo != null) {
                saveGuidToSharedPrefs(guidInfo.guid, guidInfo.validation);
            }
        }


        // When nothing is found, mGuidInfo keeps its current value: the all-zero GUID on first
        // load, the previous GUID on a forced one.
        if (guidInfo != null) {
            mGuidInfo = guidInfo;
        } else if (!forceLoad) {

            // no guid found on the first load: register receiver to wait for the guid change
            // broadcast; a forced load comes from that receiver, which stays registered
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_GUID_CHANGE);
            // Registers only after a non-forced miss; the instance receives ACTION_GUID_CHANGE
            // from then on.
            ContextHolder.getAppContext().registerReceiver(this, intentFilter);
        }
    }

    private GuidInfo loadGuidFromSharedPrefs() {
        GuidInfo guidInfo = null;

        try {
            // get saved string from shared preference
            String guidString = BasicInfoSettings.getInstance().getString
                    (GUID_SHARED_PREFS_NAME, "");

            // No saved string: returns null so loadGuid tries the file.
            if (TextUtils.isEmpty(guidString)) {
                return null;
            }

            byte[] src = ByteUtils.hexStringToByte(guidString);

            guidInfo = splitBytes(src);
        } catch (Exception ex) {
            // A failure while decoding is logged and reported as null, like a missing value.
            LogUtils.printStackTrace(ex);
        }

        return guidInfo;
    }

    /**
     * Shared decode step for both stores: DesEncrypt in mode 0 under MTT_KEY, split at
     * GUID_LENGTH, then the same validity check as saveGuid.
     */
    private GuidInfo splitBytes(byte[] src) {
        GuidInfo guidInfo = null;
        byte[] bytes = null;

        if (src != null && src.length > 0) {
            // Null or empty input gives no bytes and so a null result.
            bytes = DesUtils.DesEncrypt(DesUtils.MTT_KEY, src, 0);
        }

        if (bytes != null) {
            byte[] guid = ByteUtils.subByte(bytes, 0, GUID_LENGTH);
            byte[] validate = ByteUtils.subByte(bytes, GUID_LENGTH, -1);

            if (isGuidValidate(guid, validate)) {
                guidInfo = new GuidInfo();
                guidInfo.guid = guid;
                guidInfo.validation = validate;
                guidInfo.guidString = ByteUtils.byteToHexString(guidInfo.guid);
            }
        }

        return guidInfo;

    }

    private GuidInfo loadGuidFromFile() {
        GuidInfo guidInfo = null;

        final File file;
        try {
            file = getGuidFile();
            if (file == null) {
                return null;
            }

            byte[] bytes = FileUtils.getByteArrayFromFile(file);

            guidInfo = splitBytes(bytes);

        } catch (Throwable t) {
        }

        return guidInfo;
    }


    /**
     * Joins guid and validation, runs DesEncrypt in mode 1 under MTT_KEY and stores the result as
     * a hex string.
     */
    private void saveGuidToSharedPrefs(byte guid[], byte validate[]) {

        byte[] bytes = null;
        try {
            byte[] src = ByteUtils.comByte(guid, validate);
            bytes = DesUtils.DesEncrypt(DesUtils.MTT_KEY, src, 1);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        if (bytes != null) {

            // The write sits between breakCommit and commit.
            BasicInfoSettings.getInstance().breakCommit();
            BasicInfoSettings.getInstance().setString(GUID_SHARED_PREFS_NAME, ByteUtils.byteToHexString(bytes));
            BasicInfoSettings.getInstance().commit();
        }
    }

    private void saveGuidToFile(byte[] guid, byte[] validate) {
        // Held on mLock so that two concurrent saves do not interleave their file writes.
        synchronized (mLock) {
            final File guidFile = getGuidFile();
            if (guidFile == null) {
                return;
            }

            byte[] src = ByteUtils.comByte(guid, validate);
            byte[] savedResult = DesUtils.DesEncrypt(DesUtils.MTT_KEY, src, 1);

            FileUtils.save(guidFile, savedResult);
        }
    }

    /**
     * Both arrays must be non-null and not all zero, the GUID exactly GUID_LENGTH bytes, and the
     * Des3Encrypt result non-empty with its first GUID_LENGTH bytes equal to the GUID.
     */
    private static boolean isGuidValidate(byte[] guid, byte[] validate) {
        if (isGuidInValid(guid) || isGuidInValid(validate)) {
            return false;
        }

        if (guid.length != GUID_LENGTH) {
            return false;
        }

        byte[] targetValidate = null;

        try {
            // A Throwable from the cipher leaves targetValidate null, which fails the check below.
            targetValidate = DesUtils.Des3Encrypt(GUID_VALIDATE_KEY, validate, 2);
        } catch (Throwable t) {
            // ignore
        }

        if (targetValidate == null || targetValidate.length == 0) {
            return false;
        }

        for (int i = 0; i < GUID_LENGTH; i++) {
            if (guid[i] != targetValidate[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null, empty and all-zero arrays all count as invalid.
     */
    private static boolean isGuidInValid(final byte[] bytes) {

        if (bytes == null || bytes.length <= 0) {
            return true;
        }

        for (final byte v : bytes) {
            if (v != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * The folder is not created here.
     */
    private static File getGuidFile() {
        File fileFolder = new File(ContextHolder.getAppContext().getFilesDir(),
                ".Application");

        return new File(fileFolder, ContextHolder.getPackageName() + ".idx");
    }


    /**
     * Plain holder for one GUID state; mGuidInfo always points to a whole instance.
     */
    static class GuidInfo {
        byte[] guid;
        byte[] validation;
        String guidString;
    }

    public interface GuidChangeListener {
        void onGuidChanged();
    }
}
