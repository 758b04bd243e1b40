package com.sydafen.torrentmanager;

public final class R {
    private R() {
    }
}
