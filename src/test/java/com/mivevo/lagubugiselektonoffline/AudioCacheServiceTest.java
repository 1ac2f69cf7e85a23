/*
 * Checks AudioCacheService and AudioCacheMap under Robolectric against a local HTTP server that
 * serves a seeded 40000-byte body as audio/mpeg and a small page as text/html. Tests create
 * services through start, whose first call registers one local broadcast receiver that turns each
 * status, progress and cache broadcast into a short string in events, dropping any string equal to
 * the one before it. AsyncTask work runs on the calling thread, and tests call ServiceHost between
 * a request and its checks. tearDown destroys every created service and stops the server.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivevo.lagubugiselektonoffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Package prefix that every action and extra name below is built from; X appends "extra." to
	 * it for extra keys.
	 */
	static final String A = "com.mivevo.lagubugiselektonoffline.";
	static final String X = A + "extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] song = new byte[40000];
	/**
	 * Strings in arrival order, no two neighbours equal; only the receiver registered in start
	 * adds to it.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Every controller start created, in order; tearDown destroys them all, and start returns the
	 * last one.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private HttpServer server;
	private String base;
	private String accept;

	@Before
	public void setUp() throws IOException
	{
		// Seed 1 gives the same bytes on every run, so the stored file can be compared byte for
		// byte.
		new Random(1).nextBytes(song);
		// Port 0 lets the system choose a free port; base is built from the port actually bound
		// once the server runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", "audio/mpeg", song);
		serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// With AsyncTask work run inline, a background step finishes inside the call that started
		// it, so the checks need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		for (ServiceController<AudioCacheService> service : services)
		{
			service.destroy();
		}
		server.stop(0);
	}

	private void serve(String path, String type, byte[] body)
	{
		// Each handler records the request's Accept header, then answers 200 with a Content-Length
		// equal to the body size, so the full length is known before the body arrives.
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
	}

	/**
	 * A created AudioCacheService; the first one also gets a receiver (after the service's own) that
	 * records each status, the other AudioCache broadcasts, and the notification's progress maximum.
	 */
	private AudioCacheService start()
	{
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		// Only the first call registers, so a test that starts a second service still has a single
		// receiver on the application-wide manager.
		if (services.size() == 1)
		{
			IntentFilter filter = new IntentFilter(A + "FileDownloader.broadcast.PROGRESS");
			for (String name : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR" })
			{
				filter.addAction(A + "AudioCache.broadcast." + name);
			}
			// An intent matches only if the filter lists every category it carries, so adding the
			// default category lets intents that carry it through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String event = intent.getAction().replaceAll(".*\\.", "");
					if (event.equals("PROGRESS"))
					{
						// Progress is recorded with the maximum read from the download
						// notification at that moment; for the 40000-byte song this gives
						// "PROGRESS 40000".
						Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
						event += " " + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
					}
					else if (event.equals("STATUS_CHANGE"))
					{
						// A status change is recorded as the status itself, which is how QUEUED,
						// DOWNLOADING, DOWNLOADED and READY appear in the sequence.
						event = intent.getStringExtra(X + "STATUS");
					}
					else if (event.equals("ERROR"))
					{
						event += " " + intent.getStringExtra(X + "FILE");
					}
					// Repeated progress broadcasts with the same maximum collapse into one entry
					// here, so the expected list does not depend on how many chunks were read.
					if (events.isEmpty() || !events.get(events.size() - 1).equals(event))
					{
						events.add(event);
					}
				}
			}, filter);
		}
		return services.get(services.size() - 1).get();
	}

	private PendingIntent autoplay()
	{
		// Same action and request code 0 on every call, so each call yields an equal
		// PendingIntent; autoplayed then looks for its broadcast.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean autoplayed()
	{
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction()));
	}

	@Test
	public void downloadStoresTheFileOnceAndDeleteRemovesIt() throws Exception
	{
		AudioCacheService service = start();
		String uri = base + "/song.mp3";
		// Start id 1 asks for the download with autoplay on and the test's pending intent to fire.
		service.onStartCommand(new Intent(A + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
			.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()), 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		ServiceHost.runIntentServices();
		File file = new File(service.getFilePath(uri));
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		assertTrue(file.getName().endsWith(".mp3") && service.isCached(uri) && autoplayed());
		assertEquals("audio/*", accept);
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second DOWNLOAD for an address already cached gives ALREADY_IN_CACHE and leaves the
		// service out of the foreground.
		service.onStartCommand(new Intent(A + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());
		service.onStartCommand(new Intent(A + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 3);
		ServiceHost.runIntentServices();
		assertFalse(file.exists() || service.isCached(uri));
		// The ordered record of all three requests: each distinct step once, with the progress
		// maximum taken from the notification.
		assertEquals(Arrays.asList("QUEUED", "PROGRESS 40000", "DOWNLOADING", "DOWNLOADED", "READY", "ALREADY_IN_CACHE", "DELETED"), events);
	}

	@Test
	public void anHtmlPageIsRefusedWithAnError() throws Exception
	{
		AudioCacheService service = start();
		String uri = base + "/page.html";
		service.downloadItem(uri);
		ServiceHost.runIntentServices();
		// First the status change to ERROR, then the ERROR broadcast whose FILE extra carries the
		// formatted download_not_audio message for the address.
		assertEquals(Arrays.asList("QUEUED", "ERROR", "ERROR " + app.getString(R.string.download_not_audio, uri)), events);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsItsDownloadButNoLaterOne() throws Exception
	{
		AudioCacheService service = start();
		String uri = base + "/song.mp3";
		service.downloadItem(uri);
		service.cancelDownload(uri);
		// downloadItem and cancelDownload each started a service, so the two intents come back in
		// that order.
		Intent download = shadowOf(app).getNextStartedService();
		Intent cancel = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// Delivering the cancel through onStartCommand before calling onHandleIntent for the
		// download makes the cancel known when the download starts.
		downloader.onStartCommand(cancel, 0, 2);
		downloader.onHandleIntent(download);
		ServiceHost.runIntentServices();
		assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cancel that came too late for its download stops no later download of that address.
		downloader.onStartCommand(cancel, 0, 3);
		service.downloadItem(uri);
		download = shadowOf(app).getNextStartedService();
		// The new download's TIMESTAMP is one past the cancel's, so it is strictly later than the
		// cancel delivered again above, and it still ends cached.
		download.putExtra(X + "TIMESTAMP", cancel.getLongExtra(X + "TIMESTAMP", 0) + 1);
		downloader.onHandleIntent(download);
		ServiceHost.runIntentServices();
		assertTrue(service.isCached(uri));
	}

	@Test
	public void savedCacheComesBackInANewService() throws Exception
	{
		AudioCacheService first = start();
		first.setCurrentCache("saved.dat");
		String uri = base + "/song.mp3";
		first.downloadItem(uri);
		first.setItemProgress(uri, 1234);
		first.onStartCommand(new Intent(A + "AudioCache.action.SAVE_CACHE"), 0, 2);
		ServiceHost.runIntentServices();
		// A change that comes after the saver wrote the file, before its report, is saved later.
		first.onStartCommand(new Intent(A + "AudioCache.action.SAVE_CACHE"), 0, 3);
		// This save is run by hand instead, so the file is written before the STOPPED change
		// below.
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// Sleeping 2 ms gives the STOPPED change a later clock time than the write just made.
		Thread.sleep(2);
		first.setItemStatus(uri, CacheState.STOPPED);
		ServiceHost.idle();
		// The first service is destroyed and the queued work run before the second service reads
		// saved.dat, which must then hold the later STOPPED change.
		services.get(0).destroy();
		ServiceHost.runIntentServices();
		// Puts null under saved.dat before the second service starts, so its checks do not rest on
		// the first service's map.
		AudioCacheService.putCacheMap("saved.dat", null);

		AudioCacheService second = start();
		second.setCurrentCache("saved.dat");
		ServiceHost.runIntentServices();
		assertTrue(second.isCached(uri));
		assertEquals(1234, second.getItem(uri).progress);
		assertEquals(CacheState.STOPPED, second.getItem(uri).state);
	}

	@Test
	public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilePath("old", "/old.mp3");
		old.setFlag("old", true);
		File oldFile = app.getFileStreamPath("Audio609891_cache.dat");
		old.write(oldFile);
		AudioCacheService service = start();
		service.setCurrentCache("merged.dat");
		service.setItemStatus("new", CacheState.QUEUED);
		ServiceHost.runIntentServices();
		// The old file's entries join the current map and the file is removed, while the current
		// "new" entry stays; a second call then finds no file and starts nothing.
		service.mergeAndDelete("Audio609891_cache.dat");
		ServiceHost.runIntentServices();
		assertTrue(service.isCached("old") && service.containsItem("new"));
		assertFalse(oldFile.exists());
		service.mergeAndDelete("Audio609891_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		AudioCacheService service = start();
		service.setCurrentCache("first.dat");
		String uri = base + "/song.mp3";
		// Switching to second.dat before the work runs shows the result goes to first.dat, the
		// cache current when the download was asked for.
		service.download(uri, false, true, autoplay());
		service.setCurrentCache("second.dat");
		ServiceHost.runIntentServices();
		AudioCacheMap stored = AudioCacheMap.read(app.getFileStreamPath("first.dat"));
		assertTrue(stored.isCached(uri) && autoplayed());
		assertArrayEquals(song, Files.readAllBytes(new File(stored.getFilePath(uri)).toPath()));
		assertFalse(service.containsItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void mergeKeepsTheEntryThatIsFurtherAlong() throws Exception
	{
		AudioCacheMap loaded = new AudioCacheMap(null);
		AudioCacheMap current = new AudioCacheMap(null);
		// kept is a cached file in loaded but only STOPPED in current; the merge keeps the cached
		// entry.
		loaded.setFilePath("kept", "/kept.mp3");
		loaded.setFlag("kept", true);
		current.setStatus("kept", CacheState.STOPPED);
		// ERROR in loaded against DOWNLOADING in current keeps DOWNLOADING, ERROR against
		// CANCELLED keeps CANCELLED, and an entry found only in current is added.
		loaded.setStatus("active", CacheState.ERROR);
		current.setStatus("active", CacheState.DOWNLOADING);
		loaded.setStatus("tie", CacheState.ERROR);
		current.setStatus("tie", CacheState.CANCELLED);
		current.setStatus("new", CacheState.QUEUED);
		loaded.mergeFrom(current);
		assertTrue(loaded.isCached("kept"));
		assertEquals(CacheState.DOWNLOADING, loaded.getStatus("active"));
		assertEquals(CacheState.CANCELLED, loaded.getStatus("tie"));
		assertEquals(CacheState.QUEUED, loaded.getStatus("new"));
	}

	@Test
	public void aNewPathDeletesTheOldFileAndReportsIt() throws Exception
	{
		List<String> reports = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
		File old = new File(app.getFilesDir(), "old.mp3");
		old.createNewFile();
		map.setFilePath("key", old.getPath());
		// Replacing the path with a generated one for the same key deletes the file at the old
		// path, and the listener hears key, old path and true.
		map.setFilePath("key", map.generateFilePath("key"));
		// Idling the main looper lets the deletion and its report complete before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.exists());
		assertEquals(Arrays.asList("key " + old.getPath() + " true"), reports);
	}
}
