// Stand-in for the AdMarvel host's native metadata entry (not served by any registry).
package com.admarvel.android.ads.nativeads;

public class AdMarvelNativeMetadata {

	private String type;
	private String value;

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
