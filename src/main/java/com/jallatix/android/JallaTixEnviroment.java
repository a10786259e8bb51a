/*
 * Constants shared across the SDK: version strings, platform and client codes, storage directory
 * names, cache lifetimes, timeouts, system event codes, and nested groups of codes for actions,
 * events, network states and ad messages. Two helpers combine or map these codes. The only mutable
 * member is isTestMode.
 */
package com.jallatix.android;

import com.cydenia.plugin.CydeNiaCallbackContext;

public final class JallaTixEnviroment {

	public static final String SDK_Version = "6.0.5";
	public static final String SDK_Version_Small = "";

	/*********************
	 * 发布平台
	 */
	public static final int SDK_PLATFORM = 2;
	/********************
	 * 客户端类型
	 */
	public static final int SDK_CLIENTTYPE = 1;
	/*****************
	 * OEM ID
	 */
	public static final int SDK_OEM_ID = 0;
	/**************
	 * DATA_FORMAT
	 */
	public static final String DATA_FORMAT = "json";
	/**************
	 * UID_TYPE
	 */
	public static final int UID_TYPE = 3;
	/*******************
	 * ADMAXCOUNT
	 */
	public static final int ADMAXCOUNT = 1;

	public static final String FORMAT = "json_compact";
	public static final String PACK = "pack";

	static final int MID_TYPE = 8;

	public static final String JallaTix_Configure_Host = "config.adsage.com";

	public static final String JallaTix_Root_Dir = "JallaTix";
	public static final String JallaTix_Cache_Dir = "Cache";
	public static final String JallaTix_Track_Dir = "Track";
	public static final String JallaTix_Temp_Dir = "Temp";

	// 缓存的有效期
	public static final long JallaTix_Cache_Effective_Time = 7 * 24 * 60 * 60 * 1000l;
	/**
	 * 3 * 24 * 60 * 60 * 1000 = 259,200,000, three days in milliseconds; the cache value above is
	 * 604,800,000. The trailing l makes the arithmetic long.
	 */
	public static final long JallaTix_Track_Effective_Time = 3 * 24 * 60 * 60 * 1000l;

	public static final int JallaTix_Request_Filter_Time = 10000;
	public static final int JallaTix_Read_TimeOut = 5000;
	// t 轮询时间
	public static final int JallaTix_NA_Interval = 7200;// 2 hours
	public static final int JallaTix_Timeout_Interval = 15;

	/**
	 * Public and mutable, defaulting to true.
	 */
	public static boolean isTestMode = true;
	// ---------
	// 系统信息
	// 0 应用内部事件, 1 应用激活, 2 应用去激活
	public static final int App_Customer_Event = 0;
	/**
	 * These codes are the ones switched on in JallaTixCoreManager.trackSystemEvent.
	 */
	public static final int App_Launching_Event = 1;
	public static final int App_Terminating_Event = 2;

	/**
	 * String forms of the launch and terminate events.
	 */
	public class SystemEvent {
		public static final String App_Launching = "In";
		public static final String App_Terminating = "Out";
	}

	/**
	 * The flags are distinct bits, so adding them equals OR-ing them: 0x1 + 0x8 + 0x2 + 0x4 = 15,
	 * a mask with all four actions.
	 */
	public static int getJallaTixActionType() {
		return JallaTixActionType.ACTION_OPEN_IN
				+ JallaTixActionType.ACTION_OPEN_OUT
				+ JallaTixActionType.ACTION_OPEN_DOWNLOAD
				+ JallaTixActionType.ACTION_OPEN_DIAL;
	}

	/**
	 * CPA milestones kept as numeric strings.
	 */
	class CPAEventType {
		public static final String Event_StartDownload = "11";// 开始下载
		public static final String Event_DownloadFinish = "1";
		public static final String Event_InstallAble = "21";// 开始安装
		public static final String Event_InstallFinish = "2";
		public static final String Event_Activation = "3";
	}

	class ActionType {
		public static final int Action_Unknown = 0;
		public static final int Action_Webpage = 1;
		public static final int Action_ApkDownload = 2;
		public static final int Action_ClickToCall = 3;
		public static final int Action_Webbrowser = 4;
		public static final int Action_SendSMS = 5;
	}

	class EventType {
		public static final int Event_Default = 0;
		public static final int Event_Impression = 1;
		public static final int Event_Click = 2;
		public static final int Event_Call = 5;
		public static final int Event_ClickInWeb = 8;
		public static final int Event_Button_Click = 9;
	}

	/**
	 * Each value is a single bit, so any set of them can be combined into one int mask.
	 */
	class JallaTixActionType {
		public static final int ACTION_OPEN_IN = 0x1;
		public static final int ACTION_OPEN_DOWNLOAD = 0x2;
		public static final int ACTION_OPEN_DIAL = 0x4;
		public static final int ACTION_OPEN_OUT = 0x8;
	}

	/**
	 * These are codes, not seconds; getAdRefreshTime turns 4 into 30 and 5 into 60.
	 */
	public class AdRefreshInterval {
		public static final int Ad_No_Refresh = 0;
		public static final int Ad_Refresh_30 = 4;
		public static final int Ad_Refresh_60 = 5;
	}

	public class NetworkState {
		/** Network is not available */
		public static final int NS_NA = 0;
		/** WIFI connection */
		public static final int WIFI = 1;
		/** 2G connection */
		public static final int SECOND_G = 2;
		/** 3G connection */
		public static final int THIRD_G = 3;
		/** 4G connection */
		public static final int FOURTH_G = 4;
	}

	/**
	 * Codes come in pairs within each tens group: request, show, close/click, and window
	 * hide/popup.
	 */
	public class ADEvent {

		public static final int EVENT_REQUEST_FAILED = 10;
		public static final int EVENT_REQUEST_SUCCESS = 11;

		public static final int EVENT_SHOW_FAILED = 20;
		public static final int EVENT_SHOW_SUCCESS = 21;

		public static final int EVENT_CLOSE = 30;
		public static final int EVENT_CLICK = 31;

		public static final int EVENT_WINDOW_HIDE = 40;
		public static final int EVENT_WINDOW_POPUP = 41;

	}

	/**
	 * Maps a refresh code to an interval: 0 gives JallaTix_NA_Interval (7200), 4 gives 30, 5 gives
	 * 60, and any other value, e.g. 7, falls through to 30.
	 */
	public static int getAdRefreshTime(int value) {

		switch (value) {
		case AdRefreshInterval.Ad_No_Refresh:
			return JallaTixEnviroment.JallaTix_NA_Interval;

		case AdRefreshInterval.Ad_Refresh_30:
			return 30;

		case AdRefreshInterval.Ad_Refresh_60:
			return 60;
		}

		return 30;
	}

	/**
	 * Message names used for ad events and binding.
	 */
	public static final class ADMsg {
		public static final String MSG_ADV_EVENT = "advEvent";
		public static final String MSG_ADV_BIND = "advBind";
	}

	/**
	 * Mutable holder tying a JS callback to a slot id, an action and its payload.
	 */
	public static final class AdvItem {
		public CydeNiaCallbackContext mCallback;
		public String mSlotId;
		public String mAction;
		public Object mData;
	}

	/********************
	 * 动画时长
	 */
	public static final int Anime_Duration = 1000;
}
