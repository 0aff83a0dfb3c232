/*
 * Acts as a later launch: before each test it fixes the version info and writes "77" to the
 * <package>.channel file. It then checks that the saved active channel wins over the packaged
 * channel "001", and that the QUA string reflects package, versions, both channels, API level and
 * locale, and stays cached until resetQUA.
 */
package com.teltatra.basicinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.qua.QUAInfo;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.file.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

/**
 * A later launch of the app, after an earlier one saved the active channel "77".
 */
@RunWith(RobolectricTestRunner.class)
public class SavedChannelTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
        // These values appear in the QUA as PPVC=120 and PPVN=1.2.0.345.
        ContextHolder.initVersionInfo(app.getPackageName(), 120, "1.2.0.345");
        FileUtils.save(new File(app.getFilesDir(), app.getPackageName() + ".channel"), "77".getBytes());
    }

    // B6: the saved channel takes precedence over assets/channel.ini
    @Test
    public void savedChannelStaysActiveOverPackageChannel() {
        assertEquals("77", ChannelInfo.getActiveChannel());
        assertEquals("001", ChannelInfo.getCurrentChannel());
    }

    // B8
    @Test
    public void quaDescribesAppChannelsDeviceAndLocaleUntilReset() {
        Locale.setDefault(Locale.US);
        String qua = QUAInfo.getQUA();
        // Only the prefix and suffix are checked, because the MO= part holds the device model.
        assertTrue(qua, qua.startsWith("QV=3&PL=ADR&PR=PHX&PP=com.teltatra.sdk&PPVN=1.2.0.345&PPVC=120&CO=SYS"
                + "&CHID=001&ACID=77&MO="));
        assertTrue(qua, qua.endsWith("&API=35&CTRY=us&LNG=en"));

        Locale.setDefault(Locale.FRANCE);
        // Same instance after the locale change, so getQUA returns its cached string; only after
        // resetQUA does it rebuild with CTRY=fr and LNG=fr.
        assertSame(qua, QUAInfo.getQUA());
        QUAInfo.resetQUA();
        assertTrue(QUAInfo.getQUA().endsWith("&CTRY=fr&LNG=fr"));
    }
}
