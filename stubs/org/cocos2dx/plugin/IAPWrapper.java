/*
 * Stand-in for the Cocos2d-x plug-in framework (not served): IAPWrapper hands an IAP plug-in's
 * pay result to the game. Here it keeps each result in memory and prints it. The codes are the
 * ones EglsWrapper.pay sends.
 */
package org.cocos2dx.plugin;

import java.util.ArrayList;
import java.util.List;

public class IAPWrapper {
    public static final List<String> results = new ArrayList<>();

    public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
        String result = "IAPWrapper.onPayResult code=" + code + " msg=" + msg;
        synchronized (results) {
            results.add(code + " " + msg);
        }
        System.out.println(result);
    }
}
