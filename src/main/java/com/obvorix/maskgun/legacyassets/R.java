package com.obvorix.maskgun.legacyassets;

public final class R {
    private R() {}
}
