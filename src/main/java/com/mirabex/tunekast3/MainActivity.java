/*
 * Builds the station screen in code at startup. It reads assets/station.json, initializes the ad
 * SDK with the station's key and prepares fonts and colors for the VerticalUiController. It then
 * inflates one carousel cell, one current-playing cell and one cell per entry of "more", binding
 * each from its JSON object. The cells are stacked in a vertical LinearLayout inside a ScrollView.
 * StationProfile and AudioServiceController are exposed through getters; the audio controller only
 * holds two playback flags.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmelia.ads.chocolate.Chocolate;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.verticalui.BlockFactory;
import com.mirabex.tunekast3.verticalui.CarouselBlockController;
import com.mirabex.tunekast3.verticalui.CarouselBlockData;
import com.mirabex.tunekast3.verticalui.VerticalItemView;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.mirabex.tunekast3.verticalui.VerticalViewCarouselCell;
import com.mirabex.tunekast3.verticalui.VerticalViewCurrentPlayingCell;
import com.mirabex.tunekast3.verticalui.VerticalViewMoreCell;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The station's vertical screen: a carousel cell, the current-playing cell and the "more" cells,
 * bound from the station data in assets/station.json.
 */
public class MainActivity extends Activity {

	/**
	 * Set in onCreate and null before it runs.
	 */
	private StationProfile stationProfile;
	/**
	 * Created with the activity; both of its flags start false.
	 */
	private final AudioServiceController audioServiceController = new AudioServiceController();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject station;
		try {
			// Any read or parse failure stops startup with an IllegalStateException, because none
			// of the screen can be built without this data.
			station = new JSONObject(readAsset("station.json"));
		} catch (Exception e) {
			throw new IllegalStateException("station.json not readable", e);
		}
		// optString gives an empty string for a missing key, so a missing adKey reaches
		// Chocolate.init as empty rather than null.
		stationProfile = new StationProfile(station.optString("weatherUrl"),
			station.optString("trafficUrl"), station.optString("adKey"));
		Chocolate.init(this, stationProfile.getAdKey());

		SparseArray<CustomFont> fonts = new SparseArray<CustomFont>();
		// Only font id 0 is registered; fontScale is 1.0 when the key is absent.
		fonts.put(0, new CustomFont(Typeface.DEFAULT, (float) station.optDouble("fontScale", 1.0)));
		SparseIntArray colors = new SparseIntArray();
		JSONObject colorsJson = station.optJSONObject("colors");
		// Each key of "colors" must be a decimal integer id, and each value a color string that
		// Color.parseColor accepts, such as "#FF0000". Otherwise parsing throws and onCreate
		// fails.
		for (Iterator<String> ids = colorsJson.keys(); ids.hasNext();) {
			String id = ids.next();
			colors.put(Integer.parseInt(id), Color.parseColor(colorsJson.optString(id)));
		}
		VerticalUiController verticalUi = new VerticalUiController(this,
			new VerticalUiController.UiManager(fonts, colors));
		BlockFactory factory = new BlockFactory(this, verticalUi);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setBackgroundColor(Color.WHITE);

		// Carousel
		JSONObject item = station.optJSONObject("carousel");
		// Inflated with the screen as parent but not attached, so the layout params come from the
		// LinearLayout while addView attaches the cell later.
		VerticalViewCarouselCell carousel = (VerticalViewCarouselCell) getLayoutInflater()
			.inflate(R.layout.vertical_view_carousel_cell, screen, false);
		carousel.setController(verticalUi);
		// createItem registers the JSON type under a fresh local id. The carousel's payload is a
		// new CarouselBlockData, which records whether a click paused the audio.
		carousel.setData(factory.createItem(item.optInt("type"), new CarouselBlockData()));
		carousel.setAnalyticsEvent(new VerticalItemView.AnalyticsEvent(item.optString("analyticsEvent")));
		carousel.setCarouselController(new CarouselBlockController(factory));
		// initialize runs after the controller, data and analytics event are set and the children
		// are inflated, as VerticalItemView expects, and before the text and image setters.
		carousel.initialize();
		carousel.setTitleText(item.optString("title"));
		carousel.setCounterText(1, 1);
		carousel.setDestType(item.optString("destType"));
		carousel.setUrl(item.optString("url"));
		carousel.setLine1(item.optString("line1"));
		carousel.setNextScreenTitle(item.optString("nextScreenTitle"));
		carousel.setImgUrl(item.optString("imgUrl"));
		carousel.setImgMd5(item.optString("imgMd5"));
		carousel.setPauseAudio(item.optBoolean("pauseAudio"));
		carousel.setImageLogicalName(item.optString("imageName"));
		carousel.loadImageFromCache();
		screen.addView(carousel);

