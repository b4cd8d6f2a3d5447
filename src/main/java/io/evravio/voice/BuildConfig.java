package io.evravio.voice;

/**
 * Written by hand: the build has no Android Gradle plugin to generate it.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.evravio.voice";
}
