package com.elmelia.ads.chocolate;

public final class R {
    private R(){}
    public static final class attr {
        private attr() {
        }

        public static final int LoadAdOnCreate = 2130968576;
        public static final int civ_border_color = 2130968711;
        public static final int civ_border_overlay = 2130968712;
        public static final int civ_border_width = 2130968713;
        public static final int civ_circle_background_color = 2130968714;
        public static final int elmeliaAdSize = 2130969169;
        public static final int elmeliaAdUnitId = 2130969170;
    }
    public static final class bool {
        private bool() {
        }
        public static final int enable_elmelia_logs = 2131034115;
        public static final int isTablet = 2131034116;
    }

    public static final class color {

        private color() {
        }

        public static final int choc_button_bg_color = 2131099703;
        public static final int choc_button_text_color = 2131099704;
    }
    public static final class drawable {

        private drawable() {
        }

        public static final int choc_close_large_white_18dp = 2131230892;
        public static final int choc_close_small_white_18dp = 2131230893;
        public static final int choc_volume_off_large_white_18dp = 2131230894;
        public static final int choc_volume_off_small_white_18dp = 2131230895;
        public static final int choc_volume_up_large_white_18dp = 2131230896;
        public static final int choc_volume_up_small_white_18dp = 2131230897;
    }
    public static final class id {
        private id() {
        }
        public static final int BANNER = 2131361794;
        public static final int IAB_MRECT = 2131361800;
    }
    public static final class layout {

        private layout() {
        }

        public static final int choc_mute_button = 2131558443;
        public static final int choc_skip_button = 2131558444;
    }

    public static final class raw {

        private raw() {
        }

        public static final int ad_bg_sound = 2131755008;
        public static final int vast2 = 2131755010;
        public static final int vast4 = 2131755011;
        public static final int vast_verifications_extension = 2131755012;
        public static final int vast_vpaid = 2131755013;
    }

    public static final class string {

        private string() {
        }
        public static final int chocolate_skip = 2131820693;
        public static final int chocolate_skip_in = 2131820694;

    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] LVDOBannerAd = {
                R.attr.LoadAdOnCreate,
                R.attr.elmeliaAdSize,
                R.attr.elmeliaAdUnitId
        };

        public static final int[] LVDOCircleImageView = {
                R.attr.civ_border_color,
                R.attr.civ_border_overlay,
                R.attr.civ_border_width,
                R.attr.civ_circle_background_color
        };
        public static final int LVDOBannerAd_LoadAdOnCreate = 0;
        public static final int LVDOBannerAd_elmeliaAdSize = 1;
        public static final int LVDOBannerAd_elmeliaAdUnitId = 2;
        public static final int LVDOCircleImageView_civ_border_color = 0;
        public static final int LVDOCircleImageView_civ_border_overlay = 1;
        public static final int LVDOCircleImageView_civ_border_width = 2;
        public static final int LVDOCircleImageView_civ_circle_background_color = 3;
    }

}
