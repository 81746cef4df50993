package io.dcloud.uni_modules.wrsUtsPush;

public final class R {

    private R() {
    }
}
