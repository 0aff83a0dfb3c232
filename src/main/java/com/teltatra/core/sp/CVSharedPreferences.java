/*
 * Wraps one named key-value store behind ICVSharedPreferences. The constructor chooses between a
 * plain preferences file, the TYPE_MMKV store and a ContentProvider-backed store, all obtained
 * from CVSharedPreferencesFactory. Instances come from Builder, which validates type, mode and
 * write-process flags, or from the static build helpers. Reads go through getSharedPreferences,
 * which for multi-process file modes fetches again from the factory and asks for a reload. Writes
 * are staged in one shared editor and applied at once unless autoApply is off or breakCommit was
 * called; apply and commit reach the store only in a write process.
 */
package com.teltatra.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.Map;

public final class CVSharedPreferences implements ICVSharedPreferences {

    /**
     * Type and mode constants sit in separate ranges, and Builder.build rejects any other value
     * for either.
     */
    public static final int TYPE_SP = 100;
    public static final int TYPE_MMKV = 101;
    public static final int TYPE_CONTENT_PROVIDER = 102;
    public static final int MODE_SINGLE_PROCESS = 200;
    public static final int MODE_SINGLE_PROCESS_WRITE = 201;
    public static final int MODE_MULTI_PROCESS = 202;
    /**
     * Created once from the store chosen in the constructor and reused by every setter, so edits
     * from earlier calls pile up until apply or commit.
     */
    SharedPreferences.Editor mEditor;
    SharedPreferences mSharedPreferences;
    /**
     * While true, setters only stage edits in mEditor; apply or commit clears it. It is volatile,
     * so a flag set on one thread is seen by setters on another.
     */
    protected volatile boolean mBreakCommit = false;

    private Context mContext;
    private int mType;
    private String mName;
    private int mMode;
    private boolean mIsWriteProcess;
    private boolean mAutoApply;
    private boolean mThrownExceptionWhenProcessError;

    CVSharedPreferences(final Builder builder) {
        // Only the TYPE_SP branch looks at mode and isWriteProcess; MMKV and ContentProvider
        // stores are chosen by type alone.
        if (builder.type == TYPE_MMKV) {
            mSharedPreferences = CVSharedPreferencesFactory
                    .getMMKVSharedPreferences(builder.context, builder.name, builder.needImportFromSp);
            mEditor = mSharedPreferences.edit();
        } else if (builder.type == TYPE_CONTENT_PROVIDER) {
            // 如果当前已经是主进程, 则不利用ContentProvider
            if(ThreadUtils.isMainProcess(builder.context)){
                mSharedPreferences = CVSharedPreferencesFactory
                        .getSharedPreferences(builder.context, builder.name,Context.MODE_PRIVATE, false);
                mEditor = mSharedPreferences.edit();
            } else {
                mSharedPreferences = CVSharedPreferencesFactory
                        .getContentProviderSharedPreferences(builder.context, builder.name);
                mEditor = mSharedPreferences.edit();
            }
        } else {
            if (builder.mode == MODE_MULTI_PROCESS) {
                mSharedPreferences = CVSharedPreferencesFactory
                        .getSharedPreferences(builder.context, builder.name,
                                Context.MODE_MULTI_PROCESS, true);
                mEditor = mSharedPreferences.edit();
            } else {
                // Under single-process-write, the writer process opens the file with MODE_PRIVATE.
                // Reader processes open it with MODE_MULTI_PROCESS so that later factory fetches
                // ask it to reload.
                if (builder.isWriteProcess) {
                    mSharedPreferences = CVSharedPreferencesFactory
                            .getSharedPreferences(builder.context, builder.name,
                                    Context.MODE_PRIVATE, false);
                    mEditor = mSharedPreferences.edit();
                } else {
                    mSharedPreferences = CVSharedPreferencesFactory
                            .getSharedPreferences(builder.context, builder.name,
                                    Context.MODE_MULTI_PROCESS, false);
                    mEditor = mSharedPreferences.edit();
                }
            }
        }
        this.mContext = builder.context;
        this.mType = builder.type;
        this.mName = builder.name;
        this.mMode = builder.mode;
        this.mIsWriteProcess = builder.isWriteProcess;
        this.mAutoApply = builder.autoApply;
        this.mThrownExceptionWhenProcessError = builder.thrownExceptionWhenProcessError;
    }

