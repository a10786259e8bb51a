/*
 * Checks the UI, location and device-info plugins against Robolectric's shadows. Each action is
 * posted through the stub core page, and its answer or side effect is inspected: mostly the next
 * activity started, a toast, dialog or log line, or values read from shadow services. Permissions
 * are withdrawn by editing the package's requested list, and a small in-memory provider stands in
 * for the contacts store. Static caches in JallaTixDeviceInfo are reset by reflection so each
 * check reads fresh values.
 */
package com.cydenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cydenia.plugin.AccelerometerManager;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.plugin.GyroscopeManager;
import com.jallatix.android.JallaTixDeviceInfo;
import com.jallatix.android.SdkTestCase;
import com.jallatix.stub.StubCorePage;
import com.jallatix.stub.StubDevice;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class DeviceActionsTest extends SdkTestCase {

	/** The host's contacts provider, which Robolectric lacks: raw contacts and their data rows. */
	public static final class ContactsProvider extends ContentProvider {
		/**
		 * Every inserted data row in insert order; a row's 1-based position is the id returned for
		 * it.
		 */
		private final List<ContentValues> data = new ArrayList<ContentValues>();
		/**
		 * Count of raw contacts inserted; their ids run from 1 to this count.
		 */
		private long rawContacts = 0;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				// The first raw contact gets id 1, the next 2, and so on.
				return ContentUris.withAppendedId(uri, ++rawContacts);
			}
			// Stores a copy, so later changes to the caller's values don't alter the stored row.
			ContentValues row = new ContentValues(values);
			if (!row.containsKey("data1")) { // the provider builds the display name from the given name
				row.put("data1", row.getAsString("data2"));
			}
			data.add(row);
			return ContentUris.withAppendedId(uri, data.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				// The contacts list holds one row per raw contact id, 1 through rawContacts, with
				// no other columns.
				MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				for (long id = 1; id <= rawContacts; id++) {
					cursor.addRow(new Object[] { id });
				}
				return cursor;
			}
			// Any other URI is read as having the raw contact id as its second path segment; a URI
			// with fewer segments throws.
			long id = Long.parseLong(uri.getPathSegments().get(1));
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : data) {
				// Every data row must carry raw_contact_id, or the unboxing here throws; each
				// match yields data1 and then mimetype, so the projection must name exactly two
				// columns in that order.
				if (row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == id) {
					cursor.addRow(new Object[] { row.get("data1"), row.get("mimetype") });
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private JSONObject ui(String action, Object args) throws Exception {
		// Waits for the answer before returning, unlike a bare page.call.
		return answer(page.call("CydeNiaUIManager", action, args.toString()));
	}

	private JSONObject answer(String callbackId) throws Exception {
		// Marks the page ready, then waits for the first answer under the id, with no deadline in
		// the predicate itself.
		page.ready(true);
		StubCorePage.await(() -> page.answer(callbackId) != null);
		return page.answer(callbackId);
	}

	private Intent started() {
		// Takes the next started activity off Robolectric's list, so each call consumes one.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void deny(String permission) {
		// Drops the permission from the package's requested list and marks every remaining one
		// granted; the flags array is rebuilt so its length matches the new list.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		List<String> kept = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		kept.remove(permission);
		info.requestedPermissions = kept.toArray(new String[0]);
		info.requestedPermissionsFlags = new int[kept.size()];
		Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
	}

	@Test
	public void mailSmsCallAppAndBrowserOpenInTheRegisteredContext() throws Exception {
		WebViewRegistry.registerContext(activity, "w");
		// Receivers, cc and bcc are each passed as arrays; the mail opens as ACTION_SEND of type
		// message/rfc822.
		ui("openMail", new JSONObject().put("webViewId", "w").put("receivers", new JSONArray().put("a@x.org"))
				.put("cc", new JSONArray().put("c@x.org")).put("bcc", new JSONArray().put("b@x.org"))
				.put("subject", "Hi").put("content", "Text"));
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "b@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		ui("openSMS", new JSONObject().put("webViewId", "w").put("receivers", new JSONArray().put("1").put("2")).put("content", "Yo"));
		Intent sms = started();
		// Receivers are joined with semicolons after smsto:, so [1, 2] gives smsto:1;2, and an
		// empty list leaves just smsto:.
		assertEquals("smsto:1;2", sms.getDataString());
		assertEquals("Yo", sms.getStringExtra("sms_body"));
		ui("openSMS", new JSONObject().put("webViewId", "w").put("receivers", new JSONArray()).put("content", "Yo"));
		assertEquals("smsto:", started().getDataString());

		JSONObject call = new JSONObject().put("webViewId", "w").put("telNumber", "123");
		ui("call", call);
		// With CALL_PHONE granted the number is called directly; once that permission is
		// withdrawn, the plugin falls back to ACTION_DIAL with a tel: URI.
		assertEquals(Intent.ACTION_CALL, started().getAction());
		deny(Manifest.permission.CALL_PHONE);
		ui("call", call);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.other");
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = "org.other";
		resolve.activityInfo.name = "org.other.Main";
		// Registers org.other's launcher activity so that openApp can resolve it and start it by
		// package name.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, resolve);
		ui("openApp", new JSONArray().put("org.other").put("w"));
		assertEquals("org.other.Main", started().getComponent().getClassName());

		ui("openInBrowser", new JSONArray().put("example.org").put("w"));
		assertEquals("http://example.org", started().getDataString());
		ui("openInBrowser", new JSONArray().put("https://example.org/a").put("w"));
		assertEquals("https://example.org/a", started().getDataString());
	}

	@Test
	public void vibrationSoundMessagesAndStatusBar() throws Exception {
		ui("deviceVibration", new JSONArray().put(1.5));
		// The duration is given in seconds: 1.5 becomes 1500 ms.
		assertEquals(1500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/ding.mp3"), new ShadowMediaPlayer.MediaInfo(100, 0));
		assertEquals(1, ui("playSound", new JSONArray().put("/sdcard/ding.mp3")).getInt("status"));
		// A file that the shadow media player doesn't know answers 9.
		assertEquals(9, ui("playSound", new JSONArray().put("/sdcard/missing.mp3")).getInt("status"));

		WebViewRegistry.registerContext(activity, "w");
		// The number picks the display: 3 a toast, 2 an alert dialog, 1 a log line under the empty
		// tag.
		ui("showMsg", new JSONArray().put("toast").put(3).put("w"));
		assertEquals("toast", ShadowToast.getTextOfLatestToast());
		ui("showMsg", new JSONArray().put("dialog").put(2).put("w"));
		assertEquals("dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ui("showMsg", new JSONArray().put("logged").put(1).put("w"));
		assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(l -> l.msg.equals("logged")));

		assertTrue(ui("hasStatusBar", new JSONArray().put("w")).getBoolean("message"));
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Once the window is fullscreen, hasStatusBar answers false.
		assertFalse(ui("hasStatusBar", new JSONArray().put("w")).getBoolean("message"));
	}

	@Test
	public void contactsAreWrittenAndReadWithTheirPermissions() throws Exception {
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		WebViewRegistry.registerContext(activity, "w");
		JSONArray people = new JSONArray().put(new JSONObject().put("name", "Ann").put("phoneNumber", "555"));
		// Writing one person and then reading with 0 returns that person's name and number.
		assertEquals(1, ui("writeToAddressBook", new JSONArray().put(people).put("w")).getInt("status"));
		JSONArray book = ui("getAddressBook", new JSONArray().put(0).put("w")).getJSONArray("message");
		assertEquals(1, book.length());
		assertEquals("Ann", book.getJSONObject(0).getString("name"));
		assertEquals("555", book.getJSONObject(0).getString("phoneNumber"));

		deny(Manifest.permission.READ_CONTACTS);
		deny(Manifest.permission.WRITE_CONTACTS);
		// With both contacts permissions withdrawn, reading and writing each answer 0.
		assertEquals(0, ui("getAddressBook", new JSONArray().put(0).put("w")).getInt("status"));
		assertEquals(0, ui("writeToAddressBook", new JSONArray().put(people).put("w")).getInt("status"));
	}

	@Test
	public void motionSensorsAnswerAgainAfterUnregister() throws Exception {
		page.ready(true);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyroscope);
		// The managers are registered directly rather than through a page call, so their answers
		// go to the core WebView's callback ids.
		AccelerometerManager.register(activity, new CydeNiaCallbackContext(PluginBridgeManager.CORE_WEBVIEW_ID, "a1"));
		GyroscopeManager.register(activity, new CydeNiaCallbackContext(PluginBridgeManager.CORE_WEBVIEW_ID, "g1"));
		AccelerometerManager.unregister();
		GyroscopeManager.unregister();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // past the readings' timeout

		// Registering again after an unregister must still deliver readings: accelerometer values
		// 1, 2, 3 answer y = 2 and gyroscope values 4, 5, 6 answer z = 6, under the new ids.
		AccelerometerManager.register(activity, new CydeNiaCallbackContext(PluginBridgeManager.CORE_WEBVIEW_ID, "a2"));
		GyroscopeManager.register(activity, new CydeNiaCallbackContext(PluginBridgeManager.CORE_WEBVIEW_ID, "g2"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build(), accelerometer);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 4, 5, 6 }).build(), gyroscope);
		assertEquals(2, answer("a2").getJSONObject("message").getInt("y"));
		assertEquals(6, answer("g2").getJSONObject("message").getInt("z"));
		// Unregisters again so that both managers end the test with no registration.
		AccelerometerManager.unregister();
		GyroscopeManager.unregister();
	}

	@Test
	public void locationAnswersTheLastKnownOneOrRefuses() throws Exception {
		// With no provider enabled, getLocation answers 0.
		assertEquals(0, answer(page.call("CydeNiaLocation", "getLocation", "[]")).getInt("status"));
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.2);
		location.setLongitude(16.4);
		location.setTime(1000);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// With GPS enabled and a last known fix, the answer's message carries that fix's latitude
		// and longitude.
		JSONObject answer = answer(page.call("CydeNiaLocation", "getLocation", "[]")).getJSONObject("message");
		assertEquals(48.2, answer.getDouble("latitude"), 1e-9);
		assertEquals(16.4, answer.getDouble("longitude"), 1e-9);
	}

	@Test
	public void deviceInfoAndCarrierNames() throws Exception {
		String androidId = "9774d56d682e549c";
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// isInited is cleared so that initJallaTixDeviceInfo runs again and picks up the newly set
		// id.
		ReflectionHelpers.setStaticField(JallaTixDeviceInfo.class, "isInited", false);
		JallaTixDeviceInfo.initJallaTixDeviceInfo(activity);
		StringBuilder sha1 = new StringBuilder();
		// odin is the lowercase hex SHA-1 of the ANDROID_ID's UTF-8 bytes, two digits per byte.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8"))) {
			sha1.append(String.format("%02x", b));
		}
		assertEquals(sha1.toString(), JallaTixDeviceInfo.odin);
		assertEquals(36, JallaTixDeviceInfo.deviceID.length());
		// screenResolution reads height x width, and the height is the larger side.
		assertEquals(JallaTixDeviceInfo.screenHeight + "x" + JallaTixDeviceInfo.screenWidth, JallaTixDeviceInfo.screenResolution);
		assertTrue(JallaTixDeviceInfo.screenHeight >= JallaTixDeviceInfo.screenWidth);

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		String[][] carriers = { { "46000", "中国移动" }, { "46001", "中国联通" }, { "46003", "中国电信" },
				{ "46004", "中国卫星全球网络" }, { "31026", "31026" } };
		for (String[] carrier : carriers) {
			// carrierInfo caches the name, so it is cleared before each operator code; a code with
			// no known name comes back unchanged, as 31026 shows.
			ReflectionHelpers.setStaticField(JallaTixDeviceInfo.class, "carrierInfo", null);
			shadowOf(telephony).setSimOperator(carrier[0]);
			assertEquals(carrier[1], JallaTixDeviceInfo.getCarrierInfo(activity));
		}
		ReflectionHelpers.setStaticField(JallaTixDeviceInfo.class, "carrierInfo", null);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With no SIM the carrier is reported as na.
		assertEquals("na", JallaTixDeviceInfo.getCarrierInfo(activity));

		StubDevice.setNetwork(activity, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// On a mobile connection, LTE is reported as 3G and EDGE as 2G.
		assertEquals("3G", DeviceInfo.peekInstance().getNetworkType());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("2G", DeviceInfo.peekInstance().getNetworkType());
	}
}