		// Current playing
		item = station.optJSONObject("currentPlaying");
		VerticalViewCurrentPlayingCell currentPlaying = (VerticalViewCurrentPlayingCell) getLayoutInflater()
			.inflate(R.layout.vertical_view_current_playing_cell, screen, false);
		currentPlaying.setController(verticalUi);
		currentPlaying.setAnalyticsEvent(new VerticalItemView.AnalyticsEvent(item.optString("analyticsEvent")));
		currentPlaying.initialize();
		// The displayable item is built from the same JSON object, and its title also becomes the
		// image's content description.
		CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem = CurrentMasterFactory.createDisplayableItem(item);
		currentPlaying.setDisplayableItem(displayableItem);
		currentPlaying.getImageView().setContentDescription(displayableItem.playDisplayableGetTitle());
		verticalUi.checkAndLoadImage(item.optString("imageName"),
			displayableItem.playDisplayableGetCellImageUrl(), displayableItem.playDisplayableGetCellImageMd5(),
			currentPlaying.getImageView(), verticalUi.getCarouselMasterAtlasCache(), null, null, true);
		screen.addView(currentPlaying);

		// More
		for (int i = 0; i < station.optJSONArray("more").length(); i++) {
			item = station.optJSONArray("more").optJSONObject(i);
			VerticalViewMoreCell more = (VerticalViewMoreCell) getLayoutInflater()
				.inflate(R.layout.vertical_view_more_cell, screen, false);
			more.setController(verticalUi);
			// More cells get a local id for their type but no payload.
			more.setData(factory.createItem(item.optInt("type"), null));
			more.setAnalyticsEvent(new VerticalItemView.AnalyticsEvent(item.optString("analyticsEvent")));
			more.initialize();
			((TextView) more.findViewById(R.id.vertical_view_more_label)).setText(item.optString("line1"));
			more.setNextScreenTitle(item.optString("nextScreenTitle"));
			more.setDestType(item.optString("destType"));
			more.setUrl(item.optString("url"));
			more.setSrcUrl(item.optString("srcUrl"));
			more.setLine1(item.optString("line1"));
			more.setLine2(item.optString("line2"));
			// extendedData is optional, and its values are copied as strings, so numbers and
			// booleans become their text.
			JSONObject extended = item.optJSONObject("extendedData");
			if (extended != null) {
				HashMap<String, String> extendedData = new HashMap<String, String>();
				for (Iterator<String> keys = extended.keys(); keys.hasNext();) {
					String key = keys.next();
					extendedData.put(key, extended.optString(key));
				}
				more.setExtendedData(extendedData);
			}
			// Marked ready only after all of its fields are set.
			more.setReady(true);
			screen.addView(more);
		}

		// The ScrollView lets the stacked cells grow taller than the screen.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(screen);
		setContentView(scrollView);
	}

	private String readAsset(String name) throws Exception {
		// try-with-resources closes the asset stream even when reading throws.
		try (InputStream in = getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The bytes are gathered first and decoded once as UTF-8, so multi-byte characters
			// split across 4096-byte reads stay intact.
			return out.toString("UTF-8");
		}
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public AudioServiceController getAudioServiceController() {
		return audioServiceController;
	}

	/**
	 * The station's settings from its data.
	 */
	public static class StationProfile {
		private final String weatherUrl;
		private final String trafficUrl;
		private final String adKey;

		public StationProfile(String weatherUrl, String trafficUrl, String adKey) {
			this.weatherUrl = weatherUrl;
			this.trafficUrl = trafficUrl;
			this.adKey = adKey;
		}

		public String getWeatherUrl() {
			return weatherUrl;
		}

		public String getTrafficUrl() {
			return trafficUrl;
		}

		/**
		 * The app's key for the ad SDK.
		 */
		public String getAdKey() {
			return adKey;
		}
	}

	/**
	 * Playback state of the station's radio stream and of an episode.
	 */
	public static class AudioServiceController {
		private boolean radioPlaying = false;
		private boolean episodePlaying = false;

		/**
		 * These methods only flip flags; none of them starts or stops any audio.
		 */
		public void playRadio() {
			radioPlaying = true;
		}

		public boolean isRadioPlaying() {
			return radioPlaying;
		}

		public void pauseRadio() {
			radioPlaying = false;
		}

		public void playEpisode() {
			episodePlaying = true;
		}

		public boolean isEpisodePlaying() {
			return episodePlaying;
		}

		public void pauseEpisode() {
			episodePlaying = false;
		}
	}
}
