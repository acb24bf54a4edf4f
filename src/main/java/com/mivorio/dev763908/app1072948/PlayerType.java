package com.mivorio.dev763908.app1072948;

/**
 * How the screens play remote tracks: streamed as they play.
 */
public enum PlayerType { STREAM }
