/*
 * STAND-IN for the device's network state under Robolectric, whose default active network has no
 * type name (a device's is "WIFI" or "MOBILE"); JallaTixDeviceInfo reads that name.
 */
package com.jallatix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class StubDevice {

	private StubDevice() {
	}

	public static void setNetwork(Context context, int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}
}
