/*
 * A clickable cell that, once marked ready, broadcasts a menu-item click whose content depends on
 * the block's item type. For item types 12 and 13 it sends fixed menu names and takes the
 * next-screen URL from the station profile. Any other type, or no data, sends the cell's own
 * destType, url, srcUrl, line1 and optional extended data. initialize also styles the label with
 * the UI manager's custom font and colors the divider line. clearBlockData clears the payload and
 * readiness, so taps do nothing until setReady(true) is called again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.utils.CustomFont;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {

	private String url = "";
	private String srcUrl = "";
	private String destType = "";
	private String line1 = "";
	private String line2 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	private String nextScreenTitle = "";
	/**
	 * Clicks are ignored while this is false, and clearBlockData sets it back to false.
	 */
	private boolean isReady = false;
	/**
	 * Optional, and added to the intent as EXTENDED_DATA only when it is non-null.
	 */
	private Serializable extendedData;

	public VerticalViewMoreCell(Context context) {
		super(context);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize() {
		super.initialize();

		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReady) {
					// Item type 12: weather block
					if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
						Intent intent = new Intent();
						intent.setAction("com.mirabex.KCMOFM.menuItemClicked");
						intent.putExtra("com.mirabex.KCMOFM.USE_NAME", true);
						intent.putExtra("com.mirabex.KCMOFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
						intent.putExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
						intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
						// nextScreenTitle is used only by the weather and traffic branches, while
						// the generic branch uses line1 as the title.
						intent.putExtra("nxt_scrn_title", nextScreenTitle);

						// Notify analytics when this cell in More Block is clicked
						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					// Item type 13: traffic block
					} else if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {
						Intent intent = new Intent();
						intent.setAction("com.mirabex.KCMOFM.menuItemClicked");
						intent.putExtra("com.mirabex.KCMOFM.USE_NAME", true);
						intent.putExtra("com.mirabex.KCMOFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
						intent.putExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
						// The URL comes from the station profile, not from this cell's url field.
						intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
						intent.putExtra("nxt_scrn_title", nextScreenTitle);

						// Notify analytics when this cell in More Block is clicked
						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					} else {
						Intent intent = new Intent();
						intent.setAction("com.mirabex.KCMOFM.menuItemClicked");
						intent.putExtra("com.mirabex.KCMOFM.USE_NAME", true);
						// destType serves as both the menu item name and the app reference name.
						intent.putExtra("com.mirabex.KCMOFM.menuItemExtras", destType);
						intent.putExtra("com.mirabex.KCMOFM.EXTRA_APP_REF_NAME", destType);
						intent.putExtra("nxt_scrn_url", url);
						intent.putExtra("src_url", srcUrl);
						intent.putExtra("nxt_scrn_title", line1);
						// view_type carries the same url value as nxt_scrn_url.
						intent.putExtra("view_type", url);

						// Notify analytics when this cell in More Block is clicked
						if (analyticsEvent != null && analyticsEvent.supported()) {
							intent.putExtra("com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						// Add extended data if any
						if (extendedData != null) {
							// Requires a Serializable value, so the receiver gets the object
							// through the intent's extras.
							intent.putExtra("EXTENDED_DATA", extendedData);
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					}
				}
			}
		});

		TextView label = findViewById(R.id.vertical_view_more_label);
		// The label uses custom font 0, and its scale factor also drives the text size below.
		CustomFont uifont = controller.getUiManager().getCustomFont(0);

		label.setTypeface(uifont.getTypeface());

		// Scale the text size by the font's scale factor
		// Size is given in pixels, because the dimension resource is already converted to pixels;
		// for example 14 px with a 1.5 scale gives 21 px.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			getResources().getDimension(R.dimen.vui_item_more_text_size) * uifont.getScale());

		// Apply line color
		View line = findViewById(R.id.vertical_view_more_line);
		// The color is resolved once here, so later UI color changes reach the line only if
		// initialize runs again.
		line.setBackgroundDrawable(new ColorDrawable(controller.getUiManager().asColor(100)));
	}

	public void setExtendedData(Serializable extendedData) {
		this.extendedData = extendedData;
	}

	public Serializable getExtendedData() {
		return extendedData;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Call this after the payload setters, because clicks check this flag before reading any
	 * field.
	 */
	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestType() {
		return destType;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();

		// Readiness and payload fields go back to their defaults, while nextScreenTitle keeps its
		// last value.
		isReady = false;
		url = "";
		srcUrl = "";
		destType = "";
		line1 = "";
		line2 = "";
		imgUrl = "";
		imgMd5 = "";
		extendedData = null;
	}
}
