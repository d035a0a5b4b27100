package com.mirabex.tunekast3.verticalui;

/**
 * Shared data of a carousel block: records whether a click on one of its cells paused the audio.
 */
public class CarouselBlockData {

	/**
	 * Both flags are false until a click sets them, and nothing here resets them.
	 */
	private boolean radioWasPaused = false;
	private boolean episodeWasPaused = false;

	public void setRadioWasPaused(boolean radioWasPaused) {
		this.radioWasPaused = radioWasPaused;
	}

	public boolean wasRadioPaused() {
		return this.radioWasPaused;
	}

	public void setEpisodeWasPaused(boolean episodeWasPaused) {
		this.episodeWasPaused = episodeWasPaused;
	}

	public boolean wasEpisodePaused() {
		return this.episodeWasPaused;
	}
}
