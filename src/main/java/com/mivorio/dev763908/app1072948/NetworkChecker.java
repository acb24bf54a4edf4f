package com.mivorio.dev763908.app1072948;

/**
 * What the network settings allow the offline cache: the app has no such settings, so downloads
 * and the cleanup of missing files are always allowed.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isDownloadAllowed() {
        // There is no setting to consult, so every call returns true.
        return true;
    }

    static boolean isCleanupAllowed() {
        return true;
    }
}
