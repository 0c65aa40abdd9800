/*
 * Declares the playback kinds; STREAM is the only constant, so any ordinal or name lookup can only
 * yield it.
 */
package com.miritix.akon;

/**
 * How the audio is played. The PLAYER_TYPE extra carries the ordinal; 0 is STREAM.
 */
public enum PlayerType {

    STREAM
}
