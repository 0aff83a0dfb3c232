/*
 * Exercises CVSharedPreferences over three storage backends: the app's XML preference file, MMKV,
 * and a content provider reached from a second process. It also covers the write guard for
 * read-only processes and SharePreferencesProvider's direct insert, query and import. Before each
 * test, setUp registers the Robolectric Application with ContextHolder. Results are checked
 * through the wrapper itself, or by reading the same named file straight from the platform with
 * file(). The provider tests give the process a ":remote" suffix, and the test then confirms that
 * the builder returned a ContentProviderSharedPreferences.
 */
package com.teltatra.core.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.teltatra.core.base.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so any code that reads ContextHolder sees this test's
        // Application.
        ContextHolder.initAppContext(app);
    }

    /**
     * Reads the platform's own preference file of that name, bypassing CVSharedPreferences, so
     * assertions see what reached the underlying file rather than any state held by the wrapper.
     */
    private SharedPreferences file(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // C7: the XML file backend, with a batch
    @Test
    public void xmlFileBackendWritesTheAppsPreferenceFile() {
        // Outside a batch, each setter writes through at once: the string is already readable from
        // the platform file on the next check.
        CVSharedPreferences sp = CVSharedPreferences.buildSimpleSharedPreferences(app, "settings");
        sp.setString("name", "tel");
        sp.setInt("count", 3);
        sp.setBoolean("on", true);
        sp.setLong("time", 5L);
        sp.setFloat("ratio", 1.5f);
        assertEquals("tel", file("settings").getString("name", null));
        assertEquals(1.5f, sp.getFloat("ratio", 0f), 0f);
        assertEquals(5L, sp.getLong("time", 0L));
        assertTrue(sp.getBoolean("on", false));

        // breakCommit opens a batch. The following set and remove are held back, as shown by count
        // still reading 3 in the file, until commit applies both together.
        sp.breakCommit();
        sp.setInt("count", 4);
        sp.remove("name");
        assertEquals(3, file("settings").getInt("count", 0));
        sp.commit();
        assertEquals(4, sp.getInt("count", 0));
        assertFalse(sp.contains("name"));
        // The keys are sorted so the comparison does not depend on the order getAllKeys returns.
        // "name" is gone after the batched remove, leaving four keys.
        String[] keys = sp.getAllKeys();
        Arrays.sort(keys);
        assertEquals("[count, on, ratio, time]", Arrays.toString(keys));
        assertEquals(4, sp.getAll().size());
    }

    // C7: the MMKV backend
    @Test
    public void mmkvBackend() {
        // The MMKV store is addressed by name, just like the XML file.
        CVSharedPreferences sp = CVSharedPreferences.buildMMKVPreferences(app, "lbs_test");
        sp.setString("last", "fix");
        sp.setInt("n", 2);
        assertEquals("fix", sp.getString("last", null));
        assertEquals("[last, n]", Arrays.toString(sorted(sp.getAllKeys())));
        sp.remove("last");
        assertFalse(sp.contains("last"));
        // The static low-memory hook must not lose stored data: n still reads 2 after it.
        CVSharedPreferences.onLowMemory();
        assertEquals(2, sp.getInt("n", 0));
    }

    // C7, C8: the content provider backend of another process, served by SharePreferencesProvider
    @Test
    public void otherProcessReadsAndWritesThroughTheProvider() {
        // A process name other than the package name makes this test run as a secondary process.
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        CVSharedPreferences sp = CVSharedPreferences.buildContentProviderSharedPreferences(app, "shared");
        // In that process the builder hands back the provider-backed implementation instead of the
        // XML file.
        assertTrue(sp.getSharedPreferences() instanceof ContentProviderSharedPreferences);

        // Batching also works through the provider. Nothing reaches the file until commit, and
        // then all five typed values arrive together.
        sp.breakCommit();
        sp.setString("s", "text");
        sp.setInt("i", 7);
        sp.setBoolean("b", true);
        sp.setLong("l", 8L);
        sp.setFloat("f", 0.5f);
        assertFalse(file("shared").contains("s"));
        sp.commit();
        assertEquals("text", file("shared").getString("s", null));
        assertTrue(file("shared").getBoolean("b", false));

        // Reads go back through the provider and keep their types. getAll must return an Integer,
        // Long, Float and Boolean equal to the boxed values in the expected map.
        assertEquals("text", sp.getString("s", null));
        assertEquals(7, sp.getInt("i", 0));
        assertTrue(sp.getBoolean("b", false));
        assertEquals(8L, sp.getLong("l", 0L));
        assertEquals(0.5f, sp.getFloat("f", 0f), 0f);
        assertTrue(sp.contains("i"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("s", "text");
        expected.put("i", 7);
        expected.put("b", true);
        expected.put("l", 8L);
        expected.put("f", 0.5f);
        assertEquals(expected, sp.getAll());

        // Outside a batch, remove and clear reach the file immediately.
        sp.remove("i");
        assertFalse(file("shared").contains("i"));
        sp.clear();
        assertTrue(file("shared").getAll().isEmpty());
    }

    // C8: a change written through the provider reaches a listener of the other process
    @Test
    public void changeThroughTheProviderReachesAListener() throws InterruptedException {
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        CVSharedPreferences sp = CVSharedPreferences.buildContentProviderSharedPreferences(app, "watched");
        List<String> changed = new ArrayList<>();
        // The listener is registered on the provider-backed preferences, not on the platform file.
        sp.getSharedPreferences().registerOnSharedPreferenceChangeListener((prefs, key) -> changed.add(key));
        sp.setString("k", "v");
        // Waits up to 50 rounds of 100 ms, idling the main looper each round so posted callbacks
        // can run, and stops as soon as any key arrives.
        for (int i = 0; i < 50 && changed.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one notification, for the single key written.
        assertEquals(Collections.singletonList("k"), changed);
    }

    @Test
    public void providerQueryOfAMissingKeyGivesTheDefault() {
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        // "empty" is never written, so every getter must return the default it was given.
        CVSharedPreferences sp = CVSharedPreferences.buildContentProviderSharedPreferences(app, "empty");
        assertNull(sp.getString("missing", null));
        assertEquals("dflt", sp.getString("missing", "dflt"));
        assertEquals(9, sp.getInt("missing", 9));
        assertTrue(sp.getBoolean("missing", true));
        assertFalse(sp.contains("missing"));
    }

    @Test
    public void writeFromAProcessThatMayNotWrite() {
        // Without exceptions enabled, a write from a process that is not the write process is
        // dropped silently.
        CVSharedPreferences quiet = new CVSharedPreferences.Builder().type(CVSharedPreferences.TYPE_SP).context(app)
                .name("guarded").mode(CVSharedPreferences.MODE_SINGLE_PROCESS_WRITE).isWriteProcess(false)
                .thrownExceptionWhenProcessError(false).build();
        quiet.setString("k", "v");
        assertFalse(file("guarded").contains("k"));

        // The same guard with exceptions enabled throws a RuntimeException, and the value still
        // never reaches the file.
        CVSharedPreferences strict = new CVSharedPreferences.Builder().type(CVSharedPreferences.TYPE_SP).context(app)
                .name("guarded").mode(CVSharedPreferences.MODE_SINGLE_PROCESS_WRITE).isWriteProcess(false)
                .thrownExceptionWhenProcessError(true).build();
        try {
            strict.setString("k", "v");
            // AssertionError is an Error, so the catch below does not swallow it if no exception
            // was thrown.
            throw new AssertionError("a write from a read-only process throws");
        } catch (RuntimeException expected) {
            assertFalse(file("guarded").contains("k"));
        }
    }

    // C8: provider insert/query, and the one-off import of an XML file into MMKV
    @Test
    public void providerAnswersAndImportsIntoMmkvOnce() {
        // The last path segment names the preference file the provider works on.
        Uri uri = Uri.withAppendedPath(SharePreferencesProvider.getContentUri(), "legacy");
        ContentValues values = new ContentValues();
        values.put(SharePreferencesProvider.COLUMN_KEY, "k");
        values.put(SharePreferencesProvider.COLUMN_VALUE, "v");
        values.put(SharePreferencesProvider.COLUMN_TYPE, "string");
        values.put(SharePreferencesProvider.COLUMN_COMMIT, 1);
        app.getContentResolver().insert(uri, values);
        // The selection arguments carry the key and its type name; the stored value comes back in
        // column 1.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, new String[]{"k", "string", ""}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("v", cursor.getString(1));
        }

        // Passing true imports the XML file of the same name into MMKV, so the value inserted
        // through the provider is visible here.
        CVSharedPreferences mmkv = CVSharedPreferences.buildMMKVPreferences(app, "legacy", true);
        assertEquals("v", mmkv.getString("k", null));
        // The file is then changed and the import action requested again. MMKV still holds "v", so
        // the import runs only once per store.
        file("legacy").edit().putString("k", "changed").commit();
        app.getContentResolver().insert(Uri.withAppendedPath(uri, SharePreferencesProvider.ACTION_IMPORT_TO_MMKV),
                new ContentValues());
        assertEquals("v", mmkv.getString("k", null));
    }

    private static String[] sorted(String[] keys) {
        Arrays.sort(keys);
        return keys;
    }
}
