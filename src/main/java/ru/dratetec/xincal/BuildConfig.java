package ru.dratetec.xincal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
