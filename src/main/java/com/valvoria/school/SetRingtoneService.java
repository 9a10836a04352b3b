/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type, calls saveSound, and then points the system default of that type at the
 * returned MediaStore uri. saveSound builds the MediaStore values and takes the Android 10+ route
 * or the file-path route. Each route calls openSound for the source stream, copy to write it, and
 * putEntry to update or insert the row. Every IOException or RuntimeException in that chain
 * becomes the ERROR reply, so each non-null intent yields exactly one broadcast.
 */
package com.valvoria.school;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets an audio item as the ringtone, notification or alarm sound (RINGTONE_TYPE: the
 * RingtoneManager type 1, 2 or 4). The sound is copied into the shared Ringtones, Notifications
 * or Alarms folder, entered in the MediaStore with the matching IS_* flag and made the default
 * of that type. The reply is the local broadcast RINGTONE_SET (with RINGTONE_URI) or ERROR (with
 * ERROR_MESSAGE), both with RINGTONE_TYPE, in category DEFAULT.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.valvoria.school.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	private static final int TIMEOUT_MS = 15000;
	private static final String ASSET_PREFIX = "file:///android_asset/";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// No reply is broadcast for a null intent.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE (1). Any other number passes through
		// unchecked, and saveSound then files it under Ringtones with all three IS_* flags false.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			Uri uri = saveSound(item, folder, type);
			// This runs only after saveSound succeeded, so a failed copy never changes the current
			// default. Any RuntimeException it throws ends in the ERROR reply.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(RINGTONE_SET);
			reply.putExtra(RINGTONE_URI, uri.toString());
		} catch (IOException | RuntimeException e) {
			reply = new Intent(ERROR);
			// String.valueOf keeps a null message from failing; the extra then holds the text
			// "null".
			reply.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		// A receiver's filter must list CATEGORY_DEFAULT as well as the action. The type goes into
		// both replies so a receiver can tell which request finished.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the item's sound, named after its title, into the folder of its type and returns
	 * its MediaStore entry. From Android 10 the MediaStore writes the file into the shared folder;
	 * before, the file is written there and then entered by path.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		// These IOExceptions reach onHandleIntent and become the ERROR reply.
		if (item == null || item.uri == null || item.uri.length() == 0) {
			throw new IOException("No audio item");
		}
		// A live stream has no end for copy to reach.
		if (item.isStream()) {
			throw new IOException("A live stream can't be set: " + item.uri);
		}
		// Notification (2) and alarm (4) get their own folders; every other type, ringtone (1)
		// included, goes to Ringtones.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		// For example, .../bell.ogg gives ogg. A name with no dot, or a leading dot such as
		// .hidden (index 0), falls back to mp3.
		String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "mp3";
		// A blank title falls back to the last path segment, or to the text "null" when the uri
		// has none.
		String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : String.valueOf(name);
		// Each run of characters other than word characters, space, dot and hyphen becomes one
		// underscore: "Rock/Pop: Hit" gives "Rock_Pop_ Hit.mp3".
		String fileName = title.replaceAll("[^\\w .-]+", "_") + "." + extension;
		// An unknown extension gives null here, and the MIME type below then falls back to
		// audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// Exactly one IS_* flag is true for types 1, 2 and 4, and IS_MUSIC is cleared so the entry
		// is not flagged as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// RELATIVE_PATH exists only from Android 10 (Q).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The same string is stored and used in the lookup, so saving the same file name again
			// finds and overwrites the earlier entry.
			String relativePath = dirName + "/";
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			Uri uri = putEntry(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
					MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
					new String[]{fileName, relativePath});
			// Mode "wt" truncates, so rewriting a reused entry leaves no bytes of a longer old
			// file.
			OutputStream out = resolver.openOutputStream(uri, "wt");
			if (out == null) {
				throw new IOException("Can't write " + uri);
			}
			// The entry exists before the source is opened, and copy closes both streams.
			copy(openSound(item, folder), out);
			return uri;
		}
		// Before Android 10, the public shared folder is tried first. If it can't be created, the
		// app's own external files folder of the same name is used.
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			dir = getExternalFilesDir(dirName);
		}
		// getExternalFilesDir returns null when external storage is unavailable.
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new IOException("External storage not available");
		}
		File file = new File(dir, fileName);
		// An existing file of the same name is overwritten.
		copy(openSound(item, folder), new FileOutputStream(file));
		String path = file.getAbsolutePath();
		// DATA and SIZE are set only on this route and after the copy, so SIZE is the written
		// length. The path is also the lookup key for reuse.
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// getContentUriForPath picks the internal or external audio table from the path.
		return putEntry(MediaStore.Audio.Media.getContentUriForPath(path), values,
				MediaStore.MediaColumns.DATA + "=?", new String[]{path});
	}

	/**
	 * Updates the entry the selection finds, or inserts one; returns its uri.
	 */
	private Uri putEntry(Uri table, ContentValues values, String selection, String[] selectionArgs) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		// Only the first matching _ID is used; any later duplicates are left as they are.
		Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(table, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		if (uri != null) {
			// Updating keeps the entry's id, so a uri set earlier as a default still points at the
			// new sound.
			resolver.update(uri, values, null, null);
		} else {
			uri = resolver.insert(table, values);
		}
		// insert returns null when the MediaStore rejects the values; this becomes the ERROR
		// reply.
		if (uri == null) {
			throw new IOException("MediaStore refused " + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		}
		return uri;
	}

	/**
	 * Assets open under the playlist folder; remote items are fetched; files and content URIs
	 * open directly.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		String uri = item.uri;
		if (item.isAsset()) {
			// A prefixed uri opens from the asset root and ignores folder. Otherwise the name is
			// looked up under folder: folder "radio" and uri "bell.mp3" open "radio/bell.mp3".
			if (uri.startsWith(ASSET_PREFIX)) {
				return getAssets().open(uri.substring(ASSET_PREFIX.length()));
			}
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		// For HTTP, an error status makes getInputStream throw an IOException.
		if (item.isWebUrl()) {
			URLConnection connection = new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return connection.getInputStream();
		}
		// A leading slash marks an absolute file path. Anything else, such as content: or file:,
		// goes through the ContentResolver.
		if (uri.startsWith("/")) {
			return new FileInputStream(uri);
		}
		InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
		if (in == null) {
			throw new IOException("Can't open " + uri);
		}
		return in;
	}

	/**
	 * Copies until end of stream and then closes both streams, even when a read or write fails.
	 * The nested finally still closes out when closing in throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
}
