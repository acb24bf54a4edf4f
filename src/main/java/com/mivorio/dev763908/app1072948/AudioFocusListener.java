package com.mivorio.dev763908.app1072948;

/**
 * Audio focus listener
 */
public interface AudioFocusListener {

    /**
     * Focus lost
     * @param okToDuck true if can duck
     */
    void onFocusLost(boolean okToDuck);

    /**
     * Focus gained
     */
    void onFocusGained();
}
