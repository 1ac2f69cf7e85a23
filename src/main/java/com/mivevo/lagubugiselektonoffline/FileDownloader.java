/*
 * Runs as an IntentService, so requests queue and run one at a time on a single worker thread,
 * while cancels arrive on the main thread. onStartCommand records each cancel in a concurrent map
 * before queueing it; onHandleIntent skips cancels and, for a download, checks that map before
 * connecting and after each read. Bytes go to a sibling .part file that is renamed over the target
 * on success and deleted in every case by the finally block. Each broadcast is built by reply,
 * which copies the request's extras so receivers can tell which download it concerns.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry all the extras it was given.
 * The file is written beside TO_PATH and moved there when complete, so a failed or cancelled
 * download leaves no partial file.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.mivevo.lagubugiselektonoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivevo.lagubugiselektonoffline.extra.";

	/**
	 * Cancel requests by address, with their TIMESTAMP.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here, on the main thread, so that the download on the worker thread sees
	 * it at once. It stops the next download of that address requested no later than itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel without TIMESTAMP is stamped with the time it arrives, which stops any
			// request stamped no later than that.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The superclass queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A request without TIMESTAMP has 0, so any recorded cancel for its address stops it; with
		// one stamped 900 a cancel stamped 1000 applies, and with one stamped 1200 it does not.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// The partial file sits beside the target, so the final rename stays within one folder.
		File part = new File(file.getPath() + ".part");
		try
		{
			// Checked before connecting, so a cancel that arrived while the request waited in the
			// queue costs no network use.
			if (isCancelled(fromUri, timestamp))
			{
				send(reply(BROADCAST + "CANCELLED", intent));
				return;
			}
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The media type is cut at the first semicolon, trimmed and lower-cased, so the
			// refused list must hold lower-case types such as text/html.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				send(reply(BROADCAST + "ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_not_audio, fromUri)));
				return;
			}
			// getContentLength gives -1 when the length is unknown or doesn't fit an int, and -1
			// is then sent as TOTAL_BYTES.
			long total = connection.getContentLength();
			send(reply(BROADCAST + "DOWNLOADING", intent));
			long bytes = 0;
			// Starting at 0 makes the first chunk always report, since any current time is over
			// 500 ms past it.
			long reported = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					// The flag keeps its value after the loop, so the code below can tell a cancel
					// from a finished read.
					if (cancelled = isCancelled(fromUri, timestamp))
					{
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					// At most two reports a second, and one at the end
					long now = System.currentTimeMillis();
					if (now - reported >= 500)
					{
						reported = now;
						sendProgress(intent, bytes, total);
					}
				}
			}
			if (cancelled)
			{
				send(reply(BROADCAST + "CANCELLED", intent));
				return;
			}
			// Sent whatever the throttle, so listeners see the final byte count before DOWNLOADED.
			sendProgress(intent, bytes, total);
			// renameTo reports failure by returning false, which is turned into an IOException so
			// it leads to the same ERROR broadcast.
			if (!part.renameTo(file))
			{
				throw new IOException("Cannot move " + part + " to " + file);
			}
			send(reply(BROADCAST + "DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			send(reply(BROADCAST + "ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri)));
		}
		finally
		{
			// After a successful rename the .part file no longer exists and this does nothing;
			// otherwise it removes the partial data.
			part.delete();
		}
	}

	/**
	 * A cancel is used up by the download it stops.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long time = cancels.get(fromUri);
		// Only a cancel stamped no earlier than the request applies, and it is removed so it
		// cannot stop a later download of the same address.
		return time != null && time >= timestamp && cancels.remove(fromUri) != null;
	}

	/**
	 * A broadcast carrying all the extras of the request it answers, as the cache's helper
	 * services send them.
	 */
	static Intent reply(String action, Intent request)
	{
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra puts FROM_URI, TO_PATH and any caller extras on each reply.
		reply.putExtras(request);
		return reply;
	}

	private void sendProgress(Intent request, long bytes, long total)
	{
		send(reply(BROADCAST + "PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
	}

	private void send(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
