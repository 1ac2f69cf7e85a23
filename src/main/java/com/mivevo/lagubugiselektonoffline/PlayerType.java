/*
 * STREAM is the only constant, so every player has this type.
 */
package com.mivevo.lagubugiselektonoffline;

/**
 * How the player gets its audio. Tracks are played as streams (MediaPlayer reads them directly).
 */
public enum PlayerType
{
	STREAM
}
