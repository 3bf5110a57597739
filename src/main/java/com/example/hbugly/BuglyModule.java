/*
 * Exposes Bugly crash reporting to uni-app JavaScript. Each annotated method forwards its
 * arguments to the static CrashReport API, reading string fields out of JSON option objects where
 * it takes one. init starts reporting with the given app id. The setters that need a Context take
 * the application Context from the module's SDK instance. Only init is marked uiThread = true.
 */
package com.example.hbugly;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class BuglyModule extends UniModule {
    @UniJSMethod(uiThread = true)
    public void init(String appId) {
        // The application Context is used here and in each setter, so the reporter always gets the
        // same long-lived context.
        Context appContext = mUniSDKInstance.getContext().getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
        System.out.println("appContext:" + appContext);
        boolean isDebug = false;
        CrashReport.initCrashReport(appContext, appId, isDebug, strategy);
    }
    @UniJSMethod(uiThread = false)
    public void testCrash(String type) {
        System.out.println("testCrash"+type);
        // A type outside the three cases, such as "java" in lower case, falls to the empty default
        // and does nothing. A null type throws NullPointerException from the String switch.
        switch (type){
            case "Java":
                CrashReport.testJavaCrash();
                break;
            case "Native":
                CrashReport.testNativeCrash();
                break;
            case "ANR":
                CrashReport.testANRCrash();
                break;
            default:
        }
    }
    @UniJSMethod(uiThread = false)
    public void postException(JSONObject options) {
        // A key missing from options gives null from getString, and that null is passed on as it
        // is.
        CrashReport.postException(
                8,
                options.getString("name"),
                options.getString("reason"),
                options.getString("extraInfo"),
                null);
        System.out.println("postException"+options.getString("name")+options.getString("reason")+options.getString("extraInfo"));
    }
    @UniJSMethod(uiThread = false)
    public void setDeviceInfo(JSONObject options) {
        System.out.println("setDeviceInfo:"+options);
        Context appContext = mUniSDKInstance.getContext().getApplicationContext();
        // Each field is read on its own, so a missing deviceId or deviceModel becomes a null
        // argument to that call only.
        CrashReport.setDeviceId(appContext, options.getString("deviceId"));
        CrashReport.setDeviceModel(appContext, options.getString("deviceModel"));
    }

    @UniJSMethod(uiThread = false)
    public void setAppInfo(JSONObject options) {

        System.out.println("setAppInfo:"+options);
        Context appContext = mUniSDKInstance.getContext().getApplicationContext();
        CrashReport.setAppChannel(appContext, options.getString("appChannel"));
        CrashReport.setAppVersion(appContext, options.getString("appVersion"));
    }

    @UniJSMethod(uiThread = false)
    public void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    @UniJSMethod(uiThread = false)
    public void setUserSceneTag(Integer sceneId) {
        System.out.println("setUserSceneTag:"+sceneId);
        Context appContext = mUniSDKInstance.getContext().getApplicationContext();
        CrashReport.setUserSceneTag(appContext, sceneId);
    }
}
