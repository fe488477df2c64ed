package com.velleto.songsofadele;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
    STREAM
}
