/*
 * Turns a stream server's comma-separated statistics line into listener counts, a bitrate and a
 * song title. parse is the only code that fills the fields, and it returns null for a page that
 * does not parse. empty() stands for no statistics, with every count zero and an empty name.
 */
package com.mivevo.lagubugiselektonoffline;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's statistics, as its server's statistics page "7.html" gives them: an HTML page
 * whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata();
	/**
	 * Non-greedy and DOTALL, so it takes the first body's content even across line breaks,
	 * whatever the case or attributes of the tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Non-zero while the stream is on the air.
	 */
	public int online;
	public int currentListeners;
	/**
	 * The different listeners now (UNIQUELISTENERS).
	 */
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	private String name = "";

	/**
	 * The one instance that stands for "no statistics"; callers compare with it by reference.
	 */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	/**
	 * What the stream is playing now (its song title); never null.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Reads a statistics page; null when the page is not one. The song title is the rest of the
	 * line after the sixth comma, so it may hold commas of its own.
	 */
	static StreamMetadata parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// A page without a body tag is taken whole. With "5,1,10,100,7,128,Rock &amp; Roll, Live",
		// the limit of 7 leaves values[6] as "Rock &amp; Roll, Live".
		String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
		// A line with fewer than six commas cannot be a statistics line.
		if (values.length < 7)
		{
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			// The fields follow the server's order, so online comes from the second value, not the
			// first.
			metadata.online = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.totalListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException exception)
		{
			// Any value that is not a number rejects the whole page, so no half-filled result
			// escapes.
			return null;
		}
		// The server writes the title HTML-escaped ("Rock &amp; Roll")
		metadata.name = Html.fromHtml(values[6]).toString().trim();
		return metadata;
	}
}
