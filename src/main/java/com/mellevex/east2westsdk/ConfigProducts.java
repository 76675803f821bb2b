package com.mellevex.east2westsdk;

public class ConfigProducts {

	// One item the game buys, and where its order is requested and checked.
	public static class Item {
		public String sProductIndex;
		public String sProductName;
		public String sProductPrice;
		public String sServerId;
		public String sUserId;
		public String sUId;
		public String sCPOrderId;
		public String sChannelId;
		public String sRequestOrderInfoURL;
		public String sQueryTradeStateURL;
	}
}
