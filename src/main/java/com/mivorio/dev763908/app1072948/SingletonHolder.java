/*
 * Holds one shared instance, created lazily when Holder is first accessed.
 */
package com.mivorio.dev763908.app1072948;

public final class SingletonHolder {
    private SingletonHolder() {
    }

    static final class Holder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
    }
}
