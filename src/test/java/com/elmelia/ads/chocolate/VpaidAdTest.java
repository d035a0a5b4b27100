/*
 * Opens the ad activity in VPAID mode and drives its player through the WebView's JavaScript
 * interface, checking the skip countdown and the local broadcasts it sends. Each run records
 * broadcast message extras in events. The three runs cover a skip after start, a load timeout, and
 * an error before completion, and the last one ends by detaching the player.
 */
package com.elmelia.ads.chocolate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpaidAdTest {

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private Activity activity;
	/**
	 * Message extras from the SDK's local broadcasts, in the order they arrive.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		activity = FreshSdk.station();
	}

	@Test
	public void vpaidSkipsAfterEightSecondsAndFailsWithoutStart() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getStringExtra("ChocolateLocalBroadcastMessage"));
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.elmelia.ads.lw.CHOCOLATE_BROADCAST"));

		Activity player = player();
		bridge(player).onAdStarted();
		// Seven seconds after start the countdown shows one second left, so the skip button
		// enables at eight.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
		TextView skip = PrerollAdTest.find(player.getWindow().getDecorView(), TextView.class);
		assertEquals("Skip in 1", skip.getText().toString());
		// This click comes too early and must not close the ad.
		skip.performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		shadowOf(getMainLooper()).idle();
		// An ad that started and was then skipped reports Load then Close.
		assertEquals(List.of("Load", "Close"), events);

		events.clear();
		player = player();
		// Nine seconds without onAdStarted are enough for the player to fail, and the activity
		// then finishes.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
		// A start that comes after the timeout's error is not reported.
		bridge(player).onAdStarted();
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("Fail"), events);
		assertTrue(player.isFinishing());

		events.clear();
		player = player();
		bridge(player).onAdStarted();
		// After an error, the later completion is not reported, so only Load and Fail arrive.
		bridge(player).onAdError();
		bridge(player).onAdCompleted();
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("Load", "Fail"), events);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		// A player taken out of its window ends its page.
		WebView web = PrerollAdTest.find(player.getWindow().getDecorView(), WebView.class);
		VpaidPlayer vpaid = PrerollAdTest.find(player.getWindow().getDecorView(), VpaidPlayer.class);
		((ViewGroup) vpaid.getParent()).removeView(vpaid);
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	private Activity player() {
		// The VPAID flag and a minimal VAST document are enough for the activity to build its
		// player.
		Intent intent = new Intent(activity, ChocolateAdActivity.class)
				.putExtra("extra_is_vpaid", true).putExtra("extra_vast_data", "<VAST/>");
		return Robolectric.buildActivity(ChocolateAdActivity.class, intent).setup().get();
	}

	private static VpaidPlayer.JsInterface bridge(Activity player) {
		WebView web = PrerollAdTest.find(player.getWindow().getDecorView(), WebView.class);
		// The player registers its bridge under AndroidInterface; calling it directly does what
		// the ad page's script would do.
		return (VpaidPlayer.JsInterface) shadowOf(web).getJavascriptInterface("AndroidInterface");
	}
}
