package com.mivorio.dev763908.app1072948;

/**
 * Cache event listener
 */
public interface CacheEventListener {

    /**
     * Item cache listener
     */
    interface ItemCallback {
        /**
         * Reports the cache state reached for the item identified by key.
         */
        void onItemReady(String key, CacheItem.CacheState itemState);
    }

}
