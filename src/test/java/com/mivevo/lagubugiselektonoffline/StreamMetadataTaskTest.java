/*
 * Tests StreamMetadataTask against a local HTTP server that answers only /7.html, while the task
 * is handed a /stream address on the same host and port. The parsed results therefore come from
 * that page. Each test starts a server with serve and runs the task until its future completes. It
 * then idles the Robolectric main looper so the callbacks posted there run before any assertion.
 * The server field is shared with stopServer, which shuts it down after each test.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest
{
	/**
	 * Fields are split on commas. The name after the sixth comma keeps its own commas and the
	 * &amp; entity, which statisticsPageParses expects decoded to a plain ampersand.
	 */
	private static final String STATISTICS = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,12,100,7,128,Ana, Ani &amp; Anu - Song, Part 2</body></html>";

	private HttpServer server;
	private String streamUri;

	/**
	 * Serves the page at /7.html only of a server on 127.0.0.1; the stream is at /stream.
	 */
	private void serve(final int status, String page) throws IOException
	{
		final byte[] body = page.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back when building streamUri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// The body is sent with its byte length whatever the status, so a 404 still carries a
			// page.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Runs the Listener form: the metadata, or the error code (after which onFailure has run).
	 */
	private Object fetch() throws Exception
	{
		// One-element arrays let the anonymous listener and the lambda store results that this
		// method reads back.
		final Object[] result = new Object[1];
		final boolean[] failed = new boolean[1];
		StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener()
		{
			@Override
			public void onMetadata(StreamMetadata metadata)
			{
				result[0] = metadata;
			}

			@Override
			public void onError(String uri, int code)
			{
				assertEquals(streamUri, uri);
				result[0] = code;
			}
		}, () -> failed[0] = true);
		task.execute(streamUri).get(20, TimeUnit.SECONDS);
		// get only waits for the background work, so the main looper must be idled before the
		// callbacks have run.
		shadowOf(Looper.getMainLooper()).idle();
		// The failure runnable must run exactly when an error code was reported: an Integer result
		// requires failed to be true, and metadata requires it to be false.
		assertEquals(result[0] instanceof Integer, failed[0]);
		return result[0];
	}

	@Test
	public void statisticsPageParses() throws Exception
	{
		serve(200, STATISTICS);
		StreamMetadata metadata = (StreamMetadata) fetch();
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(12, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(7, metadata.totalListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Ana, Ani & Anu - Song, Part 2", metadata.getName());
	}

	@Test
	public void failuresGiveTheirCodes() throws Exception
	{
		serve(404, "<html><body>Not found</body></html>");
		// A 404 status is reported as -1.
		assertEquals(-1, fetch());
		server.stop(0);
		serve(200, "<html><body>Welcome to the radio, 24/7</body></html>");
		// A page that loads but holds no statistics line gives -3.
		assertEquals(-3, fetch());
		server.stop(0);
		// Nothing listens on the port any more
		assertEquals(-2, fetch());
	}

	@Test
	public void callbackGetsAnItemForTheAddress() throws Exception
	{
		serve(200, STATISTICS);
		final Object[] result = new Object[2];
		// The Callback form gets an AudioItem built for the stream address with source
		// LIVE_STREAM, together with the parsed metadata.
		StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Callback()
		{
			@Override
			public void onMetadata(AudioItem file, StreamMetadata metadata)
			{
				result[0] = file;
				result[1] = metadata;
			}

			@Override
			public void onError()
			{
				result[0] = "error";
			}
		});
		task.execute(streamUri).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		AudioItem file = (AudioItem) result[0];
		assertEquals(streamUri, file.uri);
		assertEquals(AudioItem.Source.LIVE_STREAM, file.source);
		assertEquals(128, ((StreamMetadata) result[1]).bitrate);
	}
}
