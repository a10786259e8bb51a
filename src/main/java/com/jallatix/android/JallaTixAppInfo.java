/*
 * Holds process-wide app metadata in public static fields: the application context, package name,
 * display label, version code and a distribution channel read from manifest meta-data. Other
 * classes read these fields directly, so until initJallaTixInfo has run they hold empty strings or
 * null.
 */
package com.jallatix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class JallaTixAppInfo {
	public static String publisherID = "";
	public static String deployChannel = "";
	/********************
	 * 应用key
	 */
	public static String sAppKey = "";
	/********************
	 * 发布渠道
	 */
	public static String sChannel = "";
	/********************
	 * app版本号
	 */
	public static String sAppVersion = "";
	/********************
	 * app名称
	 */
	public static String sAppName = "";
	/********************
	 * App包名
	 */
	public static String sPackageName = "";

	public static Context sAppContext = null;
	public static String packageCacheDir = null;
	public static String packageDataDir = null;

	public static long activeTime = 0;

	private static boolean isInited = false;

	/*******
	 * 初始化APP参数
	 */
	public final static void initJallaTixInfo(Context context) {
		// The flag is set before any lookup, so a lookup that throws still counts as done and
		// later calls will not try again; there is no synchronization.
		if (!isInited) {
			isInited = true;
			sAppContext = context.getApplicationContext();
			PackageManager pm = context.getPackageManager();
			try {
				sPackageName = context.getPackageName();

				ApplicationInfo info = pm.getApplicationInfo(sPackageName,
						PackageManager.GET_META_DATA);

				Bundle metaData = info.metaData;

				PackageInfo pkg = pm.getPackageInfo(sPackageName, 0);
				sAppName = info.loadLabel(pm).toString();
				// The integer versionCode is kept as its decimal string, e.g. 12 becomes "12".
				sAppVersion = String.valueOf(pkg.versionCode);

				// 没有meta-data时使用默认渠道
				sChannel = metaData != null ? metaData.getString("Jallatix_channel") : null;

				// Also catches a key that is present but empty, not only a missing bundle or key.
				if (TextUtils.isEmpty(sChannel)) {
					sChannel = "jallaTixSDK";
				}
			} catch (PackageManager.NameNotFoundException e) {

			} catch (Exception e) {

			}
		}
	}
}
