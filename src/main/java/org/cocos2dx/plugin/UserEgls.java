/*
 * Implements InterfaceUser by delegating every call to the static EglsWrapper. The constructor
 * registers its Activity as the game activity and itself as the user adapter, so an instance must
 * exist before login or init results can reach the game. The session ID and both version getters
 * return empty strings, and configDeveloperInfo does nothing.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class UserEgls implements InterfaceUser {
	protected static String TAG = "UserEgls";

	private static boolean isDebug = false;
	private Context mContext = null;

	// 构造函数
	public UserEgls(Context context) {
		this.mContext = context;
		// The cast requires an Activity; any other Context throws ClassCastException here.
		EglsWrapper.setGameActivity((Activity) context);
		EglsWrapper.setUserAdapter(this);
	}

	public void initSDK() {
		EglsWrapper.initSDK();
	}

	public void exit() {
		EglsWrapper.exit();
	};

	public boolean isInited() {
		return EglsWrapper.isInited;
	}

	public String getLoginData() {
		return EglsWrapper.getLoginData();
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
	}

	@Override
	public void login() {
		EglsWrapper.login();
	}

	@Override
	public void logout() {
		EglsWrapper.logout();
	}

	@Override
	public boolean isLogined() {
		return EglsWrapper.isLogined;
	}

	@Override
	public String getSessionID() {
		return "";
	}

	@Override
	public void setDebugMode(boolean debug) {
		isDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return "";
	}

	@Override
	public String getPluginVersion() {
		return "";
	}

	/**
	 * The userInfo text is not used; the call only tells the SDK that the player has entered the
	 * game.
	 */
	public void submitUserInfo(String userInfo) {
		EglsWrapper.onEnterGame();
	}

}
