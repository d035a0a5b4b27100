/*
 * Builds the main activity and taps its vertical cells, checking the local broadcast each tap
 * sends and the side effects on audio and image loading. setUp collects the cells depth-first from
 * the window and registers one receiver for the slider and menu actions. tap clears what was
 * received, clicks, drains the main looper and returns the single intent or null. The tests cover
 * item extras for each kind of cell, the ready gate on more cells, pausing radio before episode,
 * cleared cells and the image checksum check.
 */
package com.mirabex.tunekast3.verticalui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elmelia.ads.chocolate.FreshSdk;
import com.mirabex.tunekast3.MainActivity;
import com.mirabex.tunekast3.ui.MenuActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalUiTest {

	/**
	 * Action sent by the carousel and current playing cells.
	 */
	private static final String SLIDER = "com.mirabex.KCMOFM.sliderOrCurrentMasterItemClicked";
	/**
	 * Action sent by the weather, traffic and generic more cells.
	 */
	private static final String MENU = "com.mirabex.KCMOFM.menuItemClicked";
	/**
	 * Analytics event name extra, which is absent when a cell has no item.
	 */
	private static final String EVENT = "com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT";

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private MainActivity activity;
	/**
	 * Filled in tree order by collect; cell(index) relies on that order.
	 */
	private final List<VerticalItemView> cells = new ArrayList<>();
	private final List<Intent> sent = new ArrayList<>();
	/**
	 * Keeps every broadcast for either action; tap reads the list and clears it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sent.add(intent);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		collect(activity.getWindow().getDecorView());
		IntentFilter filter = new IntentFilter(SLIDER);
		filter.addAction(MENU);
		// Both actions share one receiver, so tap can check that a click sends at most one
		// broadcast.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}

	/**
	 * Recursion stops at a VerticalItemView, so views nested inside a cell are never collected as
	 * cells of their own.
	 */
	private void collect(View view) {
		if (view instanceof VerticalItemView) {
			cells.add((VerticalItemView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Cells in screen order: carousel, current playing, weather, traffic, contests. */
	@SuppressWarnings("unchecked")
	private <T extends VerticalItemView> T cell(int index) {
		// The cast is unchecked, so asking for the wrong cell type fails with ClassCastException
		// where the result is assigned.
		return (T) cells.get(index);
	}

	private Intent tap(View view) {
		sent.clear();
		view.performClick();
		// LocalBroadcastManager delivers on the main looper, so the looper is drained before the
		// received list is read.
		shadowOf(getMainLooper()).idle();
		assertTrue(sent.size() <= 1);
		// Null means the click sent no broadcast.
		return sent.isEmpty() ? null : sent.get(0);
	}

	@Test
	public void carouselTapSendsItsItem() {
		Intent intent = tap(cell(0));
		assertEquals(SLIDER, intent.getAction());
		assertEquals("web", intent.getStringExtra("action_type"));
		assertEquals("http://127.0.0.1:8089/station/morning-show", intent.getStringExtra("action_url"));
		assertEquals("Morning Show", intent.getStringExtra("line1"));
		assertEquals("Details", intent.getStringExtra("line2"));
		assertEquals("https://images.station.example/img/morning-show.png", intent.getStringExtra("img_url"));
		assertEquals("32c281aac78355a2b1937c1f40047b73", intent.getStringExtra("img_md5"));
		assertEquals("carousel_morning_show", intent.getStringExtra(EVENT));
	}

	@Test
	public void currentPlayingTapOnCellOrImageSendsTheItem() {
		VerticalViewCurrentPlayingCell cell = cell(1);
		// The cell and its image view must send the same item, so both click paths are tried.
		for (View view : new View[] { cell, cell.getImageView() }) {
			Intent intent = tap(view);
			assertEquals(SLIDER, intent.getAction());
			assertEquals("episode", intent.getStringExtra("action_type"));
			assertEquals("http://127.0.0.1:8089/station/now-playing", intent.getStringExtra("action_url"));
			assertEquals("Now Playing: City Lights", intent.getStringExtra("line1"));
			assertEquals("The Night Owls", intent.getStringExtra("line2"));
			assertEquals("https://images.station.example/img/city-lights.png", intent.getStringExtra("img_url"));
			assertEquals("489ee9f20aa0ac3dd6b03d712cf5d61a", intent.getStringExtra("img_md5"));
			assertEquals("current_playing", intent.getStringExtra(EVENT));
		}
	}

	@Test
	public void moreTapsSendWeatherTrafficAndGenericItems() {
		Intent weather = tap(cell(2));
		assertEquals(MENU, weather.getAction());
		// Menu cells send USE_NAME as true, with the menu name and the analytic ref name taken
		// from MenuActions.
		assertTrue(weather.getBooleanExtra("com.mirabex.KCMOFM.USE_NAME", false));
		assertEquals(MenuActions.WEATHER_MENU_NAME, weather.getStringExtra("com.mirabex.KCMOFM.menuItemExtras"));
		assertEquals(MenuActions.EVENT_WEATHER, weather.getStringExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME"));
		assertEquals("http://127.0.0.1:8089/station/weather", weather.getStringExtra("nxt_scrn_url"));
		assertEquals("Local Weather", weather.getStringExtra("nxt_scrn_title"));
		assertEquals("more_weather", weather.getStringExtra(EVENT));

		Intent traffic = tap(cell(3));
		assertEquals(MenuActions.TRAFFIC_NAME, traffic.getStringExtra("com.mirabex.KCMOFM.menuItemExtras"));
		assertEquals(MenuActions.EVENT_TRAFFIC, traffic.getStringExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME"));
		assertEquals("http://127.0.0.1:8089/station/traffic", traffic.getStringExtra("nxt_scrn_url"));
		assertEquals("Traffic Report", traffic.getStringExtra("nxt_scrn_title"));

		// A generic more cell uses the item's own name for both extras, sends its URL as view_type
		// too, and adds src_url and EXTENDED_DATA.
		Intent generic = tap(cell(4));
		assertEquals("contests", generic.getStringExtra("com.mirabex.KCMOFM.menuItemExtras"));
		assertEquals("contests", generic.getStringExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME"));
		assertEquals("http://127.0.0.1:8089/station/contests", generic.getStringExtra("nxt_scrn_url"));
		assertEquals("http://127.0.0.1:8089/station/contests", generic.getStringExtra("view_type"));
		assertEquals("http://127.0.0.1:8089/station/contests.json", generic.getStringExtra("src_url"));
		assertEquals("Contests", generic.getStringExtra("nxt_scrn_title"));
		assertEquals(Collections.singletonMap("category", "promotions"), generic.getSerializableExtra("EXTENDED_DATA"));
		assertEquals("more_contests", generic.getStringExtra(EVENT));
	}

	@Test
	public void moreCellSendsNothingBeforeSetReady() {
		VerticalViewMoreCell weather = cell(2);
		// While not ready, a more cell's click sends nothing.
		weather.setReady(false);
		assertNull(tap(weather));
		weather.setReady(true);
		assertEquals(MENU, tap(weather).getAction());
	}

	@Test
	public void carouselPausesRadioElseEpisodeAndMarksBlockData() {
		MainActivity.AudioServiceController audio = activity.getAudioServiceController();
		CarouselBlockData blockData = (CarouselBlockData) cell(0).getData().getData();
		audio.playRadio();
		// Radio and episode both start playing, so the test can see which one a carousel tap
		// pauses.
		audio.playEpisode();

		// The first tap pauses only the radio and records that on the block data.
		tap(cell(0));
		assertFalse(audio.isRadioPlaying());
		assertTrue(audio.isEpisodePlaying());
		assertTrue(blockData.wasRadioPaused());
		assertFalse(blockData.wasEpisodePaused());

		// With the radio already paused, the next tap pauses the episode instead.
		tap(cell(0));
		assertFalse(audio.isEpisodePlaying());
		assertTrue(blockData.wasEpisodePaused());
	}

	@Test
	public void clearedCellsSendNothingOfTheOldItem() {
		MainActivity.AudioServiceController audio = activity.getAudioServiceController();
		audio.playRadio();
		VerticalViewCarouselCell carousel = cell(0);
		// After clearBlockData the carousel still sends its action, but every item extra is empty,
		// there is no analytics event, the title is blank and the radio keeps playing.
		carousel.clearBlockData();
		Intent intent = tap(carousel);
		for (String key : new String[] { "action_type", "action_url", "line1", "line2", "img_url", "img_md5" }) {
			assertEquals(key, "", intent.getStringExtra(key));
		}
		assertFalse(intent.hasExtra(EVENT));
		assertTrue(audio.isRadioPlaying());
		assertEquals("", carousel.getTitleView().getText().toString());

		cell(1).clearBlockData();
		// A cleared current playing cell sends nothing at all.
		assertNull(tap(cell(1)));

		VerticalViewMoreCell generic = cell(4);
		generic.clearBlockData();
		// A cleared generic cell, once ready, sends empty URLs and no extended data or event.
		generic.setReady(true);
		intent = tap(generic);
		assertEquals("", intent.getStringExtra("nxt_scrn_url"));
		assertEquals("", intent.getStringExtra("src_url"));
		assertFalse(intent.hasExtra("EXTENDED_DATA"));
		assertFalse(intent.hasExtra(EVENT));
	}

	@Test
	public void imageLoadRefusesAWrongMd5() throws Exception {
		String url = "https://images.station.example/img/morning-show.png";
		VerticalViewCarouselCell carousel = cell(0);
		VerticalUiController controller = carousel.controller;
		LruCache<String, Bitmap> cache = controller.getCarouselMasterAtlasCache();
		ImageView image = new ImageView(carousel.getContext());

		// A checksum that doesn't match the loaded image reports failure and leaves both the cache
		// and the view empty.
		assertEquals("failed", load(controller, url, "0cc175b9c0f1b6a831c399e269772661", image, cache));
		assertNull(cache.get("img"));
		assertNull(image.getDrawable());

		// The item's checksum in uppercase is accepted, so the comparison ignores case. The
		// 96-pixel-wide bitmap is cached under the given key and set on the view.
		assertEquals("loaded", load(controller, url, "32C281AAC78355A2B1937C1F40047B73", image, cache));
		assertEquals(96, cache.get("img").getWidth());
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
	}

	private static String load(VerticalUiController controller, String url, String md5,
			ImageView image, LruCache<String, Bitmap> cache) throws InterruptedException {
		// A one-element array lets the callbacks, which can only capture effectively final
		// variables, record which one ran.
		final String[] result = { null };
		controller.checkAndLoadImage("img", url, md5, image, cache,
			() -> result[0] = "loaded", () -> result[0] = "failed", true);
		// Polls up to 400 times at 25 ms, ten seconds in all, draining the main looper each round
		// so callbacks delivered through it can run; returns null if neither callback fires.
		for (int i = 0; i < 400 && result[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		return result[0];
	}
}
