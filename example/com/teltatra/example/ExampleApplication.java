/*
 * Builds the SDK setup as the app boots. attachBaseContext makes a BasicConfig whose RSA public
 * key comes from the example.tup.key and example.tup.iv system properties, initializes
 * BasicManager with it, and stores a single default domain pointing at example.tup.url. onCreate
 * then lets BasicManager finish start-up, sends the basic request and records a few analytics
 * events, flushes them and uploads. The properties are read here, so they must be set before the
 * application is created.
 */
package com.teltatra.example;

import android.app.Application;
import android.content.Context;

import com.teltatra.analytics.AnalyticManager;
import com.teltatra.basic.BasicConfig;
import com.teltatra.basic.BasicManager;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.tup.TUPRSAPublicKey;

import java.util.Collections;

/**
 * An app using the SDK. Its TUP server (URL and RSA public key) comes from the system properties
 * example.tup.url, example.tup.key and example.tup.iv, and is stored as the domain config the
 * library reads.
 */
public class ExampleApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The key property is Base64 text of the encoded key; the IV property is hex text, turned
        // into bytes by hexStringToByte.
        BasicConfig config = new BasicConfig.Builder()
                .setRsaPublicKey(new TUPRSAPublicKey(System.getProperty("example.tup.key"),
                        ByteUtils.hexStringToByte(System.getProperty("example.tup.iv")), 1024))
                .build();
        // The config is handed to the manager before it is given the context.
        BasicManager.getInstance().init(config);
        BasicManager.getInstance().onApplicationAttachBaseContext(this, base);
        // One domain entry with id 1 marked default; the URL property is placed into the JSON text
        // as it is.
        BasicInfoSettings.getInstance().setString("cv_tup_domain_config", "{\"domainConfig\":[{\"id\":1,\"url\":\""
                + System.getProperty("example.tup.url") + "\",\"isDefault\":true}]}");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BasicManager.getInstance().onApplicationCreate(this);
        BasicManager.getInstance().sendBasicRequest();

        AnalyticManager analytics = AnalyticManager.getInstance();
        analytics.addCommonParam("app", "example");
        analytics.userBehaviorStatistics("app_open");
        analytics.userBehaviorStatistics("launch_count", 1, true);
        analytics.userBehaviorStatistics("page_view", Collections.singletonMap("page", "home"));
        analytics.userBehaviorStatistics("purchase", Collections.singletonMap("item", "coins"), true);
        analytics.flushObjects(false);
        analytics.uploadCacheData();
    }
}
