/*
 * Static glue between the Cocos2d-x plugin layer and AGPManager's init, login, account-switch and
 * pay calls, reporting each outcome to the registered adapters. UserWrapper.onActionResult
 * receives code 4 or 5 for init success or failure, 0 or 1 for login success or failure, and 2 for
 * logout. IAPWrapper.onPayResult receives 0, 1 or 2 for pay success, error or cancel. isInited
 * gates login and pay, loginTemp limits overlapping login requests, and loginData collects the
 * account fields that the game reads back as JSON. setGameActivity and setUserAdapter (both done
 * by the UserEgls constructor) must run before initSDK, and setIAPAdapter before pay.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.util.Log;

import com.norlavex.platform.components.AGPManager;
import com.norlavex.platform.components.AGPSignInConfig;
import com.norlavex.platform.interfaces.AGPClientPayProcessListener;
import com.norlavex.platform.interfaces.AGPInitProcessListener;
import com.norlavex.platform.interfaces.AGPLoginProcessListener;
import com.norlavex.support.utils.AppUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class EglsWrapper {
	private static final String TAG = "EglsWrapper";
	private static Activity sGameActivity = null;
	private static InterfaceUser mUserAdapter = null;
	private static InterfaceIAP mIAPAdapter = null;
	public static boolean isLogined = false;
	public static boolean isInited = false;
	private static JSONObject payJson = new JSONObject();
	private static JSONObject loginData = new JSONObject();
	/**
	 * Counter of login requests awaiting a callback: login raises it from 0 to 1, and each login
	 * callback lowers it by one.
	 */
	private static int loginTemp = 0;

	public static void setGameActivity(Activity context) {
		sGameActivity = context;
		EglsStatistic.setActivity(context);
	}

	public static void setUserAdapter(InterfaceUser userAdapter) {
		mUserAdapter = userAdapter;
	}

	public static void setIAPAdapter(InterfaceIAP iapAdapter) {
		mIAPAdapter = iapAdapter;
	}

	public static void initSDK() {
		Log.i(TAG, "initSDK");
		// Once init has succeeded, later calls do nothing and report nothing; after a failure a
		// new call retries.
		if (!isInited) {
			AGPManager.initSDK(sGameActivity,
					AppUtil.getVersionName(sGameActivity),
					new AGPInitProcessListener() {

						@Override
						public void onInitProcess(int action, String message) {
							if (action == 0) {
								Log.i(TAG, "onInitProcess succeed");
								isInited = true;
								UserWrapper.onActionResult(mUserAdapter,
										4,
										"sdkinit succeed!");
							} else {
								isInited = false;
								UserWrapper.onActionResult(mUserAdapter,
										5,
										"sdkinit FAILED!");
							}
						}
					});
		}
	}

	public static void login() {
		Log.i(TAG, "来自正常登录 loginTemp1 = " + loginTemp);
		// Example: the first call sees 0, raises it to 1 and starts a login, and the callback
		// brings it back to 0; a call made while it is still 1 is ignored and resets it to 0.
		if (isInited && loginTemp == 0) {
			++loginTemp;
			eglsLogin(AGPSignInConfig.LOGIN_MODEL_SAVED_ACCOUNT);
		} else {
			Log.i(TAG, "loginTemp3 = " + loginTemp);
			loginTemp = 0; // 重置触发标志
			Log.i(TAG, "来自切换账号的登陆回调之后的登陆回调（LoginEnter）不予处理");
		}
	}

	// 正常登录
	private static void eglsLogin(int loginModel) {
		AGPManager.eglsLogin(loginModel, new AGPLoginProcessListener() {

			@Override
			public void onLoginProcess(int action, String token, String uid,
					String accountType, String nickName) {
				loginTemp--; 
				Log.i(TAG, "loginTemp2 = " + loginTemp);
				Log.i(TAG, action + "");
				Log.i(TAG, "token " + (token == null ? "null" : "received"));
				Log.i(TAG, uid + "");
				Log.i(TAG, accountType + "");
				Log.i(TAG, nickName + "");

				if (action == 0) {
					putInLoginData("uid", uid);
					putInLoginData("token", token);
					putInLoginData("username", nickName);
					UserWrapper.onActionResult(mUserAdapter,
							0,
							"User Login succeed!");
					Log.i(TAG, "User Login succeed!");
					isLogined = true;
				} else {
					isLogined = false;
					UserWrapper.onActionResult(mUserAdapter,
							1,
							"User Login failed!");
					Log.i(TAG, "User Login failed!");
				}
			}

			@Override
			public void onTokenFailure() {
				// Clears the pending count and login flag, but sends no result to the user
				// adapter.
				loginTemp--;
				isLogined = false;
			}

			@Override
			public void onLoginCancel() {
				loginTemp--;
				isLogined = false;
				UserWrapper.onActionResult(mUserAdapter,
						1,
						"User Login failed!");
				Log.i(TAG, "User Login failed!");
			}
		});
	}

	public static void logout() {
		Log.i(TAG, "eglsSwitch");
		isLogined = false;
		UserWrapper.onActionResult(mUserAdapter,
				2, "User Logout succeed!");
		// The logout result is reported at once, and the SDK account switch runs about two seconds
		// later on a separate thread; if that thread is interrupted during the sleep the switch is
		// skipped.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					AGPManager.eglsSwitch();
				} catch (InterruptedException e) {
				}
			};
		}.start();
	}

	public static void exit() {
			// Makes no SDK call; it asks the Lua side to open its exit view by calling the global
			// function openExitView with the string "false".
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("openExitView", "false");
	}

	public static void onEnterGame() {
		AGPManager.onEnterGame();
	}

	public static void pay(String jsonStr) {
		Log.i(TAG,jsonStr);
		// Before init succeeds, a pay request is dropped and no result is reported to the IAP
		// adapter.
		if (isInited) {
			try {
				payJson = new JSONObject(jsonStr);
				// A missing key throws JSONException, which the catch below rethrows as a
				// RuntimeException, so the SDK is not called.
				String amount = payJson.getString("amount");
				String productId = payJson.getString("goodsId");
				String productName = payJson.getString("goodsName");
				String cpOrderInfo = payJson.getString("order_id");
				String extraInfo = "";
				Log.i(TAG,amount);
				Log.i(TAG,productId);
				Log.i(TAG,productName);
				Log.i(TAG,cpOrderInfo);
				Log.i(TAG,extraInfo);
				AGPManager.eglsPay(amount, productId, productName, cpOrderInfo,
						extraInfo, new AGPClientPayProcessListener() {

							@Override
							public void onClientPayFinish(String msg) {
								Log.i(TAG,msg);
								IAPWrapper.onPayResult(mIAPAdapter, 0, "pay success");
							}

							@Override
							public void onClientPayError() {
								Log.i(TAG,"onClientPayError");
								IAPWrapper.onPayResult(mIAPAdapter, 1, "pay failed");
							}

							@Override
							public void onClientPayCancel() {
								Log.i(TAG,"onClientPayCancel");
								IAPWrapper.onPayResult(mIAPAdapter, 2, "pay cancel");
							}
						});

			} catch (JSONException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	private static void putInLoginData(String key, Object value) {
		try {
			// loginData is never cleared, so after logout it still holds the last successful
			// login's fields; with Android's org.json, a null value removes the key instead of
			// storing it.
			loginData.put(key, value);
			Log.i(TAG, "loginData put " + key);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static String getLoginData() {
		// Returns "{}" before any successful login, and afterwards an object with the keys uid,
		// token and username.
		return loginData.toString();
	}

}