    /**
     * TYPE_MMKV and TYPE_CONTENT_PROVIDER always return the stored instance. TYPE_SP returns it
     * directly only for MODE_SINGLE_PROCESS or for a writer under MODE_SINGLE_PROCESS_WRITE.
     * Otherwise it fetches again with MODE_MULTI_PROCESS, which returns the instance cached under
     * mName and asks it to reload if the file changed, so readers see writes made by other
     * processes.
     */
    SharedPreferences getSharedPreferences() {
        SharedPreferences sharedPreferences = null;
        switch (mType) {
            // The empty statement after the colon lets TYPE_MMKV fall through to the
            // ContentProvider case.
            case TYPE_MMKV:;
            case TYPE_CONTENT_PROVIDER:{
                sharedPreferences = mSharedPreferences;
                break;
            }
            case TYPE_SP:
            default:{
                if (mMode == MODE_SINGLE_PROCESS ||(mMode == MODE_SINGLE_PROCESS_WRITE && mIsWriteProcess)) {
                    sharedPreferences = mSharedPreferences;
                } else {
                    sharedPreferences = CVSharedPreferencesFactory.getSharedPreferences(mContext, mName, Context.MODE_MULTI_PROCESS, mMode == MODE_MULTI_PROCESS);
                }
                break;
            }
        }
        return sharedPreferences;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getFloat(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        // The result is discarded; the call is made for its reload side effect before the edit is
        // staged, as in every setter below.
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.putBoolean(key, value);
            // Example: with autoApply on and no breakCommit, each setter applies at once. After
            // breakCommit, several setters stage edits that a single apply or applyAndReleaseBreak
            // then writes together.
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public void setInt(String key, int value) {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.putInt(key, value);
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public void setFloat(String key, float value) {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.putFloat(key, value);
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public void setLong(String key, long value) {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.putLong(key, value);
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public void setString(String key, String value) {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.putString(key, value);
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public void remove(String key) {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.remove(key);
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    public void clear() {
        getSharedPreferences();
        if (mEditor != null) {
            mEditor.clear();
            if (mAutoApply && !mBreakCommit) {
                apply();
            }
        }
    }

    @Override
    public boolean contains(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.contains(key);
        }
        return false;
    }

    @Override
    public void breakCommit() {
        // Starts a batch: setters keep staging edits without applying until apply, commit or
        // applyAndReleaseBreak runs.
        mBreakCommit = true;
    }

    @Override
    public void applyAndReleaseBreak() {
        apply();
    }

    @Override
    public void apply() {
        // The flag is cleared before the process check, so a rejected call in a reader process
        // still ends the batch, and its staged edits stay in mEditor.
        mBreakCommit = false;
        if (!mIsWriteProcess) {
            // thrownExceptionWhenProcessError defaults to LogUtils.isLogEnable(), so by default
            // this throws only when logging is enabled and otherwise returns silently.
            if (mThrownExceptionWhenProcessError) {
                throw new RuntimeException("PublicSetting just can be apply in main process!");
            } else {
                return;
            }
        }
        if (null != mEditor) {
            mEditor.apply();
        }
    }

    @Override
    public void commit() {
        mBreakCommit = false;
        if (!mIsWriteProcess) {
            if (mThrownExceptionWhenProcessError) {
                throw new RuntimeException("PublicSetting just can be apply in main process!");
            } else {
                return;
            }
        }
        if (null != mEditor) {
            // Writes synchronously on the calling thread, unlike apply.
            mEditor.commit();
        }
    }

    @Override
    public String[] getAllKeys() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            // The TYPE_MMKV store supplies its own key list. Other stores copy the key set of
            // getAll into an array, and an empty array is returned when nothing is available.
            if (sharedPreferences instanceof MMKVSharedPreferences) {
                return ((MMKVSharedPreferences) sharedPreferences).getAllKeys();
            } else {
                Map<String, ?> map = sharedPreferences.getAll();
                if (map != null) {
                    return map.keySet().toArray(new String[]{});
                }
            }
        }
        return new String[]{};
    }

    @Override
    public Map<String, ?> getAll() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getAll();
        }
        // Returns null rather than an empty map when no store is available, so callers must handle
        // both cases.
        return null;
    }

    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String fileName) {
        return buildSimpleSharedPreferences(context, fileName, true);
    }

    /**
     * @param context        上下文对象
     * @param fileName       文件名
     * @param isWriteProcess 当前进程是否可写
     */
    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String fileName, boolean isWriteProcess) {
        // A single-process file; passing isWriteProcess false with this mode makes build throw
        // "Illegal param!".
        return new Builder().type(TYPE_SP).context(context).name(fileName)
                .isWriteProcess(isWriteProcess).mode(CVSharedPreferences.MODE_SINGLE_PROCESS).build();
    }

    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String fileName, int mode) {
        // isWriteProcess keeps its default of true, so any of the three modes passes validation
        // here.
        return new Builder().type(TYPE_SP).context(context).name(fileName).mode(mode).build();
    }

    public static CVSharedPreferences buildContentProviderSharedPreferences(Context context, String fileName) {
        // isWriteProcess keeps its default of true, so apply and commit reach the store in every
        // process.
        return new Builder().type(TYPE_CONTENT_PROVIDER).context(context).name(fileName).mode(MODE_MULTI_PROCESS).build();
    }

    public static CVSharedPreferences buildMMKVPreferences(Context context, String fileName) {
        return buildMMKVPreferences(context, fileName, false);
    }

    public static CVSharedPreferences buildMMKVPreferences(Context context, String fileName, boolean needImportFromSp) {
        // MMKV instances always count as writers, so every process may apply.
        return new Builder().type(TYPE_MMKV).context(context).name(fileName).isWriteProcess(true)
                .mode(MODE_MULTI_PROCESS).needImportFromSp(needImportFromSp).build();
    }

    public static void onLowMemory() {
        // The factory clears the in-memory caches of the TYPE_MMKV stores it holds.
        CVSharedPreferencesFactory.onLowMemory();
    }

    public static final class Builder {
        int type;
        Context context;
        String name;
        /**
         * -1 is not a valid mode, so build fails unless mode is set; type likewise defaults to 0
         * and must be set.
         */
        int mode = -1;
        boolean isWriteProcess = true;
        boolean thrownExceptionWhenProcessError = LogUtils.isLogEnable();
        boolean needImportFromSp = false;
        boolean autoApply = true;

        public Builder context(Context context) {
            // Stores the application context when there is one and falls back to the given
            // context; a null argument throws NullPointerException here rather than in build.
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                this.context = appContext;
            } else {
                this.context = context;
            }
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(final int type) {
            this.type = type;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder isWriteProcess(boolean write) {
            this.isWriteProcess = write;
            return this;
        }

        public Builder thrownExceptionWhenProcessError(boolean thrown) {
            this.thrownExceptionWhenProcessError = thrown;
            return this;
        }

        public Builder needImportFromSp(boolean need) {
            this.needImportFromSp = need;
            return this;
        }

        public Builder autoApply(boolean autoApply) {
            this.autoApply = autoApply;
            return this;
        }

        public CVSharedPreferences build() {
            if (name == null) {
                throw new IllegalStateException("name must be set!");
            }
            if (context == null) {
                throw new IllegalStateException("context must be set!");
            }

            // Checks run in this order, so a missing name is reported before a bad mode or type.
            // Example: TYPE_MMKV with MODE_SINGLE_PROCESS fails, while TYPE_MMKV with
            // MODE_SINGLE_PROCESS_WRITE is accepted.
            if (mode != MODE_SINGLE_PROCESS &&
                    mode != MODE_MULTI_PROCESS &&
                    mode != MODE_SINGLE_PROCESS_WRITE) {
                throw new IllegalStateException("Illegal mode!");
            }

            if (type != TYPE_SP &&
                    type != TYPE_MMKV &&
                    type != TYPE_CONTENT_PROVIDER) {
                throw new IllegalStateException("Illegal type!");
            }

            if (type == TYPE_MMKV && mode == MODE_SINGLE_PROCESS) {
                throw new IllegalStateException("MMKV can only be used in multi-process scenarios!");
            }

            if (type == TYPE_CONTENT_PROVIDER && mode == MODE_SINGLE_PROCESS) {
                throw new IllegalStateException("ContentProvider sp can only be used in multi-process scenarios!");
            }

            if (type == TYPE_SP && mode == MODE_SINGLE_PROCESS && !isWriteProcess) {
                throw new IllegalStateException("Illegal param!");
            }

            return new CVSharedPreferences(this);
        }
    }
}
