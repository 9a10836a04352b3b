/*
 * Runs as an AsyncTask. doInBackground builds the 7.html URL from the stream URL, downloads the
 * page with readAll and hands the text to parse. onPostExecute then passes the result to the
 * listener on the main thread. Every failure, from a bad URL to a non-200 reply or an unparsable
 * body, ends in StreamInfo.empty(), so the listener never receives null.
 */
package com.valvoria.school;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a SHOUTCAST v1 station's statistics page, /7.html at the root of the server the
 * given stream URL points at, and parses its comma-separated body:
 * currentListeners,status,peak,max,unique,bitrate,songtitle (the song title may hold commas).
 * The listener gets StreamInfo.empty() when the page can't be fetched or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {

	private static final int TIMEOUT_MS = 10000;

	private final TrackInfoListener listener;

	public ShoutcastInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		if (urls.length == 0 || urls[0] == null) {
			return StreamInfo.empty();
		}
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTCAST v1 answers 7.html only to a browser's user agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status but 200 ends here without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamInfo.empty();
			}
			return parse(readAll(connection.getInputStream()));
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (listener != null) {
			listener.onTrackInfoReady(info != null ? info : StreamInfo.empty());
		}
	}

	/**
	 * Parses a 7.html page; StreamInfo.empty() when it doesn't hold the six numbers.
	 */
	static StreamInfo parse(String html) {
		// fromHtml strips the markup, so "<body>3,1,10,500,2,128,Song</body>" becomes the bare
		// comma-separated text.
		String text = Html.fromHtml(html).toString().trim();
		// The limit of 7 keeps later commas inside the title: "3,1,10,500,2,128,A, B" yields title
		// "A, B". Six fields give an empty title.
		String[] fields = text.split(",", 7);
		if (fields.length < 6) {
			return StreamInfo.empty();
		}
		try {
			StreamInfo info = new StreamInfo(fields.length == 7 ? fields[6].trim() : "");
			// Any field that isn't an integer, a blank one included, discards the whole result.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decodes as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
