package com.mirabex.tunekast3.verticalui;

import android.util.SparseIntArray;

import com.mirabex.tunekast3.MainActivity;

/**
 * Creates the block items of VerticalUi. Each item gets a local id; the item type it was created
 * with (for example 12 weather, 13 traffic) is found again from that id.
 */
public class BlockFactory {

	private static final SparseIntArray itemTypes = new SparseIntArray();
	/**
	 * Static, so local ids are unique across all factories and never reused; the map only grows.
	 */
	private static int nextLocalId = 1;

	private final MainActivity mainActivity;
	private final VerticalUiController verticalUi;

	public BlockFactory(MainActivity mainActivity, VerticalUiController verticalUi) {
		this.mainActivity = mainActivity;
		this.verticalUi = verticalUi;
	}

	public MainActivity getMainActivity() {
		return this.mainActivity;
	}

	public VerticalUiController verticalUi() {
		return this.verticalUi;
	}

	public VerticalItemView.BlockItem createItem(int itemType, Object payload) {
		// The lock makes the increment and the put one step, so concurrent creates get distinct
		// ids.
		synchronized (itemTypes) {
			int localId = nextLocalId++;
			itemTypes.put(localId, itemType);
			return new VerticalItemView.BlockItem(localId, payload);
		}
	}

	/**
	 * @return the item type of the item created with this local id, or -1 for an unknown id
	 */
	public static int getItemTypeFromLocalId(int localId) {
		synchronized (itemTypes) {
			return itemTypes.get(localId, -1);
		}
	}
}
