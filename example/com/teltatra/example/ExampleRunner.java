package com.teltatra.example;

import android.util.Base64;

import com.teltatra.analytics.upload.model.ReportItem;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.stub.dns.LocalDnsServer;
import com.teltatra.stub.tup.AnalyticReportHandler;
import com.teltatra.stub.tup.LoginHandler;
import com.teltatra.stub.tup.RemoteConfigHandler;
import com.teltatra.stub.tup.TupServerStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Starts the stand-in TUP and DNS servers, then ExampleApplication under Robolectric as its host,
 * and prints what came back: the GUID the server assigned, the stored config version and the
 * report items the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunner {
    private static TupServerStub server;
    private static AnalyticReportHandler reports;

    /**
     * Runs once, before Robolectric creates ExampleApplication for the test, so the properties
     * below are set when attachBaseContext reads them.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        server = new TupServerStub();
        reports = new AnalyticReportHandler(0);
        server.register("loginNew", "doLogin", new LoginHandler(new byte[24]));
        server.register("AnalyticReport", "clientReport", reports);
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        // The remote config routes the later calls to tup-a.example, which the DNS stand-in resolves.
        server.register("TUPConfigServer", "getServerDomainConfig",
                new RemoteConfigHandler(RemoteConfigHandler.CONFIG_FILE, "http://tup-a.example:" + port));
        new LocalDnsServer(Collections.singletonMap("tup-a.example", Collections.singletonList("127.0.0.1")), 60)
                .setSystemProperties();
        System.setProperty("example.tup.url", server.url());
        // The key's encoded bytes as Base64 without line breaks, the form ExampleApplication
        // passes to TUPRSAPublicKey.
        System.setProperty("example.tup.key",
                Base64.encodeToString(server.publicKey().getPublicKey().getEncoded(), Base64.NO_WRAP));
        // Hex text that ExampleApplication turns back into bytes with ByteUtils.hexStringToByte.
        System.setProperty("example.tup.iv", ByteUtils.byteToHexString(server.publicKey().getIv()));
    }

    @Test
    public void run() throws Exception {
        // At most 100 rounds 100 ms apart, about 10 seconds. The loop stops early once page_view,
        // purchase and MTT_STAT_PROTOCOL items have reached the server and the GUID is valid. What
        // arrived is printed even when time runs out.
        for (int i = 0; i < 100 && !(received("page_view") && received("purchase") && received("MTT_STAT_PROTOCOL")
                && GuidManager.getInstance().isValidate()); i++) {
            Thread.sleep(100);
        }
        System.out.println("GUID assigned by the server: " + GuidManager.getInstance().getGuidString());
        System.out.println("Config version stored: " + BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""));
        System.out.println("Report items the server received:");
        for (ReportItem item : reports.items()) {
            System.out.println("  " + item.key + " " + item.value);
        }
        server.stop();
    }

    /**
     * Scans every item the report handler has received so far for this key.
     */
    private static boolean received(String eventName) {
        for (ReportItem item : reports.items()) {
            if (item.key.equals(eventName)) {
                return true;
            }
        }
        return false;
    }
}
