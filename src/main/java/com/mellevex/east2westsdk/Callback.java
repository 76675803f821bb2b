package com.mellevex.east2westsdk;

/**
 * The game's side: it implements CallbackListener and hands it to BaseWrapper.Initialise.
 */
public class Callback {

	public interface CallbackListener {
		// payload is {"uname":"<nickName>","uid":"<accountId>"}
		void onLoginSuccessCallBack(String payload);

		void onLoginFailedCallBack();

		void onPurchaseSuccessCallBack(Const.GameItem gameItem);

		void onPurchaseFailedCallBack(Const.GameItem gameItem);
	}
}
