package com.mivorio.dev763908.app1072948;

/**
 * States that AudioService and its subclasses share with the screens.
 */
public interface PlaybackConstants {

    /** The player's state, sent by name in the STATE_CHANGED broadcast. */
    enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** The ad type of a helper that has no ads. */
    int TYPE_NONE = 0;

    /** Whether the service holds audio focus. */
    enum FocusState { NoFocus, Focused }
}
