package com.garnevia.lagudidikempotoffline;

/**
 * How audio is played. STREAM plays each track from its source as it is read.
 */
public enum PlayerType {
    STREAM
}
