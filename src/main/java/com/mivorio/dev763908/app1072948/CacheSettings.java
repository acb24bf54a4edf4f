package com.mivorio.dev763908.app1072948;

/**
 * The audio cache's settings: the app offers no switch for it, so caching is always on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        // There is no setting to read, so every call returns true.
        return true;
    }
}
