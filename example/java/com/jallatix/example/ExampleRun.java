package com.jallatix.example;

import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.jallatix.stub.StubCorePage;
import com.jallatix.stub.StubDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric with the stand-in core page:
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		StubDevice.setNetwork(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI, "WIFI");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		final ViewGroup banner = (ViewGroup) layout.getChildAt(0);
		final StubCorePage page = new StubCorePage().verbose();
		page.ready(true);
		StubCorePage.await(() -> page.notices().size() >= 3);
		page.serveSlots(320, 50);
		StubCorePage.await(() -> banner.getChildCount() == 1 && page.notices().size() >= 7);
		System.out.println("banner shows the ad's web view: " + banner.getChildAt(0).getClass().getSimpleName());
	}
}
