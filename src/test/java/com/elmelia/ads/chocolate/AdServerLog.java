package com.elmelia.ads.chocolate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Reads the stand-in ad server's request log, and waits for work that runs on real threads. */
public final class AdServerLog {

	/**
	 * Resolved against the working directory.
	 */
	private static final Path LOG = Path.of("target/adserver/adserver.log");

	private AdServerLog() {
	}

	/** Number of lines logged so far: a mark for {@link #since(int)}. */
	public static int mark() {
		return lines().size();
	}

	/** The requests logged after the mark that contain the text. */
	public static List<String> since(int mark, String text) {
		List<String> all = lines();
		// A mark beyond the current end, as after the log shrinks, gives an empty list rather than
		// throwing.
		return all.subList(Math.min(mark, all.size()), all.size()).stream()
				.filter(line -> line.contains(text)).collect(Collectors.toList());
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		// The condition is checked before the first idle, so one that already holds returns at
		// once, after a final idle.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what the last step posted before the caller goes on.
		shadowOf(getMainLooper()).idle();
	}

	private static List<String> lines() {
		try {
			// A log not yet written reads as empty, so mark() returns 0.
			return Files.exists(LOG) ? Files.readAllLines(LOG) : List.of();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
