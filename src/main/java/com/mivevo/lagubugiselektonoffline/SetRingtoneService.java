/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent opens the track
 * as a stream, saveToMediaStore copies it into shared storage and returns a content Uri, and that
 * Uri becomes the system default for the requested type. Any IOException or RuntimeException along
 * the way, including a SecurityException from writing settings, ends in the ERROR broadcast
 * instead. copy closes the output it writes to, and saveToMediaStore closes the input in every
 * case.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder, registers it with the media store and sets it
 * as the default of its type. Tells the result by a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public static final String EXTRA_AUDIO_ITEM = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_ITEM";
	/**
	 * The assets folder of an asset item.
	 */
	public static final String EXTRA_AUDIO_FOLDER = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	public static final String EXTRA_RINGTONE_TYPE = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.ERROR";
	/**
	 * The ERROR broadcast's message, worded for the user.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivevo.lagubugiselektonoffline.SetRingtoneService.ERROR_MESSAGE";

	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			Uri uri = saveToMediaStore(item, openTrack(item, folder), type);
			// Writing the default needs the app to be allowed to change system settings. Without
			// that the call throws and the ERROR path runs.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		}
		catch (IOException | RuntimeException exception)
		{
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The result goes out as a local broadcast, so only receivers registered through
		// LocalBroadcastManager in this app get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * An asset comes from assets/folder/uri; a remote file from its address.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// With folder "tones" and uri "a.mp3" the path is "tones/a.mp3". A null or empty
			// folder opens uri from the assets root.
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// Connecting and reading each wait at most 15 s, so a stalled server becomes an
		// IOException rather than a hung worker.
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}

	/**
	 * Copies the track into the public folder of its type and returns its media store entry, marked
	 * as a sound of that type. From Android 10 on the media store writes the file; before, the app
	 * does.
	 */
	private Uri saveToMediaStore(AudioItem item, InputStream in, int type) throws IOException
	{
		// Any type other than notification or alarm goes to the Ringtones folder.
		String directoryName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// A null or empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
		// For "bell.mp3", the extension "mp3" gives audio/mpeg. An unknown extension leaves the
		// MIME column unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Each flag is true only for the matching type, and the entry is marked as not music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// On Android 10 and later the folder is a path relative to shared storage. The app
				// writes through a stream to the new entry instead of through a file path.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
				Uri uri = insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The entry is inserted first because the output stream is opened from its Uri.
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			// The result of mkdirs is not checked. A folder that is still missing shows up as a
			// FileNotFoundException from the FileOutputStream, which the ERROR path handles.
			directory.mkdirs();
			File file = new File(directory, name);
			// Overwrites any file of the same name left by an earlier run.
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// getContentUriForPath picks the collection for the storage volume that holds the
			// file.
			Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A track set before has an entry for the same file already
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			return insert(resolver, collection, values);
		}
		finally
		{
			// Closes the track stream whether or not the copy succeeded, because copy closes only
			// the output.
			in.close();
		}
	}

	private static Uri insert(ContentResolver resolver, Uri collection, ContentValues values) throws IOException
	{
		Uri uri = resolver.insert(collection, values);
		// A null Uri from insert becomes an IOException, so the caller reports ERROR rather than
		// setting a null default.
		if (uri == null)
		{
			throw new IOException("The media store took no entry for " + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Copies 8 KiB at a time until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// The output is closed even when reading or writing throws; on success this also
			// completes the file.
			out.close();
		}
	}
}
