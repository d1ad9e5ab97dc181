/*
 * Each intent is one HTTP GET handled on the IntentService worker. The status code and content
 * type are checked before any bytes are written. The body streams into a .part file beside the
 * target, and only a complete transfer is renamed into place. Every broadcast copies the request's
 * extras, so receivers can match it to its request by uri and path. A stop during the transfer
 * deletes the .part file and reports CANCELLED.
 */
package com.draralin.albaloly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the uri of each intent over HTTP into EXTRA_TO_PATH + ".part", then renames it to
 * EXTRA_TO_PATH. Each step is broadcast locally with the request's extras: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA_FROM_URI = "com.draralin.albaloly.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.draralin.albaloly.extra.TO_PATH";
	private static final String EXTRA_OVERWRITE = "com.draralin.albaloly.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.draralin.albaloly.extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES = "com.draralin.albaloly.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.draralin.albaloly.extra.TOTAL_BYTES";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draralin.albaloly.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.draralin.albaloly.extra.ERROR_MESSAGE";

	private static final String BROADCAST_PROGRESS = "com.draralin.albaloly.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.draralin.albaloly.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.draralin.albaloly.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADING = "com.draralin.albaloly.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ERROR = "com.draralin.albaloly.FileDownloader.broadcast.ERROR";

	/** Set when the service is stopped, which ends a transfer under way. */
	private volatile boolean stopped;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// Without the overwrite flag, an existing target reports DOWNLOADED at once, and no
		// connection is made.
		if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
			send(report(intent, BROADCAST_DOWNLOADED));
			return;
		}
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any 2xx code passes: 200 and 206 continue, while 304 fails with a message such as
			// "HTTP 304 Not Modified".
			if (code / 100 != 2) {
				fail(intent, part, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				fail(intent, part, "Unacceptable content type " + type);
				return;
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			send(report(intent, BROADCAST_DOWNLOADING));
			// FileOutputStream truncates a .part file left from an earlier attempt. Both streams
			// are closed when this block ends, before the .part file is deleted or renamed.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// stopped is checked before each read, so a stop ends the transfer within one
				// buffer of at most 16384 bytes. Each read sends one PROGRESS broadcast.
				for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					send(report(intent, BROADCAST_PROGRESS)
							.putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
							.putExtra(EXTRA_TOTAL_BYTES, totalBytes));
				}
			}
			if (stopped) {
				//noinspection ResultOfMethodCallIgnored
				part.delete();
				send(report(intent, BROADCAST_CANCELLED));
			} else if (part.renameTo(file)) {
				send(report(intent, BROADCAST_DOWNLOADED));
			} else {
				fail(intent, part, "Unable to rename " + part + " to " + file);
			}
		} catch (IOException e) {
			// Failures to connect, read or write all end as ERROR, with the exception's text as
			// the message.
			fail(intent, part, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** A type such as "text/html; charset=utf-8" matches "text/html". */
	private static boolean isUnacceptable(String contentType, List<String> unacceptables) {
		// A missing content type or a missing list accepts anything. The comparison ignores case.
		if (contentType == null || unacceptables == null) return false;
		String mimeType = contentType.split(";")[0].trim();
		for (String unacceptable : unacceptables) {
			if (mimeType.equalsIgnoreCase(unacceptable)) return true;
		}
		return false;
	}

	private void fail(Intent request, File part, String message) {
		//noinspection ResultOfMethodCallIgnored
		part.delete();
		send(report(request, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private static Intent report(Intent request, String action) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(request);
		return result;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
