package com.norlavex.platform.utils;

import com.norlavex.support.utils.LogUtil;

/**
 * Debug output of the platform.
 */
public class AGPDebugUtil {

    public static void printInfo(String message) {
        LogUtil.debug("AGP: " + message);
    }
}
