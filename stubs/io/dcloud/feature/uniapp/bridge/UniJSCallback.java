// Stand-in for DCloud's uni-app runtime (served by no registry): a page's callback handed to a module.
package io.dcloud.feature.uniapp.bridge;

/**
 * Declares only invoke; uni-app's interface also has invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
