// Stand-in for the AdMarvel host's utilities (not served by any registry): error reasons and the
// video events that adapters report.
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum AdMarvelVideoEvents {
		START, COMPLETE
	}

	public static String getErrorReason(int errorCode) {
		return errorCode == 205 ? "No ad available for the zone" : "Error " + errorCode;
	}
}
