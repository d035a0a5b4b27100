package com.mirabex.tunekast3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.admarvel.android.admarveladcolonyadapter.AdapterHostExample;
import com.mirabex.tunekast3.verticalui.VerticalItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start (mvn -q -Pstart test): launches MainActivity, prints what is on screen and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static final Path SERVER_LOG = Path.of("target/adserver/adserver.log");

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle() + " ==");
		print(decor, null);

		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");

		AdapterHostExample.run(activity);
		AdInitExample.run(activity);
		SegmentsStart.run(activity);
		FullScreenAdsExample.run(activity);
		PrerollBannerExample.run(activity);
	}

	/** Runs the main looper (callbacks arrive there) until the condition holds, at most 20 seconds. */
	static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		shadowOf(getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The first view of the type in the tree, or null. */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The stand-in ad server's request log, a line a request. */
	static List<String> serverLog() {
		try {
			return Files.readAllLines(SERVER_LOG);
		} catch (IOException e) {
			return List.of();
		}
	}

	/** Prints each cell's name, then its texts and image descriptions. */
	private static void print(View view, StringBuilder cell) {
		if (view instanceof VerticalItemView) {
			cell = new StringBuilder(view.getClass().getSimpleName() + ":");
		} else if (cell != null && view instanceof TextView) {
			cell.append(" [").append(((TextView) view).getText()).append("]");
		} else if (cell != null && view instanceof ImageView) {
			CharSequence description = view.getContentDescription();
			cell.append(" (image").append(description != null ? ": " + description : "").append(")");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), cell);
			}
		}
		if (view instanceof VerticalItemView) {
			System.out.println(cell);
		}
	}
}
