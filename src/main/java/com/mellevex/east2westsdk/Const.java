package com.mellevex.east2westsdk;

public class Const {

	public enum LoginType {
		LOGIN_HUAWEI_OPTIONAL
	}

	// What a purchase callback tells the game: the order id and the item's index.
	public static class GameItem {
		public String cpOrderID;
		public String index;
	}
}
