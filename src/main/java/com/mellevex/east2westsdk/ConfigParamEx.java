/*
 * Loads the UC game settings once from the "parameter" asset. The first getInstance call, from an
 * Activity or an Application, parses the asset's JSON and its "UC-web" object into the public
 * ApiKey, GameID, PayCheckURL and LoginURL fields, and every later call returns that same instance
 * whatever is passed. A missing asset or bad JSON is only logged; since fields are read in order,
 * a missing GameID leaves ApiKey set and the other three null.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigParamEx {

	private static ConfigParamEx sInstance;
	/**
	 * Whichever overload runs first creates the instance; later calls ignore their argument.
	 */
	public static ConfigParamEx getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new ConfigParamEx(activity);
		}		
		return sInstance;
	}
	public static ConfigParamEx getInstance(Application application) {
		if (sInstance == null) {
			sInstance = new ConfigParamEx(application);
		}		
		return sInstance;
	}

	// 游戏的GameID、ApiKey及服务器地址
	public String ApiKey;
	public String GameID;
	public String PayCheckURL;
	public String LoginURL;

	protected ConfigParamEx(Activity activity) {
		
		// 读取 parameter 配置
		String JSONText = Utils.getAssets(activity, "parameter");

		if (JSONText == null) {
			Logger.LOGE("Please check the file [parameter]", true);
		} else {
			setExternalParam(JSONText);
		}
	}
	
	protected ConfigParamEx(Application application) {
		
		// 读取 parameter 配置
		String JSONText = Utils.getAssets(application, "parameter");
		
		if (JSONText == null) {
			Logger.LOGE("Please check the file [parameter]", true);
		} else {
			setExternalParam(JSONText);
		}
	}

	protected void setExternalParam(String JSONText) {
		JSONTokener jsonTokener = new JSONTokener(JSONText);
		try {
			Logger.LOGE("setExternalParam", true);
			// The asset's top level must be a JSON object; an array or plain value raises
			// ClassCastException, which the JSONException catch does not handle.
			JSONObject objProject = ((JSONObject) jsonTokener.nextValue())
					.getJSONObject("UC-web");
			Logger.LOGE("setExternalParam objProjectUC loaded", true);
			ApiKey = objProject.getString("ApiKey");
			GameID = objProject.getString("GameID");
			// PayCheckURL is read from the key CheckPayURL.
			PayCheckURL = objProject.getString("CheckPayURL");
			LoginURL = objProject.getString("LoginURL");
			
		} catch (JSONException e) {
			Logger.LOGE("app param error[" + e.toString() + "]", true);
			e.printStackTrace();
		}
	}
}
