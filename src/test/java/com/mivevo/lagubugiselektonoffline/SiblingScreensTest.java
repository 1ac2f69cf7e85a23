package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What Audio609906 and Audio609913 hold of their own: tracks that come through their playlist
 * manager, refresh, and a track-info lookup through their own listeners. Each one's live stream
 * is this machine, where the test serves its statistics page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SiblingScreensTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// "{0}" names each run after its screen class.
		return Arrays.asList(new Object[][]{
				{Audio609906.class, 8000, "Live Radio"},
				{Audio609913.class, 8001, "Live Station"}});
	}

	final Class<? extends Audio609891> screen;
	final int port;
	final String stream;
	/**
	 * Atomic because the server handles requests on its own thread while the test reads the count.
	 */
	final AtomicInteger statisticsRequests = new AtomicInteger();
	/**
	 * A test sets it before the lookup to make the page fail; the same body is sent whatever the
	 * code.
	 */
	int statisticsCode = 200;
	HttpServer server;
	ScreenDriver user;

	public SiblingScreensTest(Class<? extends Audio609891> screen, int port, String stream)
	{
		this.screen = screen;
		this.port = port;
		this.stream = stream;
	}

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/7.html", exchange -> {
			statisticsRequests.incrementAndGet();
			// The tests expect the first field to show as "12 listening now" and the last field,
			// "Morning Show", to be appended to the title.
			byte[] page = "<html><body>12,1,30,100,25,128,Morning Show</body></html>".getBytes();
			exchange.sendResponseHeaders(statisticsCode, page.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(page);
			}
		});
		server.start();
		user = new ScreenDriver(screen);
	}

	@After
	public void tearDown() throws Exception
	{
		user.host.stop();
		server.stop(0);
	}

	/**
	 * The manager's actions are this prefix plus "action.LOAD" or "action.EXPAND".
	 */
	String prefix()
	{
		return user.activity.getPlaylistManagerPrefix();
	}

	@Test
	public void tracksComeThroughItsManagerThenFromItsSavedCopy() throws Exception
	{
		// On first open, LOAD is handled before EXPAND. The result has the stream at index 2, the
		// status SAVED and the playlist file written.
		assertTrue(user.host.handled.indexOf(prefix() + "action.LOAD") < user.host.handled.indexOf(prefix() + "action.EXPAND"));
		assertEquals(stream, user.activity.getManagerPlaylist().getItem(2).title);
		assertEquals(PlaylistStatus.SAVED, user.activity.readManagerStatus());
		assertTrue(user.activity.getFileStreamPath(user.activity.getPlaylistFilename()).exists());

		// After clearing the log and reopening, only LOAD runs, and the 3 tracks come from the
		// saved file.
		user.close();
		user.host.handled.clear();
		user.open();
		assertTrue(user.host.handled.contains(prefix() + "action.LOAD"));
		assertFalse(user.host.handled.contains(prefix() + "action.EXPAND"));
		assertEquals(3, user.activity.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void refreshExpandsTheTracksAgainWithTheSpinner() throws Exception
	{
		MenuItem refresh = user.optionsMenu().findItem(R.id.refresh);
		// Selected without a pump, so the spinner can be checked while the expand is still queued.
		user.activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		user.host.handled.clear();
		// The pump runs the expand, which must be the first action handled, and it removes the
		// spinner.
		user.host.pump();
		assertEquals(prefix() + "action.EXPAND", user.host.handled.get(0));
		assertNull(refresh.getActionView());
		assertEquals(3, user.activity.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void trackInfoShowsStreamStatisticsAndFileTags() throws Exception
	{
		// Row 2 is the stream, and its group-6 entry opens a dialog whose title holds the stream's
		// title, a blank line and the page's last field.
		user.contextItem(2, 6);
		assertEquals(stream + "\n\nMorning Show", user.dialogField(R.id.title_text).getText().toString());
		assertTrue(user.dialogField(R.id.shoutcast_text).getText().toString().contains("12 listening now"));

		// Gives a file-descriptor data source the key "asset at" plus its offset. The source built
		// here from the asset's descriptor then equals the one the screen builds when it opens
		// tone_a.wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The asset folder is the part of the playlist name before the slash.
		AssetFileDescriptor asset = user.activity.getAssets().openFd(user.activity.getPlaylistName().split("/")[0] + "/tone_a.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Daeng Ana");
		user.contextItem(0, 6);
		assertEquals("Daeng Ana", user.dialogField(R.id.artist_text).getText().toString());
		// For an asset with only an artist set, the album and stream sections are hidden.
		assertEquals(View.GONE, user.dialogField(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, user.dialogField(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void aFailingStatisticsPageShowsTheFailureAndIsNotFetchedAgain() throws Exception
	{
		statisticsCode = 404;
		user.contextItem(2, 6);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// The failure shows a toast, and dialog 3 is never created.
		assertNull(shadowOf(user.activity).getDialogById(3));

		// A second lookup shows the dialog with just the title and no statistics. The server saw
		// only one request, so the failed result was kept and not fetched again.
		user.contextItem(2, 6);
		assertEquals(stream, user.dialogField(R.id.title_text).getText().toString());
		assertEquals(View.GONE, user.dialogField(R.id.shoutcast_text).getVisibility());
		assertEquals(1, statisticsRequests.get());
	}
}
