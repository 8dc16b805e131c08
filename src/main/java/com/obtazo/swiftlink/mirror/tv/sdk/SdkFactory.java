/*
 * Each call returns a new sdkImpl, typed as the sdkItem interface.
 */
package com.obtazo.swiftlink.mirror.tv.sdk;

public class SdkFactory {
    public static sdkItem createSdk() {
        return new sdkImpl();
    }
}
