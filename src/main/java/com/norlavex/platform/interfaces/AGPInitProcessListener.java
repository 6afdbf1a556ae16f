package com.norlavex.platform.interfaces;

/**
 * Answer of AGPManager.initSDK: action 0 when the SDK profile was loaded, non-zero on failure.
 */
public interface AGPInitProcessListener {
    void onInitProcess(int action, String message);
}
