package com.sydafen.sportmanager;

public final class R {
    private R() {
    }
}
