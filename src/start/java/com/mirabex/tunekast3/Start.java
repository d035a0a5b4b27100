/*
 * Runs the app under Robolectric as a single JUnit test. It builds and resumes MainActivity, waits
 * until both vertical cells show bitmaps, and prints each cell's texts and images. It then renders
 * the window to a PNG and runs the ad examples in turn on the same activity. Native graphics mode
 * makes drawing the decor view produce real pixels for the PNG.
 */
package com.mirabex.tunekast3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.admarvel.android.admarveladcolonyadapter.AdapterHostExample;
import com.elmelia.ads.chocolate.AdServerLog;
import com.elmelia.ads.chocolate.PrerollAdTest;
import com.mirabex.tunekast3.verticalui.VerticalItemView;
import com.mirabex.tunekast3.verticalui.VerticalViewCarouselCell;
import com.mirabex.tunekast3.verticalui.VerticalViewCurrentPlayingCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start (mvn -q -Pstart test): launches MainActivity, waits for the cells' images,
 * prints what is on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, and the idle then runs what
		// those steps posted to the main looper.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// The two cells' images download on worker threads, from the stand-in's image host.
		ImageView[] images = {PrerollAdTest.find(decor, VerticalViewCarouselCell.class).getImageView(),
				PrerollAdTest.find(decor, VerticalViewCurrentPlayingCell.class).getImageView()};
		// A timeout is printed rather than thrown, so the screen is still printed and captured
		// with whichever images did arrive.
		try {
			AdServerLog.await("the cells' images", () -> Arrays.stream(images).allMatch(image -> image.getDrawable() instanceof BitmapDrawable));
		} catch (AssertionError e) {
			System.out.println(e.getMessage());
		}
		System.out.println("== " + activity.getTitle() + " ==");
		print(decor, null);

		// The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
		// height is zero.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");

		// The order matters: SegmentsStart sets its segments before the ad loads in
		// FullScreenAdsExample and PrerollBannerExample, which run on the SDK that MainActivity
		// and AdInitExample initialized.
		AdapterHostExample.run(activity);
		AdInitExample.run(activity);
		SegmentsStart.run(activity);
		FullScreenAdsExample.run(activity);
		PrerollBannerExample.run(activity);
	}

	/** Prints each cell's name, then its texts and image descriptions. */
	private static void print(View view, StringBuilder cell) {
		// A VerticalItemView starts a new line buffer that its descendants append to. Views
		// outside any cell receive null and add nothing.
		if (view instanceof VerticalItemView) {
			cell = new StringBuilder(view.getClass().getSimpleName() + ":");
		} else if (cell != null && view instanceof TextView) {
			cell.append(" [").append(((TextView) view).getText()).append("]");
		} else if (cell != null && view instanceof ImageView) {
			CharSequence description = view.getContentDescription();
			cell.append(" (image").append(description != null ? ": " + description : "")
					.append(((ImageView) view).getDrawable() instanceof BitmapDrawable ? ", loaded)" : ", not loaded)");
		}
		// Children are visited in order, so texts and images appear in layout order, and a cell's
		// line is printed only after its whole subtree.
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
