/*
 * Connects the game wrapper to the UC game SDK. Initialise hands the activity and callback to the
 * base class, registers eventReceiver and posts SDK init to the UI thread; login, logout, purchase
 * and exitGame likewise call the SDK on the UI thread, and the receiver's handlers turn SDK events
 * into calls on the game's callback listener. A login success posts the SDK's sid to the
 * configured LoginURL and keeps the returned accountId in _item, which purchase later sends when
 * it asks the order server for a signed order. When the pay screen closes, queryTradeState asks
 * the trade-state URL about the order saved in the static mItem and reports success or failure to
 * the game.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Activityucweb extends BaseWrapper {
	private static Activityucweb ucWeb;
	private static String _cpOrderID = "";
	private static String _productID = "";
	/**
	 * Holds the item of the latest order the server accepted; purchase replaces it with the
	 * caller's item object, and queryTradeState reads it from a worker thread.
	 */
	public static ConfigProducts.Item mItem = new ConfigProducts.Item();
	/**
	 * Shared by every md5 call: the digest is created in Initialise and the builder is cleared and
	 * reused on each call, so md5 needs Initialise to have run first.
	 */
	private static MessageDigest sMd5MessageDigest;
	private static StringBuilder sStringBuilder;
	private Const.GameItem sGameItem;

	/**
	 * True from a successful network check in Initialise or from onResume until the next onPause.
	 */
	private boolean isGaming;
	private boolean isGetSuccessCallBack;
	/**
	 * Only its sUId is used: onLoginSucc stores the login's accountId there and purchase sends it
	 * as accountId.
	 */
	final ConfigProducts.Item _item = new ConfigProducts.Item();

	public Activityucweb() {
		isGaming = false;
		isGetSuccessCallBack = false;
	}

	@Override
	public void Initialise(Activity activity, Callback.CallbackListener callback) {
		Logger.LOGI("Initialise 1", true);
		super.Initialise(activity, callback);
		ucWeb = this;

		// permitAll keeps StrictMode from rejecting a network call made on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// 关闭 Android P 的隐藏接口警告弹窗
		closeAndroidPDialog();
		
		// If MD5 is not available the exception is swallowed and sMd5MessageDigest keeps its
		// previous value.
		try {
			sMd5MessageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

		}
		sStringBuilder = new StringBuilder();

		// 消息通道，监听SDK消息
		UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
		Logger.LOGI("Initialise 2", true);
		
		// With no active network only a toast is shown: the SDK is not initialised and isGaming
		// stays false.
		if (!isNetworkConnected(mActivity)) {
			Message("网络连接失败！");
		} else {
		// 调用init方法进行SDK初始化
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.LOGI("Initialise 3", true);
					ParamInfo gameParamInfo = new ParamInfo();
					// GameID comes from the parameter asset; a missing or non-numeric value makes
					// parseInt throw NumberFormatException, which the catch below does not handle.
					gameParamInfo.setGameId(Integer.parseInt(ConfigParamEx.getInstance(mActivity).GameID));
		
					gameParamInfo.setOrientation(UCOrientation.LANDSCAPE); 		
					SDKParams sdkParams = new SDKParams();
						
					sdkParams.put("gameParams", gameParamInfo);
						
					Logger.LOGI("Initialise 4", true);
					try {
						Logger.LOGI("Initialise 5", true);
						UCGameSdk.defaultSdk().initSdk(mActivity, sdkParams);
					} catch (AliLackActivityException e) {
						Logger.LOGI("Initialise 6", true);
						e.printStackTrace();
					}
				}
			});
			// Set as soon as the init task is posted, before that task has run on the UI thread.
			isGaming = true;
		}
	}
	
	/**
	 * Both blocks use reflection: the first only looks up the private String constructor of
	 * PackageParser$Package and makes it accessible, the second gets the current ActivityThread
	 * and sets its mHiddenApiWarningShown flag to true. Each block catches its own exceptions, so
	 * a failure in one still lets the other run, and nothing is thrown to Initialise.
	 */
	private void closeAndroidPDialog(){
		Log.e("e2w", "-----------------------------------------------------------------");
	    Class aClass = null;
	    try {
	        aClass = Class.forName("android.content.pm.PackageParser$Package");
	        Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
	        declaredConstructor.setAccessible(true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        Class cls = Class.forName("android.app.ActivityThread");
	        Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
	        declaredMethod.setAccessible(true);
	        Object activityThread = declaredMethod.invoke(null);
	        Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
	        mHiddenApiWarningShown.setAccessible(true);
	        mHiddenApiWarningShown.setBoolean(activityThread, true);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	
	/**
	 * Returns true only when a context is given and the active network reports itself available; a
	 * null context or no active network gives false.
	 */
	public boolean isNetworkConnected(Context context) {  
		if (context != null) {  
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
					.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
			if (mNetworkInfo != null) {  
				return mNetworkInfo.isAvailable();  
			}  
		}  
		return false;  
	}
	
	/**
	 * mItem is read when the thread runs, so a purchase in between changes which order is checked.
	 * A reply that is not JSON or has no "ret" ends in onPurchaseFailedCallBack, as a failure does.
	 */
	public void queryTradeState()
	{
		new Thread() {
			@Override
			public void run() {
				ContentValues cv = new ContentValues();
				cv.put("paymentID", mItem.sProductIndex);
				cv.put("charID", mItem.sUserId);
				cv.put("channelID", "uc");
				cv.put("serverID", mItem.sServerId);
				// out_trade_no is the cpOrderId the order server returned in purchase.
				cv.put("out_trade_no", mItem.sCPOrderId);
				
				Logger.LOGI("mItem.sQueryTradeStateURL == " + mItem.sQueryTradeStateURL, true);
				String jsonCallback = Utils.httpPost(mItem.sQueryTradeStateURL, cv);
				Logger.LOGI("[cv]=" + cv, true);
				
				Logger.LOGI("[jsonCallback]=" + jsonCallback, true);
				// ret 为 "1" 表示支付成功，其他值为失败
				try {
					JSONObject	jsTrade_state = new JSONObject(jsonCallback);

					String _backcode = jsTrade_state.optString("ret", null);
					Logger.LOGI("[_backcode]=" + _backcode, true);	
					
					// ret is read with a null fallback, so an absent ret is shown as a missing
					// order; a numeric ret of 1 also counts as success, since optString turns it
					// into "1".
					if (_backcode == null) {
						Message("订单不存在！");
						purchaseFailed(mItem.sProductIndex);
					} else if (_backcode.equals("1")) {
						Const.GameItem gameItem = new Const.GameItem();
						gameItem.cpOrderID = mItem.sCPOrderId;
						gameItem.index = mItem.sProductIndex;

						mCallback.onPurchaseSuccessCallBack(gameItem);
						// On success the request id is removed under the cpOrderId, whereas
						// purchaseFailed removes it under the product index.
						Wrapper.getInstance().removeRequestId(mItem.sCPOrderId);
						Logger.LOGI("[\u652f\u4ed8\u6210\u529f\uff01]", true);
					} else {
						purchaseFailed(mItem.sProductIndex);
						Logger.LOGI("[支付失败！]", true);
					}
				} catch (Exception e) {
					Logger.LOGI("[pay check error！！]", true);
					purchaseFailed(mItem.sProductIndex);
				}
			}
		}.start();
	}
	/**
	 * Tells the game that the purchase of this index failed and drops its request id.
	 */
	private void purchaseFailed(String index) {
		Const.GameItem gameItem = new Const.GameItem();
		gameItem.index = index;

		// Called from worker threads, so the game's failure callback runs off the UI thread.
		mCallback.onPurchaseFailedCallBack(gameItem);
		Wrapper.getInstance().removeRequestId(index);
	}
	private int retryCount = 0;
	/**
	 * Runs queryTradeState once, 3000 ms (3 s) later, on a new Timer thread; retryCount counts how
	 * many times this has fired.
	 */
	private void retryQueryTradeState()
	{ 
		Logger.LOGI("[等待30秒重调！]", true);
	   TimerTask task = new TimerTask() 
	   { 
		   @Override public void run() 
		   {
			   // retryCount is never reset here, so it keeps counting across orders.
			   retryCount=retryCount+1;
			   queryTradeState();
			   Logger.LOGI("[订单信息未找到，重新开始验证--]", true);	
			   Logger.LOGI("[--i--]=" + retryCount, true);	
		   }
	   };
	   Timer timer = new Timer();	
	   timer.schedule(task, 3000); 
	}
	@Override
	public void login(final Const.LoginType loginType) {
		Logger.LOGI("login 1", true);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.LOGI("login 2", true);

				try {
					Logger.LOGI("login 3", true);

					UCGameSdk.defaultSdk().login(mActivity, null);
					
				} catch (AliLackActivityException e) {
					Logger.LOGI("login 4", true);

					e.printStackTrace();
				} catch (AliNotInitException e) {
					Logger.LOGI("login 5", true);

					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void logout() {
		// The base logout runs first; the SDK's answer comes back as event 13, which logs in
		// again, or event 14, which shows a toast.
		super.logout();

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSdk.defaultSdk().logout(mActivity, null);
				} catch (AliLackActivityException e) {
					e.printStackTrace();
				} catch (AliNotInitException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 回调监听
	private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
		@Subscribe(event = 1)
		private void onInitSucc() {
			// 初始化成功
			Logger.LOGI("init success", true);
		}

		@Subscribe(event = 2)
		private void onInitFailed(String desc) {
			// 初始化失败
			Logger.LOGI("init failed=" + desc, true);
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
			// 登录成功，将 sid 提交到服务器验证
			Logger.LOGI("[login success]", true);

			// A reply of the literal "false" means the sid failed the check. Otherwise the reply
			// must be JSON whose "data" string holds JSON with accountId and nickName; a
			// JSONException is printed and reported as a failed login.
			ContentValues cv = new ContentValues();
			cv.put("sid", sid);
			String jsonStr = Utils.httpPost(ConfigParamEx.getInstance(mActivity).LoginURL, cv);
			Logger.LOGI("[jsonStr]" + jsonStr, true);	

			// In this branch neither login callback is called, so the game hears nothing back.
			if ("false".equals(jsonStr))
			{
				Logger.LOGI("login checkout failed", true);
			} 
			else
			{
				try {							
					JSONObject	jsonobj = new JSONObject(jsonStr);
					JsonObject	json = new JsonObject();
					
					Logger.LOGI("[data]" + jsonobj.getString("data"), true);			
					JSONObject	jsData = new JSONObject(jsonobj.getString("data"));					
					// Must be set before purchase, since purchase sends _item.sUId as accountId.
					_item.sUId = jsData.getString("accountId");
					
					// The game receives JSON with only uname, from nickName, and uid, from
					// accountId.
					json.addProperty("uname", jsData.getString("nickName"));
					json.addProperty("uid", jsData.getString("accountId"));
					
					Logger.LOGI("[uname]" + jsData.getString("nickName"), true);
					Logger.LOGI("[uid]" + jsData.getString("accountId"), true);
					
					mCallback.onLoginSuccessCallBack(json.toString());

				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onLoginFailedCallBack();
				}
			}
		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
			// 登录失败
			Logger.LOGI("[login failed]=" + desc, true);

			mCallback.onLoginFailedCallBack();
		}

		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo) {
			// 下单成功
			if (orderInfo != null) {
				
				if (orderInfo != null) {
					// Only logged; the game learns the order's result from queryTradeState once
					// the pay screen closes.
					String txt = orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay();
					Logger.LOGI("下单成功: " + txt  + "\n", true);	


				}
			}
		}

		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo) {
			// 支付界面关闭，延时向服务器查询订单状态
			if (orderInfo != null) {
				if (orderInfo != null) {
					String txt = orderInfo.getOrderAmount() + "," + orderInfo.getOrderId() + "," + orderInfo.getPayWay();
					Logger.LOGI("支付界面关闭: " + txt  + "\n", true);	

					Logger.LOGI("[getOrderAmount]: " + orderInfo.getOrderId(), true);	
					
					// The trade state is checked 500 ms later on a new Timer thread, and
					// queryTradeState then starts its own thread; the order checked is the one in
					// mItem, not orderInfo, and a null orderInfo means no check at all.
					TimerTask task = new TimerTask() 
					{ 
						   @Override public void run() 
						   { 
							   	Logger.LOGI("pay checkout--", true);	
								queryTradeState();
						   }
					};
					Timer timer = new Timer();
					timer.schedule(task, 500);			
			    	
				}
			}
			
		}

		@Subscribe(event = 13)
		private void onLogoutSucc() {
			// 注销成功，重新登录
			Logger.LOGI("退出账号成功", true);

			 // login ignores its argument, so the login type passed here has no effect.
			 login(Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
		}

		@Subscribe(event = 14)
		private void onLogoutFailed() {
			// 注销失败
			Logger.LOGI("退出账号失败", true);
			Message("当前账号退出失败！请重试");
		}

		@Subscribe(event = 15)
		private void onExitSucc() {
			// 确认退出，结束进程
			Logger.LOGI("SDK退出", true);
			
			// Ends the whole process at once, without going through further lifecycle callbacks
			// such as onDestroy.
			android.os.Process.killProcess(android.os.Process.myPid());
			
		}

		@Subscribe(event = 16)
		private void onExitCanceled() {
			// 用户取消退出，继续游戏
			Logger.LOGI("放弃退出，继续游戏", true);

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		isGaming = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isGaming = true;
		if (isGetSuccessCallBack) {
			successCallBackGame();
		}

	}

	void successCallBackGame() {
		isGetSuccessCallBack = false;
	}
	
	@Override
	public void purchase(final ConfigProducts.Item item) {
		// The base purchase runs first, on the caller's thread, before the order request starts.
		super.purchase(item);

		// The order request runs on its own thread; pay then goes to the UI thread.
		new Thread() {
			@Override
			public void run() {
				// A missing user id is replaced by a fixed value before it is sent as charID.
				if (item.sUserId == null) item.sUserId = "586947";
				ContentValues cv = new ContentValues();
				cv.put("accountId", _item.sUId);
				cv.put("itemID", item.sProductIndex);
				cv.put("itemName", item.sProductName);
				cv.put("itemCost", item.sProductPrice);
				cv.put("serverID", item.sServerId);	
				cv.put("charID", item.sUserId);
				cv.put("payChannelID", "uc");
				cv.put("channelID", "uc");
				
				Logger.LOGI("[accountId]" + _item.sUId, true);	
				Logger.LOGI("[cv]" + cv.toString(), true);	
				
				try {
					String jsonStr = Utils.httpPost(item.sRequestOrderInfoURL, cv);
					Logger.LOGI("[jsonStr]=" + jsonStr, true);	
					
					// A null or non-JSON reply throws here and ends in the outer catch, which
					// reports the purchase as failed.
					JSONObject	json = new JSONObject(jsonStr);

					if (json != null) {					
						// mItem becomes the caller's item object itself, so the cpOrderId and
						// channel written next also show on the caller's item.
						mItem = item;
						mItem.sCPOrderId = json.getString("cpOrderId");
						
						mItem.sChannelId = "uc";

						// The reply's fields and its sign go to the SDK unchanged; any missing key
						// throws and ends in the outer catch, which reports the purchase failed.
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("callbackInfo",	json.getString("callbackInfo"));
						paramMap.put("notifyUrl",		json.getString("notifyUrl"));
						paramMap.put("amount", 			json.getString("amount"));
						paramMap.put("cpOrderId", 		json.getString("cpOrderId"));
						paramMap.put("accountId", 		json.getString("accountId"));
						paramMap.put("signType", 		json.getString("signType"));
						
						SDKParams sdkParams = new SDKParams();
						Map<String, Object> map = new HashMap<String, Object>();
						map.putAll(paramMap);
						sdkParams.putAll(map);
						sdkParams.put("sign", 			json.getString("sign"));
						
						// pay is posted to the UI thread; its exceptions are only printed there,
						// so the game gets no failure callback for them, while the pay screen's
						// closing arrives later as event 8.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									UCGameSdk.defaultSdk().pay(mActivity, sdkParams);
							    } catch (IllegalArgumentException e) {
							      e.printStackTrace();
							    } catch (AliLackActivityException e) {
							      e.printStackTrace();
							    } catch (AliNotInitException e) {
							      e.printStackTrace();
							    }
							}
						});
					}

				}
				catch (Exception e) {
					Logger.LOGI("[异常]" + e.getMessage(), true);
					purchaseFailed(item.sProductIndex);
				}
			}
		}.start();
	}
	
	/**
	 * Builds key=value pairs in ascending key order from the TreeMap, skipping sign, signType and
	 * null values, appends signKey, removes every '&' from the whole string and returns the MD5
	 * hex. Example: {amount=1, cpOrderId=A, sign=x} with key K gives "amount=1cpOrderId=AK" before
	 * hashing.
	 */
	private static String sign(Map<String, String> reqMap, String signKey) {
        TreeMap<String, String> signMap = new TreeMap<String, String>(reqMap);
        StringBuilder stringBuilder = new StringBuilder(1024);
        for(Map.Entry<String, String> entry : signMap.entrySet()) {
            if(!"sign".equals(entry.getKey()) && !"signType".equals(entry.getKey()) && entry.getValue() != null) {
                // 如果存在key不为sign和signType，并且所对应的值不为空，则作为sign字串的内容
                stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        stringBuilder.append(signKey);
        String signSrc = stringBuilder.toString().replaceAll("&", "");
        return md5(signSrc).toLowerCase();
    }
	/**
	 * Hashes the bytes of s in the platform default charset and writes two lowercase hex digits
	 * per byte, padding values below 16 with a leading 0 (byte 0x0A gives "0a"), which makes 32
	 * characters. Because the digest and builder are static, every call shares them.
	 */
	public static String md5(String s) { 
		sMd5MessageDigest.reset();
		sMd5MessageDigest.update(s.getBytes());
		byte messageDigest[] = sMd5MessageDigest.digest();
		sStringBuilder.setLength(0);
		for (int i = 0; i < messageDigest.length; i++) {
			int number = 0xFF & messageDigest[i];
			if (number < 16) {
				sStringBuilder.append('0');
			}
			sStringBuilder.append(Integer.toHexString(number));
		}
		return sStringBuilder.toString();
	}
	/**
	 * Falls back in order: the given id if it is non-empty, else the wrapper's mUUid if that is
	 * non-empty, else the device id from Utils.getDeviceId.
	 */
	String getUserID(String userID) {
		String _userID = userID;
		if (_userID == null || _userID.isEmpty()) {
			if (Wrapper.getInstance().mUUid == null || Wrapper.getInstance().mUUid.isEmpty()) {
				_userID = Utils.getDeviceId(mActivity);
			} else {
				_userID = Wrapper.getInstance().mUUid;
			}
		}
		return _userID;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered before the field is cleared, since the same reference is needed to
		// unregister it.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
		eventReceiver = null;

	}	
	
	@Override
	public void exitGame() 
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				try {
					// The SDK's answer comes back as event 15, which kills the process, or event
					// 16, which only logs.
					UCGameSdk.defaultSdk().exit(mActivity, null);
				} catch (AliLackActivityException e) {
					e.printStackTrace();
				} catch (AliNotInitException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    /**
     * Posts the toast to the UI thread, so it can be called from the worker threads in
     * queryTradeState and purchase as well as from Initialise.
     */
    public void Message(final String news){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity,  news, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
