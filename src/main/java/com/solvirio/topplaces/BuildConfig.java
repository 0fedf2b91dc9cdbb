package com.solvirio.topplaces;

/**
 * The build's settings, as a Gradle build generates them; this is a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
