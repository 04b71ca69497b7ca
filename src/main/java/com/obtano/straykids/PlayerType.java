/*
 * STREAM is the only constant, so any switch over it has a single case.
 */
package com.obtano.straykids;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
