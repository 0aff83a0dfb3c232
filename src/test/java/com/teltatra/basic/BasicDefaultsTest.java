/*
 * Checks the built-in domain and DNS configs used when nothing is stored: the analytics call's
 * main and retry servers, the login server for two server types, and which hosts DNS may resolve.
 */
package com.teltatra.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.config.DomainConfig;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicDefaultsTest {

    // B4: with no config stored, the built-in domain and DNS configs apply
    @Test
    public void noStoredConfigGivesTheDefaults() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        DomainConfig domains = ConfigManager.getInstance().getDomainConfig();
        // The first argument of getServer changes the result: type 0 gives tup-f for login, type 2
        // gives the test host.
        TUPServer analytics = domains.getServer(0, new TUPRequest("AnalyticReport", "clientReport"));
        assertEquals("http://tup-g.example", analytics.server());
        assertEquals("http://tup-a.example", analytics.retryServer());
        assertEquals("http://tup-f.example", domains.getServer(0, new TUPRequest("loginNew", "doLogin")).server());
        assertEquals("http://test.tup.example", domains.getServer(2, new TUPRequest("loginNew", "doLogin")).server());
        assertTrue(ConfigManager.getInstance().getDnsConfig().isEnable());
        assertTrue(ConfigManager.getInstance().getDnsConfig().canUse("tup-g.example"));
        // localhost is refused while the default domain is allowed.
        assertFalse(ConfigManager.getInstance().getDnsConfig().canUse("localhost"));
    }
}
