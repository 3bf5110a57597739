/*
 * Walks through what a uni-app host would do with both plug-ins and prints each step: it starts
 * MainActivity, attaches BuglyModule and FileUtils to one page instance, drives every Bugly call,
 * then registers a page callback and opens the file given by -Dfile through RegisterActivity. The
 * printed steps show what Bugly holds, what map the page received and whether RegisterActivity
 * moved on to another activity.
 */
package com.example.hbugly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.tallabex.register_schemes.FileUtils;
import com.tallabex.register_schemes.RegisterActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * The start example: plays the uni-app host for both plug-ins on Robolectric's Android.
 * Run: mvn -q test -Dtest=UniAppHostExample -Dfile=PATH [-DappId=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    @Test
    public void run() {
        // setup() runs the activity through create, start and resume, so app is the application
        // the later steps share.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = main.getApplication();
        System.out.println("1. started " + main.getLocalClassName() + " of " + app.getPackageName());

        UniSDKInstance instance = new UniSDKInstance(app);
        BuglyModule bugly = new BuglyModule();
        FileUtils fileUtils = new FileUtils();
        bugly.mUniSDKInstance = instance;
        fileUtils.mUniSDKInstance = instance;
        System.out.println("2. modules on " + instance.getContext() + ": BuglyModule, FileUtils");

        // Bugly's init replaces the default uncaught exception handler; it is put back once the
        // Bugly steps end so the run leaves the JVM as it found it.
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashReport.setServerUrl("http://127.0.0.1:9/upload");
        // Without -DappId the id falls back to "hbugly-example".
        bugly.init(System.getProperty("appId", "hbugly-example"));
        bugly.setUserId("user-1");
        bugly.setUserSceneTag(1001);
        JSONObject appInfo = new JSONObject();
        appInfo.put("appChannel", "example-channel");
        appInfo.put("appVersion", "1.0.0");
        bugly.setAppInfo(appInfo);
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("deviceId", "device-1");
        deviceInfo.put("deviceModel", "Robolectric");
        bugly.setDeviceInfo(deviceInfo);
        JSONObject exception = new JSONObject();
        exception.put("name", "ExampleError");
        exception.put("reason", "posted by the example page");
        exception.put("extraInfo", "step 3");
        bugly.postException(exception);
        // "Native" returns without throwing, unlike "Java", so the run continues.
        bugly.testCrash("Native");
        System.out.println("3. Bugly holds: appId=" + CrashReport.getAppID() + " userId=" + CrashReport.getUserId()
                + " sceneTag=" + CrashReport.getUserSceneTagId(app) + " channel=" + CrashReport.getAppChannel()
                + " version=" + CrashReport.getAppVer() + " deviceId=" + CrashReport.getDeviceID(app));
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);

        // Registered before RegisterActivity runs so the map it produces reaches this lambda; if
        // fileMap is already set, getFileMap prints it at once.
        fileUtils.getFileMap(data -> System.out.println("   page callback got: " + data));
        System.out.println("4. page callback registered through FileUtils.getFileMap");

        // -Dfile is required: with it unset getProperty gives null and new File(null) throws
        // NullPointerException.
        Uri uri = Uri.fromFile(new File(System.getProperty("file")).getAbsoluteFile());
        System.out.println("5. opening " + uri);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Null when RegisterActivity started nothing, which the print below reports as "nothing".
        Intent next = shadowOf(register).getNextStartedActivity();
        System.out.println("6. page got " + FileUtils.fileMap + "; started next: "
                + (next == null ? "nothing" : next.getComponent().getClassName()) + "; RegisterActivity finishing: " + register.isFinishing());
    }
}
