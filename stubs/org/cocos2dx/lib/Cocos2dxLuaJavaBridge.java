/*
 * Stand-in for the Cocos2d-x Lua bridge (not served): callLuaGlobalFunctionWithString would call
 * a global Lua function of the game. Here it keeps each call in memory and prints it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> calls = new ArrayList<>();

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        synchronized (calls) {
            calls.add(luaFunctionName + "(" + value + ")");
        }
        System.out.println("Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString "
                + luaFunctionName + "(" + value + ")");
        return 0;
    }
}
