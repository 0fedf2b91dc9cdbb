package com.solvirio.topplaces;

/**
 * The build's settings, as a Gradle build generates them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
