package com.mivorio.dev763908.app1072948;

/**
 * Stand-in for the content-ad hook: ads are not part of this build, so it shows nothing.
 */
final class AdSupport {

    /**
     * No instances; only the static hooks are called.
     */
    private AdSupport() {
    }

    /** Would reload the content ad of the screen in front. */
    static void refresh() {
    }

    /** Would resume the content ads of a screen that comes back. */
    static void onActivityRestart() {
    }
}
