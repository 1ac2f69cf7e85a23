/*
 * Fetches and parses a stream server's statistics page on a background thread. doInBackground
 * records the stream address and, on failure, an error code. PlaylistRunnable then passes the
 * parsed StreamMetadata to deliver or callBack, or calls reportFailure, which reads both fields
 * back. An AsyncTask runs only once, so those fields belong to that single request.
 */
package com.mivevo.lagubugiselektonoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics: for a stream address (http://host:port/anything) it reads
 * the server's statistics page http://host:port/7.html. Run it with execute(streamUri).
 */
public class StreamMetadataTask extends PlaylistRunnable<String, StreamMetadata>
{
	public interface Listener
	{
		void onMetadata(StreamMetadata metadata);

		/**
		 * @param code ERROR_HTTP, ERROR_NETWORK or ERROR_NOT_STATISTICS
		 */
		void onError(String uri, int code);
	}

	/**
	 * The statistics page answered with an HTTP error.
	 */
	public static final int ERROR_HTTP = -1;
	/**
	 * The connection or the reading failed.
	 */
	public static final int ERROR_NETWORK = -2;
	/**
	 * The page is not a statistics page.
	 */
	public static final int ERROR_NOT_STATISTICS = -3;

	/**
	 * Connecting and reading each give up after 5 s.
	 */
	private static final int TIMEOUT_MS = 5000;
	/**
	 * A statistics page is one short line; reading stops here whatever the server sends.
	 */
	private static final int MAX_PAGE_BYTES = 8192;

	private final Listener listener;
	/**
	 * Set in doInBackground and read on the main thread by callBack and reportFailure.
	 */
	private String uri;
	private int errorCode;

	/**
	 * The Callback gets an item made from the address, as the task knows nothing more of it.
	 */
	public StreamMetadataTask(Callback callback)
	{
		super(callback, null);
		listener = null;
	}

	public StreamMetadataTask(Listener listener, Runnable onFailure)
	{
		super(null, onFailure);
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris)
	{
		uri = uris[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Stream servers send the stream itself, not the page, to clients that are not browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status other than 200 counts as ERROR_HTTP.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_HTTP;
				return null;
			}
			StreamMetadata metadata = StreamMetadata.parse(readPage(connection.getInputStream()));
			// A page that parse rejects gives ERROR_NOT_STATISTICS, and the null result still goes
			// back.
			if (metadata == null)
			{
				errorCode = ERROR_NOT_STATISTICS;
			}
			return metadata;
		}
		catch (IOException exception)
		{
			// Timeouts, refused connections and a malformed address (a MalformedURLException is an
			// IOException) all end here.
			errorCode = ERROR_NETWORK;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				// Disconnect runs on every path, including the early return on an HTTP error.
				connection.disconnect();
			}
		}
	}

	private static String readPage(InputStream in) throws IOException
	{
		byte[] page = new byte[MAX_PAGE_BYTES];
		int length = 0;
		int count;
		// read may return fewer bytes than asked for, so the loop keeps filling until the buffer
		// is full or the stream ends. A longer page is cut at 8192 bytes.
		while (length < page.length && (count = in.read(page, length, page.length - length)) != -1)
		{
			length += count;
		}
		in.close();
		// Only the bytes actually read are decoded, as UTF-8.
		return new String(page, 0, length, "UTF-8");
	}

	@Override
	void callBack(Callback callback, StreamMetadata metadata)
	{
		// Title and description are empty because only the address is known here.
		callback.onMetadata(new AudioItem(uri, "", "", AudioItem.Source.LIVE_STREAM), metadata);
	}

	@Override
	void deliver(StreamMetadata metadata)
	{
		listener.onMetadata(metadata);
	}

	@Override
	void reportFailure()
	{
		listener.onError(uri, errorCode);
	}
}
