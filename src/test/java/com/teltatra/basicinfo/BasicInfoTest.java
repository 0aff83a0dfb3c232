/*
 * Covers guid storage and its change notices, the channel read from assets, and the advertising
 * id. The helpers validation and stored use the same DES utilities as the code under test.
 * validation builds the bytes the server sends with a guid, and stored builds the hex string that
 * the settings and the guid file hold, so the tests compare exact stored values. Guid changes are
 * watched three ways: a system broadcast receiver, a GuidManager change listener, and an
 * EventEmiter receiver that calls onGuidChange.
 */
package com.teltatra.basicinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.cipher.DesUtils;
import com.teltatra.core.utils.file.FileUtils;
import com.tencent.common.manifest.EventEmiter;
import com.tencent.common.manifest.EventMessage;
import com.tencent.common.manifest.EventReceiverImpl;
import com.tencent.common.manifest.annotation.CreateMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * A first launch of the app: nothing is saved yet.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicInfoTest {
    /**
     * Must equal the action GuidManager broadcasts and listens for, or the receivers below never
     * fire.
     */
    private static final String ACTION_GUID_CHANGE = "com.teltatra.guid.action.GUID_CHANGE";
    private static final String KEY_GUID = "user_guid_shared_preference_string";
    /**
     * The two guids hold the same bytes in reverse order, so they differ at every position.
     */
    private static final byte[] GUID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] OTHER_GUID = {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    private Application app;
    /**
     * Copy-on-write, because the event receiver may add to it while the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
    }

    /** The validation the server sends with a guid, made with GuidManager's validation key. */
    private static byte[] validation(byte[] guid) {
        // Triple-DES-encrypts the guid; saveGuid accepts a guid only when the validation it gets
        // equals these bytes.
        return DesUtils.Des3Encrypt(new byte[24], guid, Cipher.ENCRYPT_MODE);
    }

    /** A guid and its validation as the settings and the guid file keep them. */
    private static String stored(byte[] guid) {
        // Joins the guid and then its validation, DES-encrypts the result with MTT_KEY, and
        // hex-encodes it, giving the exact form written to the settings and the .idx file.
        return ByteUtils.byteToHexString(DesUtils.DesEncrypt(DesUtils.MTT_KEY, ByteUtils.comByte(guid, validation(guid)), 1));
    }

    /**
     * Named in the EventReceiverImpl of guidSavedByAnotherProcess...; records the name of each
     * event it receives.
     */
    void onGuidChange(EventMessage message) {
        events.add(message.eventName);
    }

    // B5
    @Test
    public void savedGuidIsKeptStoredAndBroadcastToTheApp() throws Exception {
        final List<String> broadcast = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("guid"));
            }
        }, new IntentFilter(ACTION_GUID_CHANGE));
        GuidManager guids = GuidManager.getInstance();

        // The validation matches, so the guid is kept in memory, in the settings and in the .idx
        // file, and it is broadcast.
        guids.saveGuid(GUID, validation(GUID));
        assertArrayEquals(GUID, guids.getGuid());
        assertArrayEquals(validation(GUID), guids.getValidation());
        assertTrue(guids.isValidate());
        assertEquals(stored(GUID), BasicInfoSettings.getInstance().getString(KEY_GUID, ""));
        File file = new File(app.getFilesDir(), ".Application/" + app.getPackageName() + ".idx");
        assertEquals(stored(GUID), ByteUtils.byteToHexString(FileUtils.getByteArrayFromFile(file)));
        // The broadcast is delivered asynchronously, so this polls up to 50 times, 100 ms apart,
        // running the main looper each time.
        for (int i = 0; i < 50 && broadcast.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ByteUtils.byteToHexString(GUID), broadcast.get(0));
    }

    // B5: a guid whose validation doesn't match is refused
    @Test
    public void guidWithBadValidationIsRefused() {
        GuidManager guids = GuidManager.getInstance();
        String before = guids.getGuidString();
        String storedBefore = BasicInfoSettings.getInstance().getString(KEY_GUID, "");

        // The validation belongs to GUID, not OTHER_GUID, so both the in-memory guid and the
        // stored string stay as they were.
        guids.saveGuid(OTHER_GUID, validation(GUID));
        assertEquals(before, guids.getGuidString());
        assertEquals(storedBefore, BasicInfoSettings.getInstance().getString(KEY_GUID, ""));
    }

    // B5: the change broadcast of another process loads the guid it saved and announces it
    @Test
    public void guidSavedByAnotherProcessIsLoadedAndAnnounced() throws Exception {
        GuidManager guids = GuidManager.getInstance();
        CountDownLatch changed = new CountDownLatch(1);
        guids.addChangeListener(changed::countDown);
        EventReceiverImpl receiver = new EventReceiverImpl(BasicInfoTest.class, GuidManager.EVENT_NAME_GUID_CHANGE,
                BasicInfoTest.class.getName(), CreateMethod.NONE, 0, "onGuidChange", null, null);
        receiver.register(this);
        EventEmiter.getDefault().addReceiver(receiver);

        // Written before the broadcast because the receiving side loads the guid saved in the
        // settings.
        BasicInfoSettings.getInstance().setString(KEY_GUID, stored(OTHER_GUID));
        // Delivered to the receiver as the system does.
        guids.onReceive(app, new Intent(ACTION_GUID_CHANGE).putExtra("guid", ByteUtils.byteToHexString(OTHER_GUID)));
        // The listener may run on another thread; waiting on the latch for up to 5 seconds makes
        // the checks below see the loaded guid.
        assertTrue(changed.await(5, TimeUnit.SECONDS));
        assertArrayEquals(OTHER_GUID, guids.getGuid());
        // Exactly one change event reached the EventEmiter receiver.
        assertEquals("[" + GuidManager.EVENT_NAME_GUID_CHANGE + "]", events.toString());
    }

    // B6
    @Test
    public void channelComesFromAssetsAndIsSavedAsActiveChannel() {
        // On a first launch, the current channel from the package is also taken as the active
        // channel and saved to <package>.channel.
        assertEquals("001", ChannelInfo.getCurrentChannel());
        assertEquals("001", ChannelInfo.getActiveChannel());
        assertEquals("001", FileUtils.getStringFromFile(new File(app.getFilesDir(), app.getPackageName() + ".channel")));
    }

    // B7
    @Test
    public void advertisingIdIsFetchedOffTheMainThreadAndKept() throws Exception {
        final GooglePlayInfoManager play = GooglePlayInfoManager.getInstance();
        assertEquals(0, play.isGooglePlayServicesAvailable());
        // Fetched on the background executor with a 5 second limit, then kept both in the settings
        // and in AppInfoHolder.
        String id = CVExecutorSupplier.forBackgroundTasks().submit(play::getGoogleAdId).get(5, TimeUnit.SECONDS);
        assertFalse(id.isEmpty());
        assertEquals(id, BasicInfoSettings.getInstance().getString("cv_google_ad_id", ""));
        assertEquals(id, AppInfoHolder.getAppInfo(AppInfoHolder.AppInfoId.APP_INFO_GAID));
        // The test thread is the main thread, where getGoogleAdId throws IllegalStateException
        // rather than blocking.
        try {
            play.getGoogleAdId();
            throw new AssertionError("the main thread may not wait for the advertising id");
        } catch (IllegalStateException expected) {
        }
    }
}
