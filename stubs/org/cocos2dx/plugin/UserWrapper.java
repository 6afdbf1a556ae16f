/*
 * Stand-in for the Cocos2d-x plug-in framework (not served): UserWrapper hands a user plug-in's
 * result to the game. Here it keeps each result in memory and prints it. The codes are the ones
 * EglsWrapper sends.
 */
package org.cocos2dx.plugin;

import java.util.ArrayList;
import java.util.List;

public class UserWrapper {
    public static final List<String> results = new ArrayList<>();

    public static void onActionResult(InterfaceUser adapter, int code, String msg) {
        String result = "UserWrapper.onActionResult code=" + code + " msg=" + msg;
        synchronized (results) {
            results.add(code + " " + msg);
        }
        System.out.println(result);
    }
}
