package ai.openpush.android.liveupdates;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int openpush_ic_unpin = 2131165294;
        private drawable() {}
    }

    public static final class string {
        public static final int openpush_live_update_unpin = 2131624015;
        private string() {}
    }
}
