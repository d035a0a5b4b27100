package com.elmelia.ads.chocolate;

/**
 * Size of an ad in dp. FULL_WIDTH and AUTO_HEIGHT are markers for a width that fills the screen
 * and a height that follows the ad; a preroll of that size plays full screen.
 */
public class LVDOAdSize {

    /**
     * The markers are negative so they never equal a real dp size.
     */
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final LVDOAdSize PREROLL_320_480 = new LVDOAdSize(320, 480);
    public static final LVDOAdSize MEDIUM_RECT_300_250 = new LVDOAdSize(300, 250);
    /**
     * This has the same 320x480 size as PREROLL_320_480 but is a different object. Compare sizes
     * by width and height, not by reference.
     */
    public static final LVDOAdSize FULLSCREEN_INTERSTITIAL = new LVDOAdSize(320, 480);
    public static final LVDOAdSize FULLSCREEN_REWARDED = new LVDOAdSize(320, 480);

    private final int width;
    private final int height;

    public LVDOAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullWidth() {
        return width == FULL_WIDTH;
    }

    public boolean isAutoHeight() {
        return height == AUTO_HEIGHT;
    }

    @Override
    public String toString() {
        // For example, the result is "320x480", and the markers show as "-1x-2".
        return width + "x" + height;
    }
}
