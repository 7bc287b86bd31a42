package taltarix.game.downloadservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
