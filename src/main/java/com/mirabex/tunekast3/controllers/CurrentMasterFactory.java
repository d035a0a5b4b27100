/*
 * Copies six string fields of a current-playing JSON object (atmType, atmUrl, title, description,
 * imgUrl, imgMd5) into an immutable CurrentPlayingDisplayableItem, which MainActivity's
 * current-playing cell reads.
 */
package com.mirabex.tunekast3.controllers;

import org.json.JSONObject;

/**
 * Makes the displayable item of what is currently playing from the station's data.
 */
public class CurrentMasterFactory {

	public static CurrentPlayingDisplayableItem createDisplayableItem(JSONObject item) {
		// Missing keys become empty strings through optString, so no getter returns null for items
		// built here; a null item throws.
		return new CurrentPlayingDisplayableItem(
			item.optString("atmType"), item.optString("atmUrl"),
			item.optString("title"), item.optString("description"),
			item.optString("imgUrl"), item.optString("imgMd5"));
	}

	/**
	 * What the current-playing cell shows and sends when tapped.
	 */
	public static class CurrentPlayingDisplayableItem {
		/**
		 * All fields are final and set once in the constructor; the getters only return them.
		 */
		private final String cellAtmType;
		private final String cellAtmUrl;
		private final String title;
		private final String description;
		/**
		 * The image URL and its MD5, which MainActivity passes to checkAndLoadImage.
		 */
		private final String cellImageUrl;
		private final String cellImageMd5;

		public CurrentPlayingDisplayableItem(String cellAtmType, String cellAtmUrl, String title,
				String description, String cellImageUrl, String cellImageMd5) {
			this.cellAtmType = cellAtmType;
			this.cellAtmUrl = cellAtmUrl;
			this.title = title;
			this.description = description;
			this.cellImageUrl = cellImageUrl;
			this.cellImageMd5 = cellImageMd5;
		}

		public String playDisplayableGetCellAtmType() {
			return cellAtmType;
		}

		public String playDisplayableGetCellAtmUrl() {
			return cellAtmUrl;
		}

		public String playDisplayableGetTitle() {
			return title;
		}

		public String playDisplayableGetDescription() {
			return description;
		}

		public String playDisplayableGetCellImageUrl() {
			return cellImageUrl;
		}

		public String playDisplayableGetCellImageMd5() {
			return cellImageMd5;
		}
	}
}
