package com.alibaba.sdk.android.push;

/**
 * Stand-in for the push SDK's service: binds aliases to this device.
 */
public interface CloudPushService {

    void addAlias(String alias, CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);
}
