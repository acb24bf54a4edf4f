package com.mivorio.dev763908.app1072948;

/**
 * Marks the service that keeps the audio cache and reports its items' states.
 */
public interface CacheCallbacks {
}
