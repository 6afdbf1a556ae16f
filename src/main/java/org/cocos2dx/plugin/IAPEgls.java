package org.cocos2dx.plugin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

public class IAPEgls implements InterfaceIAP {
	protected static String TAG = "IAPEgls";

	private static boolean isDebug = false;
	private Context mContext = null;

	// 构造函数
	public IAPEgls(Context context) {
		this.mContext = context;
		// the newest instance becomes the adapter that receives pay results.
		EglsWrapper.setIAPAdapter(this);
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
	}

	/**
	 * productInfo holds amount, goodsId, goodsName and order_id, the keys EglsWrapper.pay reads.
	 */
	@Override
	public void payForProduct(Hashtable<String, String> productInfo) {
		try {
			JSONObject json = new JSONObject();
			for (String key : productInfo.keySet()) {
				json.put(key, productInfo.get(key));
			}
			EglsWrapper.pay(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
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

}
