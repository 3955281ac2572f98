package de.zenlavia.jaipur.core;

public final class R {
    private R() {}
}
