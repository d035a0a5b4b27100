package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the cells in VerticalUi. A cell is inflated with its children, bound through the setters
 * below and then initialized.
 */
public class VerticalItemView extends RelativeLayout {

	/**
	 * Set by setController before initialize, and null until then.
	 */
	protected VerticalUiController controller = null;
	protected BlockItem data = null;
	protected AnalyticsEvent analyticsEvent = null;

	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Called once the controller is set and the cell holds its children.
	 */
	public void initialize() {
	}

	/**
	 * Drops the item bound to this cell, with the analytics event that came with it.
	 */
	public void clearBlockData() {
		// The controller stays, so the cell can be bound again through the setters.
		this.data = null;
		this.analyticsEvent = null;
	}

	public BlockItem getData() {
		return this.data;
	}

	public void setData(BlockItem data) {
		this.data = data;
	}

	public void setController(VerticalUiController controller) {
		this.controller = controller;
	}

	public void setAnalyticsEvent(AnalyticsEvent analyticsEvent) {
		this.analyticsEvent = analyticsEvent;
	}

	/**
	 * One item of a block: its local id (see BlockFactory) and the block's payload.
	 */
	public static class BlockItem {
		private final int localId;
		/**
		 * The payload as passed to BlockFactory.createItem. It may be null, as for the more cells.
		 */
		private final Object data;

		public BlockItem(int localId, Object data) {
			this.localId = localId;
			this.data = data;
		}

		/**
		 * @return the item's local id
		 */
		public int getType() {
			// This returns the local id, not the item type; pass it to
			// BlockFactory.getItemTypeFromLocalId to get the type.
			return this.localId;
		}

		public Object getData() {
			return this.data;
		}
	}

	/**
	 * Analytics event sent with a cell's click; an event without a name is not supported.
	 */
	public static class AnalyticsEvent {
		private final String name;

		public AnalyticsEvent(String name) {
			this.name = name;
		}

		public boolean supported() {
			// Null and empty names both count as unsupported.
			return !TextUtils.isEmpty(this.name);
		}

		public String getAnalyticsEventName() {
			return this.name;
		}
	}
}
