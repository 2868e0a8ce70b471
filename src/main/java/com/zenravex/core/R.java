package com.zenravex.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int back_gradient = 2131165325;
        public static int pill_bg = 2131165535;
        public static int provider = 2131165537;
        public static int remove_button = 2131165538;

        private drawable() {
        }
    }

    public static final class id {
        public static int CloseButton = 2131230722;
        public static int ConsentButton = 2131230723;
        public static int Paragraph1 = 2131230727;
        public static int Paragraph2 = 2131230728;
        public static int Paragraph3 = 2131230729;
        public static int PrivacyButton = 2131230730;
        public static int ProviderImage = 2131230731;
        public static int RefuseButton = 2131230732;
        public static int SubTitleText = 2131230738;
        public static int TitleText = 2131230739;
        public static int UpperGradient = 2131230740;

        private id() {
        }
    }

    public static final class layout {
        public static int consent_form = 2131427361;

        private layout() {
        }
    }

    public static final class string {
        public static int paragraph_2 = 2131689649;
        public static int paragraph_3 = 2131689650;
        public static int privacy_button_text = 2131689653;

        private string() {
        }
    }

    public static final class style {
        public static int TransparentActivityTheme = 2131755324;

        private style() {
        }
    }
}
