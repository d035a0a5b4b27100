package com.mirabex.tunekast3.ui;

/**
 * Names of the menu actions and of their analytics references.
 */
public class MenuActions {

	/**
	 * Each menu name pairs with an EVENT_ name: weather with event_weather, traffic with
	 * event_traffic.
	 */
	public static final String WEATHER_MENU_NAME = "weather";
	public static final String TRAFFIC_NAME = "traffic";
	public static final String EVENT_WEATHER = "event_weather";
	public static final String EVENT_TRAFFIC = "event_traffic";
}
