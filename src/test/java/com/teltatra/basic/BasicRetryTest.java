/*
 * Checks that a start-up batch answered with 500 is reported once to the DAU callback and sent
 * again after a connectivity broadcast. The stub server handles login and domain config, and a
 * local DNS stub resolves the retry host. The stored domain config makes the stub server the
 * default domain. The test counts batch calls on the server, then closes both stubs.
 */
package com.teltatra.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.teltatra.basic.dau.DAUReportCallback;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.CoreTest;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.stub.dns.LocalDnsServer;
import com.teltatra.stub.tup.LoginHandler;
import com.teltatra.stub.tup.RemoteConfigHandler;
import com.teltatra.stub.tup.TupServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BasicRetryTest {

    // B2: a start-up batch that failed, on its server and on the retry server, is sent again once
    // the connectivity changes
    @Test
    public void failedBatchIsSentAgainAfterConnectivityChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TupServerStub server = new TupServerStub();
        server.register("loginNew", "doLogin", new LoginHandler(new byte[24]));
        server.register("TUPConfigServer", "getServerDomainConfig",
                new RemoteConfigHandler(RemoteConfigHandler.CONFIG_FILE, server.url()));
        // tup-a.example, the default retry host per BasicDefaultsTest, resolves to loopback
        // through this DNS stub.
        LocalDnsServer dns = new LocalDnsServer(Collections.singletonMap("tup-a.example",
                Collections.singletonList("127.0.0.1")), 60);
        dns.setSystemProperties();
        BasicManager.getInstance().init(new BasicConfig.Builder().setRsaPublicKey(server.publicKey()).build());
        BasicManager.getInstance().onApplicationAttachBaseContext(app, app);
        BasicManager.getInstance().onApplicationCreate(app);
        BasicInfoSettings.getInstance().setString("cv_tup_domain_config",
                "{\"domainConfig\":[{\"id\":1,\"url\":\"" + server.url() + "\",\"isDefault\":true}]}");

        final List<Integer> failures = new CopyOnWriteArrayList<>();
        BasicManager.getInstance().setDAUReportCallback(new DAUReportCallback() {
            @Override
            public void onDAUReportStart() {
            }

            @Override
            public void onDAUReportSuccess() {
            }

            @Override
            public void onDAUReportFail(int code, Throwable throwable) {
                failures.add(code);
            }
        });
        // Only the next call gets 500, so one failure reaches the callback and one batch is
        // counted.
        server.answerNext(500);
        BasicManager.getInstance().sendBasicRequest();
        BasicTest.await(() -> failures.size() == 1);
        assertEquals(1, batches(server));

        // The batch's observer registers for connectivity changes right after the callbacks.
        BasicTest.await(() -> {
            // Each check idles the main looper, drains the short-task looper so the observer can
            // register, sends a connectivity broadcast and idles again; it stops once the resent
            // batch leaves config version "2" in settings.
            shadowOf(Looper.getMainLooper()).idle();
            CoreTest.drain(CVExecutorSupplier.getLooperForRunShortTime());
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            return "2".equals(BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""));
        });
        // The resend is the second batch, and afterwards the GUID is valid.
        assertEquals(2, batches(server));
        assertTrue(GuidManager.getInstance().isValidate());
        dns.close();
        server.stop();
    }

    /** Calls of the start-up batch: the one answered 500 before it was read, and those read. */
    private static int batches(TupServerStub server) {
        // A call with no packets is the one answered 500 before it was read; a call whose first
        // packet is doLogin is a batch that was read.
        int count = 0;
        for (TupServerStub.Received received : server.received()) {
            if (received.packets.isEmpty() || received.packets.get(0).getFuncName().equals("doLogin")) {
                count++;
            }
        }
        return count;
    }
}
