/*
 * Collects device and environment facts into public static fields for later reads: an identifier
 * derived from telephony and Android IDs, screen size and density, and the Wi-Fi MAC address, all
 * filled once by initJallaTixDeviceInfo. Network helpers classify the active connection as none,
 * Wi-Fi, 2G or 3G using codes from JallaTixEnviroment.NetworkState, and map those codes to names.
 * Carrier lookup caches its result in carrierInfo, turning an operator code into a name for MCC
 * 460 and otherwise returning the code unchanged.
 */
package com.jallatix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cydenia.DeviceInfo;

import java.util.UUID;

/**
 * 联盟用运行环境信息
 */
public class JallaTixDeviceInfo {
	
	
	/**
	 * Empty until initialisation; afterwards a UUID string built from the android ID, IMEI and SIM
	 * serial hashes.
	 */
	public static String deviceID = "";

	/** 屏幕宽度 */
	public static int screenWidth;
	/** 屏幕高度 */
	public static int screenHeight;


	/** 屏幕密度 */
	public static float density;
	public static int densityDpi;
	/** 屏幕分辩率 */
	public static String screenResolution = "";
	
	public static String androidID = "";
	
	public static String imei = "";
	
	public static String simSerialNum = "";
	public static String odin = "";
	public static String mac="";

	/**
	 * Set only after both init steps complete, so repeat calls return at once.
	 */
	private static boolean isInited = false;
	/*
	 * 初始化 DeviceID 和屏幕分辨率
	 */
	public static void initJallaTixDeviceInfo(Context context) {
		if(isInited) return;
		initDeviceID(context);
		initScreenResolution(context);
		isInited = true;
	}
	/**
	 * With a context, the address is read live from the Wi-Fi service; with null, it falls back to
	 * the value cached by initDeviceID.
	 */
	static final String getMacAddress(Context context){
		if(context!=null){
			WifiManager wifi = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE); 
            WifiInfo info = wifi.getConnectionInfo(); 
            return info.getMacAddress();
		}
		return mac;
	}
	/*
	 * 获取 DeviceID
	 */
	private static final void initDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Values are appended with +=, so a null from the manager becomes the text null, and
			// the fields start empty only on the first run.
			imei +=tm.getDeviceId();
			simSerialNum +=tm.getSimSerialNumber();
		}
		androidID += android.provider.Settings.Secure.getString( context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The UUID's high half is the android ID hash, and its low half ORs the IMEI hash shifted
		// 32 bits with the SIM serial hash, so the same inputs always give the same deviceID.
		UUID uuid = new UUID(androidID.hashCode(), ((long) imei.hashCode() << 32) | simSerialNum.hashCode());
		deviceID = uuid.toString();
		odin = DeviceInfo.getOdin(context);
		
		WifiManager wifi = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE); 
        WifiInfo info = wifi.getConnectionInfo(); 
        mac = info.getMacAddress();
	}

	

	

	/**
	 * 能否认作是是快速网络（是否认定为3G网络）
	 */
	static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);
		// Treats EVDO, the HSPA family, UMTS, eHRPD and LTE as fast, and 1xRTT, CDMA, EDGE, GPRS,
		// iDEN and any unknown or unlisted type as slow.
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		default:
			return false;
		}
	}
	/** 0: 无网络, 1: WIFI, 2: 2G, 3: 3G */
	public static int getNetWorkState(Context context){
		if(context==null)return JallaTixEnviroment.NetworkState.NS_NA;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a connected active network counts. Type names other than WIFI or MOBILE fall
		// through to NS_NA, and a mobile link maps to THIRD_G or SECOND_G via isFastMobileNetwork.
		if(info!=null&&info.isConnected()){
			String netType = info.getTypeName();
			if(netType.equalsIgnoreCase("WIFI")){
				return JallaTixEnviroment.NetworkState.WIFI;
			}else if(netType.equalsIgnoreCase("MOBILE")){//移动数据或联通数据或其他
				return isFastMobileNetwork(context)?JallaTixEnviroment.NetworkState.THIRD_G:JallaTixEnviroment.NetworkState.SECOND_G;
			}
		}
		return JallaTixEnviroment.NetworkState.NS_NA;
	}
	
	
	public static String getNetworkStateName(int net) {
		// Any code outside the four known states also yields NS_NA.
		String NetName = "NS_NA";
		switch (net) {
		case JallaTixEnviroment.NetworkState.NS_NA:
			NetName = "NS_NA";
			break;
		case JallaTixEnviroment.NetworkState.WIFI:
			NetName = "WIFI";
			break;
		case JallaTixEnviroment.NetworkState.SECOND_G:
			NetName = "2G";
			break;
		case JallaTixEnviroment.NetworkState.THIRD_G:
			NetName = "3G";
			break;
		default:
			NetName = "NS_NA";
		}
		return NetName;
	}

	
	static final void initScreenResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		int xp = metrics.widthPixels;
		int yp = metrics.heightPixels;
		
		// Width is stored as the shorter side and height as the longer, whatever the rotation,
		// while screenResolution puts the longer side first. For example, 1280 by 720 pixels in
		// landscape give width 720, height 1280 and 1280x720.
		if(xp>yp){
			screenResolution = xp + "x" + yp;
			screenWidth = yp;
			screenHeight = xp;
		}
		else {
			screenResolution = yp + "x" + xp;
			screenWidth = xp;
			screenHeight = yp;
		}
	}
	/**
	 * 运营商信息
	 */
	private static String carrierInfo = null;

	/**
	 * 获取运营信息
	 */
	public static final String getCarrierInfo(Context context) {
		// A cached value, including na, is returned without querying again.
		if(carrierInfo!=null){
			return carrierInfo;
		}
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telManager!=null)
		{
			// A CDMA phone uses the network operator code and any other phone the SIM operator
			// code, each only when the SIM is ready. The result then passes through
			// analysisMCCMNCInfo, which yields na when neither branch set a value.
			if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telManager.getSimState() == TelephonyManager.SIM_STATE_READY){
				carrierInfo= telManager.getNetworkOperator() ;
			}
			else if(telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				carrierInfo = telManager.getSimOperator();
			}
			carrierInfo = analysisMCCMNCInfo();
		}
		else
			carrierInfo = "na";
		return carrierInfo;
	}

	/**
	 * 分析MCCMNC信息
	 */
	private static String analysisMCCMNCInfo() {
		if(carrierInfo==null||"".equals(carrierInfo)||carrierInfo == ""){
			return "na";
		}
		// The first three digits are the mobile country code and the rest the network code; for
		// example, 46001 gives MCC 460 and MNC 1.
		String MCC = carrierInfo.substring(0,3);
		String MNC = carrierInfo.substring(3);

		int MCCInt = Integer.valueOf(MCC);
		int MNCInt = Integer.valueOf(MNC);
		
		// Codes outside country 460 are returned as is. Within it, MNC values are grouped into
		// four names, and an unlisted MNC leaves the raw code.
		if (MCCInt != 460) {
			return carrierInfo;
		}
		//国内的运营商信息规则如下
		if (MNCInt == 0 || MNCInt == 2 || MNCInt == 7) {
			
			carrierInfo = "中国移动";
			
		} else if(MNCInt == 1 || MNCInt == 6) {
			
			carrierInfo = "中国联通";

		} else if(MNCInt == 3 || MNCInt == 5) {
			
			carrierInfo = "中国电信";
			
		}else if(MNCInt == 4) {
			
			carrierInfo = "中国卫星全球网络";

		}
		
		return carrierInfo;
	}

}
