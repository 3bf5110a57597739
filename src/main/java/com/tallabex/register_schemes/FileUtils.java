/*
 * Hands a file's map to a uni-app page: getFileMap keeps the page's callback and answers at once
 * if fileMap is already set, and performOperationWithCallback later sends a map to that kept
 * callback.
 */
package com.tallabex.register_schemes;

import java.util.Map;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FileUtils extends UniModule {
    // The map of the last file RegisterActivity opened, and the page's callback waiting for it.
    public static Map<String, String> fileMap;
    private static UniJSCallback fileCallback;

    @UniJSMethod(uiThread = true)
    public void getFileMap(UniJSCallback callback) {
        // Static, so the latest caller's callback replaces any earlier one, whichever instance
        // registered it.
        fileCallback = callback;
        if (fileMap != null) {
            callback.invoke(fileMap);
        }
    }

    public static void performOperationWithCallback(Map<String, String> map) {
        if (fileCallback != null) {
            fileCallback.invoke(map);
        }
    }
}
