package com.obtazo.lib.dlna;

public final class R {

    private R() {
    }

}
