// Stand-in for the axhive logging library (not served by any registry): only the calls the app
// makes, written to android.util.Log.
package com.axhive.logging;

import android.util.Log;

public class LogFactory {

	private static final LogFactory instance = new LogFactory();

	public static LogFactory get() {
		return instance;
	}

	public void i(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}
}
