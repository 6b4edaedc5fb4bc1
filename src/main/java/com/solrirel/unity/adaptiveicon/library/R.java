package com.solrirel.unity.adaptiveicon.library;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034175;
        public static final int colorPrimary = 2131034176;
        public static final int colorPrimaryDark = 2131034177;
        public static final int ic_launcher_background = 2131034199;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2131099756;

        private dimen() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558402;
        public static final int ic_launcher_background = 2131558403;
        public static final int ic_launcher_foreground = 2131558404;
        public static final int ic_launcher_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131755014;
        public static final int AppTheme_AppBarOverlay = 2131755015;
        public static final int AppTheme_NoActionBar = 2131755016;
        public static final int AppTheme_PopupOverlay = 2131755017;

        private style() {
        }
    }
}
