package com.mivorio.dev763908.app1072948;

/**
 * A track info task that a screen holds while it runs, so that it can cancel it.
 */
public interface TaskCallback {
    /**
     * This signature matches Future.cancel, so a Future-based task can implement the interface
     * unchanged.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
