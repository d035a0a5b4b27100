package com.mirabex.tunekast3.verticalui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.mirabex.tunekast3.MainActivity;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Controller of the vertical screen: sizes, fonts and colours for its cells, and their images.
 */
public class VerticalUiController {

	private final MainActivity mainActivity;
	private final Calculations calculations;
	private final UiManager uiManager;
	/**
	 * Posting here runs callbacks on the main thread, where the views may be touched and where
	 * checkAndLoadImage writes the cache.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Carousel and current master images, by logical name
	private final LruCache<String, Bitmap> carouselMasterAtlasCache = new LruCache<String, Bitmap>(16);

	public VerticalUiController(MainActivity mainActivity, UiManager uiManager) {
		this.mainActivity = mainActivity;
		this.calculations = new Calculations();
		this.uiManager = uiManager;
	}

	public MainActivity getMainActivity() {
		return this.mainActivity;
	}

	public Calculations getCalculations() {
		return this.calculations;
	}

	public UiManager getUiManager() {
		return this.uiManager;
	}

	public LruCache<String, Bitmap> getCarouselMasterAtlasCache() {
		return this.carouselMasterAtlasCache;
	}

	/**
	 * Shows the image cached under logicalName; when it is not cached, downloads it from url on a
	 * worker thread, refuses it unless its MD5 matches md5 (when one is given), decodes and caches
	 * it, and shows it on the main thread. A failed load leaves the view as it is.
	 *
	 * @param onLoaded run on the main thread once the image is cached (may be null)
	 * @param onFailed run on the main thread when the image could not be had (may be null)
	 * @param show whether to set the image on imageView (false only fills the cache)
	 */
	public void checkAndLoadImage(final String logicalName, final String url, final String md5,
			final ImageView imageView, final LruCache<String, Bitmap> cache,
			final Runnable onLoaded, final Runnable onFailed, final boolean show) {
		// A hit shows the image and runs onLoaded at once, on the caller's thread, with no
		// download.
		Bitmap cached = cache.get(logicalName);
		if (cached != null) {
			if (show) {
				imageView.setImageBitmap(cached);
			}
			if (onLoaded != null) {
				onLoaded.run();
			}
			return;
		}
		// Each miss starts its own thread, so two calls for the same name before either finishes
		// both download.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = download(url);
					// A null or empty md5 skips the check. Case is ignored, so an upper-case
					// digest matches md5Of's lower-case one.
					if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5Of(bytes))) {
						LogFactory.get().i(VerticalUiController.class, "image refused, wrong MD5: " + logicalName);
					} else {
						// decodeByteArray returns null for bytes it cannot decode, which ends in
						// onFailed just like a download error.
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				} catch (Exception e) {
					LogFactory.get().i(VerticalUiController.class, "image not loaded: " + logicalName + " " + e);
				}
				final Bitmap loaded = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded == null) {
							if (onFailed != null) {
								onFailed.run();
							}
							return;
						}
						// The cache is written only here, on the main thread, and only with a
						// decoded bitmap.
						cache.put(logicalName, loaded);
						if (show) {
							imageView.setImageBitmap(loaded);
						}
						if (onLoaded != null) {
							onLoaded.run();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the whole body into memory. Connecting may take up to 5 s and each read may wait up to
	 * 10 s. An HTTP error status makes getInputStream throw.
	 */
	private static byte[] download(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Runs on success and on failure alike.
			connection.disconnect();
		}
	}

	private static String md5Of(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			// %02x keeps leading zeros and renders negative bytes as their unsigned value, so the
			// result is always 32 lower-case hex digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Sizes from dimension resources.
	 */
	public class Calculations {

		public float dimen(int resId) {
			return mainActivity.getResources().getDimension(resId);
		}

		public int dimenInPixels(int resId) {
			// Rounds to whole pixels; a non-zero dimension never becomes 0.
			return mainActivity.getResources().getDimensionPixelSize(resId);
		}
	}

	/**
	 * The station's fonts and colours, by id.
	 */
	public static class UiManager {

		private final SparseArray<CustomFont> fonts;
		private final SparseIntArray colors;

		public UiManager(SparseArray<CustomFont> fonts, SparseIntArray colors) {
			this.fonts = fonts;
			this.colors = colors;
		}

		public CustomFont getCustomFont(int id) {
			// Null for an id that has no font.
			return this.fonts.get(id);
		}

		public int asColor(int id) {
			// 0 for an id that has no colour, which as ARGB is fully transparent.
			return this.colors.get(id);
		}
	}
}
