/*
 * Checks on Robolectric's Android that BuglyModule's calls reach Bugly's CrashReport: each test
 * inits the module with one app id, drives one module method and reads the value back from
 * CrashReport, or from Bugly's own database for a posted exception. setUp and restoreHandler wrap
 * every test so the JVM's default uncaught exception handler survives Bugly's init.
 */
package com.example.hbugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class BuglyModuleTest {
    // Bugly keeps the context of its first init, and its database with it.
    private static File database;
    private final BuglyModule module = new BuglyModule();
    private Thread.UncaughtExceptionHandler jvmHandler;
    private Context app;

    @Before
    public void setUp() {
        // Saved before init, because Bugly's crash reporting installs its own default handler,
        // which would otherwise carry over into later tests.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        module.mUniSDKInstance = new UniSDKInstance(app);
        // Uploads go to a local address instead of Bugly's servers.
        CrashReport.setServerUrl("http://127.0.0.1:9/upload");
        module.init("hbugly-test");
        if (database == null) {
            database = app.getDatabasePath("bugly_db_");
        }
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * Builds a JSON object from alternating keys and values: options("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject options(String... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    @Test
    public void initStartsReportingForTheAppId() {
        assertEquals("hbugly-test", CrashReport.getAppID());
    }

    @Test
    public void userIdAndSceneTagReachBugly() {
        module.setUserId("user-42");
        module.setUserSceneTag(1234);
        assertEquals("user-42", CrashReport.getUserId());
        assertEquals(1234, CrashReport.getUserSceneTagId(app));
    }

    @Test
    public void appAndDeviceInfoReachBugly() {
        module.setAppInfo(options("appChannel", "store", "appVersion", "2.3.4"));
        module.setDeviceInfo(options("deviceId", "device-7", "deviceModel", "Pixel"));
        assertEquals("store", CrashReport.getAppChannel());
        assertEquals("2.3.4", CrashReport.getAppVer());
        assertEquals("device-7", CrashReport.getDeviceID(app));
    }

    @Test
    public void postedExceptionIsStored() throws Exception {
        module.postException(options("name", "PageError", "reason", "bad page", "extraInfo", "at index"));
        // The record may be written after postException returns, so this polls up to 100 times 100
        // ms apart, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            if (database.exists()) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // Until Bugly creates t_cr the query throws; that is swallowed and the loop tries
                // again.
                try (Cursor cursor = db.rawQuery("SELECT count(*) FROM t_cr", null)) {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        return;
                    }
                } catch (RuntimeException tableNotYetMade) {
                } finally {
                    db.close();
                }
            }
            Thread.sleep(100);
        }
        fail("no record in bugly_db_/t_cr");
    }

    @Test
    public void testCrashThrowsOnlyForJavaAndReturnsForNative() {
        // Lower-case "java" and "Native" return normally; only "Java" must throw, with Bugly's
        // test-crash message.
        module.testCrash("java");
        module.testCrash("Native");
        try {
            module.testCrash("Java");
            fail("no test crash");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("This Crash create for Test!"));
        }
    }
}
