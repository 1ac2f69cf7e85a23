/*
 * Holds the title, artist, album and year read from a file's tags.
 */
package com.mivevo.lagubugiselektonoffline;

/**
 * A track's own tags; a tag the file lacks is "".
 */
public class TrackMetadata
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
