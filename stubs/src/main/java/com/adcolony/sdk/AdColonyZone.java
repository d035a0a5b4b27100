// Stand-in for the AdColony SDK's zone (not served by any registry): the zone a request was for.
package com.adcolony.sdk;

public class AdColonyZone {

	private final String zoneId;

	AdColonyZone(String zoneId) {
		this.zoneId = zoneId;
	}
}
