package ai.openpush.unity;

/**
 * Stub of the library's generated {@code R}, naming the resource ids used by
 * the bridge.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int openpush_ic_unpin = 2131165294;
    }

    public static final class string {
        private string() {}
        public static final int openpush_live_update_unpin = 2131624015;
    }
}
