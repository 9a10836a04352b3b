/*
 * Models a playlist as a list of AudioItem objects with an id and a cursor, and moves the cursor
 * according to the repeat, shuffle and advance modes. Builder registers each playlist it builds in
 * the static templates map under its id. Expander, run later on a worker, builds the expanded
 * playlist for that id and copies the template's folder, activity and mode settings, so the
 * Builder for an id must have run first for those settings to carry over. Storage turns either
 * kind into a JSON file and back. templates is shared between threads and is touched only inside
 * synchronized blocks.
 */
package com.valvoria.school;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of audio items with a cursor (the current index) and its play modes. Screens
 * build one from their track arrays (Builder), the playlist managers expand feeds and station
 * playlists into items (Expander) and keep them as JSON files (Storage).
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	/**
	 * As an argument of next: MANUAL is the user's skip, AUTOMATIC the end of a track. As the
	 * playlist's own mode: whether the end of a track moves on to the next one.
	 */
	public enum AdvanceMode {MANUAL, AUTOMATIC}

	/**
	 * The settings of the last template built for each id, so an expansion of that id keeps them.
	 */
	private static final Map<String, Playlist> templates = new HashMap<String, Playlist>();

	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	/** The assets folder of the items, the part of the id before its last '/'. */
	public String folder;
	/** The activity that shows this playlist's items. */
	public String activityClassName;
	/** A part of the name of every activity of the screen that owns this playlist. */
	public String activityKey;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current item; next from -1 goes to index 0, and previous from -1 fails or wraps
	 * to the last item.
	 */
	private int currentIndex = -1;
	/** The indices played in the current shuffle round. */
	private final Set<Integer> shufflePlayed = new HashSet<Integer>();
	/**
	 * Unseeded, so the shuffle order differs from run to run.
	 */
	private final Random random = new Random();

	/**
	 * Example: id podcasts/main gives folder podcasts and activityKey podcasts; id main, or /main
	 * with its slash at 0, gives no folder and an activityKey equal to the id. A null id leaves
	 * both null.
	 */
	Playlist(String id) {
		this.id = id;
		if (id != null) {
			int slash = id.lastIndexOf('/');
			this.folder = slash > 0 ? id.substring(0, slash) : null;
			this.activityKey = this.folder != null ? this.folder : id;
		}
	}

	/**
	 * The Playlist class needs no loading step: everything is set up with the class.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * True when a track of the arrays is a podcast feed or a station playlist, which only a
	 * playlist manager's expansion turns into playable items.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only indices that both arrays have are checked; a feed or playlist type with a blank
		// file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			AudioItem.Type type = AudioItem.Type.parse(types[i]);
			if ((type == AudioItem.Type.FEED || type == AudioItem.Type.PLAYLIST) && files[i] != null && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.items.size();
	}

	/**
	 * Same playlist: both have the same id. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		// A playlist whose own id is null is never the same as any other.
		return other != null && this.id != null && this.id.equals(other.id);
	}

	/**
	 * Same id, same current index and the same tracks in the same order.
	 */
	public boolean isEqualTo(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) object;
		// The cheap checks come first; the item-by-item comparison runs only when ids, cursors and
		// sizes agree.
		if (!isSameAs(other) || other.currentIndex != this.currentIndex || other.items.size() != this.items.size()) {
			return false;
		}
		for (int i = 0; i < this.items.size(); i++) {
			if (!AudioItem.areSame(this.items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * Takes a valid index, or -1 for none; other values are ignored.
	 */
	public void setCurrentIndex(int index) {
		// Example: with three items, 5 or -2 leave the cursor where it was.
		if (index == -1 || isValidIndex(index)) {
			this.currentIndex = index;
		}
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * The index of this very item object, or -1.
	 */
	public int indexOf(AudioItem item) {
		if (item == null) {
			return -1;
		}
		for (int i = 0; i < this.items.size(); i++) {
			// Compares identity, not equals: an equal but separate AudioItem gives -1.
			if (this.items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first item with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		if (uri == null) {
			return -1;
		}
		for (int i = 0; i < this.items.size(); i++) {
			// Items with a null uri never match, since equals is called on the given uri.
			if (uri.equals(this.items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == this.currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves the cursor on. At the end of a track (AUTOMATIC) repeat ONE_TRACK stays on the track,
	 * and a playlist whose own advance mode is MANUAL moves only with repeat ALL_TRACKS. Past the
	 * last track the cursor wraps only with repeat ALL_TRACKS. In shuffle mode each track plays
	 * once per round. Returns false when there is no next track; the cursor then stays.
	 */
	public boolean next(AdvanceMode mode) {
		if (this.items.isEmpty()) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC) {
			// At the end of a track with repeat ONE_TRACK, the cursor stays and true is returned,
			// so the same track is current again; a MANUAL call skips this and moves on.
			if (this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
				return true;
			}
			// A playlist whose own advance mode is MANUAL stops at the end of each track, unless
			// it repeats all tracks, in which case it moves on like an automatic one.
			if (this.advanceMode == AdvanceMode.MANUAL && this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
		}
		// A single item never shuffles; it goes through the sequential steps below, where it
		// either ends or wraps to itself.
		if (this.shuffleMode == ShuffleMode.SHUFFLE && this.items.size() > 1) {
			return nextShuffled();
		}
		// Example with three items: from cursor 2 with repeat OFF, next returns false and the
		// cursor stays 2; with ALL_TRACKS it becomes 0; from -1 it becomes 0.
		int index = this.currentIndex + 1;
		if (index >= this.items.size()) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = 0;
		}
		this.currentIndex = index;
		return true;
	}

	/**
	 * Adds the current index to shufflePlayed and picks a random index not in it. When every index
	 * has played, repeat ALL_TRACKS starts a new round that still excludes the current index, so
	 * the pick always differs from the track just played. Without ALL_TRACKS it returns false and
	 * leaves the round full.
	 */
	private boolean nextShuffled() {
		if (isValidIndex(this.currentIndex)) {
			this.shufflePlayed.add(this.currentIndex);
		}
		if (this.shufflePlayed.size() >= this.items.size()) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Example with three items: played {0, 2} and cursor 1 fill the round; with ALL_TRACKS
			// the set becomes {1}, and the pick is 0 or 2.
			this.shufflePlayed.clear();
			if (isValidIndex(this.currentIndex)) {
				this.shufflePlayed.add(this.currentIndex);
			}
		}
		List<Integer> left = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			if (!this.shufflePlayed.contains(i)) {
				left.add(i);
			}
		}
		// left is never empty here: either the round is unfinished, or it was just reset with only
		// the current index marked out of more than one item.
		this.currentIndex = left.get(this.random.nextInt(left.size()));
		return true;
	}

	/**
	 * Moves the cursor back one track; before the first it wraps only with repeat ALL_TRACKS.
	 */
	public boolean previous() {
		if (this.items.isEmpty()) {
			return false;
		}
		// Example with three items: from cursor 0 or -1, previous returns false with repeat OFF
		// and moves to 2 with ALL_TRACKS.
		int index = this.currentIndex - 1;
		if (index < 0) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = this.items.size() - 1;
		}
		this.currentIndex = index;
		return true;
	}

	/**
	 * Builds a playlist from a screen's settings and, optionally, its track arrays as they are.
	 * path becomes the id; ownerClassName is the activity that shows the items.
	 */
	public static class Builder {
		/**
		 * Becomes the playlist id; a null path builds a playlist with no id and registers no
		 * template.
		 */
		public String path;
		public String ownerClassName;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context) {
		}

		/**
		 * Adds one item per entry of the arrays, unexpanded; titles, descriptions and types may
		 * be shorter than files.
		 */
		public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			String[] fileArray = res.getStringArray(files);
			String[] titleArray = res.getStringArray(titles);
			String[] descriptionArray = res.getStringArray(descriptions);
			String[] typeArray = res.getStringArray(types);
			// at turns indices past the end of a shorter array into null, so the files array alone
			// sets how many items are added.
			for (int i = 0; i < fileArray.length; i++) {
				this.items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i), AudioItem.Type.parse(at(typeArray, i))));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(this.path);
			playlist.activityClassName = this.ownerClassName;
			playlist.advanceMode = this.advanceMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			// The builder's list is copied, so items the builder gets later do not reach this
			// playlist; the AudioItem objects themselves are shared.
			playlist.items.addAll(this.items);
			if (this.path != null) {
				// Registers this playlist as the template for its id, replacing any earlier one,
				// so a later Expander.build for the same id copies its settings.
				synchronized (templates) {
					templates.put(this.path, playlist);
				}
			}
			return playlist;
		}
	}

	/**
	 * Turns track arrays into a playlist, fetching each "feed" entry (an RSS podcast feed: one
	 * item per episode) and each "playlist" entry (a .pls file: its File1 as one live stream)
	 * over HTTP; other entries are taken as they are. Runs on the caller's (worker) thread;
	 * cancel() may be called from another thread.
	 */
	public static class Expander {
		/**
		 * PENDING until addTracks starts and RUNNING while it works, then DONE; CANCELLED, set by
		 * cancel from any thread, stops the loops and makes build return null.
		 */
		private enum State {PENDING, RUNNING, DONE, CANCELLED}

		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		/**
		 * The connection now being read, volatile so that cancel on another thread can disconnect
		 * it; null between entries.
		 */
		private volatile URLConnection connection;
		/**
		 * Set by the first failed fetch; it ends the loop in addTracks and makes build return
		 * null.
		 */
		private boolean failed;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isRunning() {
			return this.state == State.RUNNING;
		}

		public boolean isPending() {
			return this.state == State.PENDING;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		public void cancel() {
			this.state = State.CANCELLED;
			URLConnection current = this.connection;
			// Disconnecting the open connection cuts short a fetch in progress; an IOException
			// that follows is not counted as a failure once the state is CANCELLED.
			if (current instanceof HttpURLConnection) {
				((HttpURLConnection) current).disconnect();
			}
		}

		/**
		 * Expands the entries in order; a failed fetch ends the expansion, and build then gives
		 * null.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			this.state = State.RUNNING;
			// The loop ends at the end of the arrays, on cancel, or after the first failure; files
			// alone sets the count, and the other arrays give null where they are shorter.
			for (int i = 0; files != null && i < files.length && !isCancelled() && !this.failed; i++) {
				String file = files[i];
				String entryTitle = at(titles, i);
				String entryDescription = at(descriptions, i);
				AudioItem.Type type = AudioItem.Type.parse(at(types, i));
				try {
					if (type == AudioItem.Type.FEED) {
						addFeed(file, entryTitle);
					} else if (type == AudioItem.Type.PLAYLIST) {
						addStationPlaylist(file, entryTitle, entryDescription);
					} else {
						this.items.add(new AudioItem(file, entryTitle, entryDescription, type));
					}
				} catch (IOException e) {
					// An IOException during a cancel is expected and leaves failed unset.
					if (!isCancelled()) {
						e.printStackTrace();
						this.failed = true;
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					this.failed = true;
				} finally {
					// Cleared after every entry, fetched or not, so a later cancel has no finished
					// connection to disconnect.
					this.connection = null;
				}
			}
			// A cancel during the run keeps the CANCELLED state instead of DONE.
			if (!isCancelled()) {
				this.state = State.DONE;
			}
			return this;
		}

		/**
		 * The expanded playlist, with the settings of the template built for this id; null when
		 * cancelled or when a fetch failed.
		 */
		public Playlist build() {
			if (isCancelled() || this.failed) {
				return null;
			}
			Playlist playlist = new Playlist(this.id);
			Playlist template;
			synchronized (templates) {
				template = templates.get(this.id);
			}
			// Without a template for this id, the playlist keeps the folder and activityKey that
			// the constructor derives from the id, and the default modes.
			if (template != null) {
				playlist.folder = template.folder;
				playlist.activityClassName = template.activityClassName;
				playlist.activityKey = template.activityKey;
				playlist.advanceMode = template.advanceMode;
				playlist.shuffleMode = template.shuffleMode;
				playlist.repeatMode = template.repeatMode;
			}
			// The title and the other metadata come from this Expander, not from the template.
			playlist.title = this.title;
			playlist.creator = this.creator;
			playlist.info = this.info;
			playlist.annotation = this.annotation;
			playlist.image = this.image;
			playlist.items.addAll(this.items);
			return playlist;
		}

		private InputStream open(String url) throws IOException {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Stored before the response code is read, so a cancel during the request can already
			// disconnect it.
			this.connection = connection;
			// Only HTTP connections get the status check; connections for other URL schemes are
			// read as they open.
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				if (code < 200 || code >= 300) {
					http.disconnect();
					throw new IOException("HTTP " + code + " for " + url);
				}
			}
			return connection.getInputStream();
		}

		/**
		 * One item per RSS item with an enclosure: title, description, enclosure url, pubDate
		 * (as given, when DateParser reads it), itunes:duration in seconds, itunes:author (else
		 * the channel's) as artist and the channel title as album.
		 */
		private void addFeed(String url, String entryTitle) throws IOException, XmlPullParserException {
			InputStream in = open(url);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed names such as itunes:duration arrive as one
				// literal name, which the string comparisons below rely on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String channelTitle = null;
				String channelAuthor = null;
				List<AudioItem> episodes = new ArrayList<AudioItem>();
				AudioItem episode = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// An item tag starts a fresh episode, and the tags inside it fill that
						// episode. readText consumes each of them up to its own end tag, so the
						// main loop never sees those end tags.
						if ("item".equals(name)) {
							episode = new AudioItem();
							episode.type = AudioItem.Type.FILE;
						} else if (episode != null) {
							if ("title".equals(name)) {
								episode.title = readText(parser);
							} else if ("description".equals(name)) {
								episode.description = readText(parser);
							} else if ("enclosure".equals(name)) {
								episode.uri = parser.getAttributeValue(null, "url");
							} else if ("pubDate".equals(name)) {
								String date = readText(parser);
								// The raw pubDate text goes into year only when DateParser can
								// read it; an unreadable date leaves year unset.
								if (DateParser.parse(date) != null) {
									episode.year = date;
								}
							} else if ("itunes:duration".equals(name)) {
								episode.duration = parseDuration(readText(parser));
							} else if ("itunes:author".equals(name)) {
								episode.artist = readText(parser);
							}
						} else if (parser.getDepth() == 3) {
							// rss > channel > title: the channel's own elements
							if ("title".equals(name)) {
								// Depth 3 leaves out titles nested deeper in the channel, such as
								// one inside an image element at depth 4; a later channel title
								// overwrites an earlier one.
								channelTitle = readText(parser);
							} else if ("itunes:author".equals(name)) {
								channelAuthor = readText(parser);
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						// Items without an enclosure url are dropped; the url is trimmed before it
						// is kept.
						if (episode.uri != null && episode.uri.trim().length() > 0) {
							episode.uri = episode.uri.trim();
							episodes.add(episode);
						}
						episode = null;
					}
					event = parser.next();
				}
				// Example: a channel titled Morning Talks sets that album on every episode, and
				// with no channel title the array entry's title is used. An episode's own
				// itunes:author wins over the channel's.
				String album = channelTitle != null && channelTitle.length() > 0 ? channelTitle : entryTitle;
				for (AudioItem item : episodes) {
					item.album = album;
					if (item.artist == null || item.artist.length() == 0) {
						item.artist = channelAuthor;
					}
				}
				// A feed cut short by a cancel adds none of its episodes.
				if (!isCancelled()) {
					this.items.addAll(episodes);
				}
			} finally {
				in.close();
			}
		}

		/**
		 * A .pls station playlist: its File1 is the stream of one live-stream item, titled by the
		 * array entry or else by Title1.
		 */
		private void addStationPlaylist(String url, String entryTitle, String entryDescription) throws IOException {
			InputStream in = open(url);
			String file1 = null;
			String title1 = null;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					// Lines are key=value, and keys are compared without regard to case. A line
					// without '=', or one that starts with it, is ignored, and a repeated File1 or
					// Title1 keeps its last value.
					int equals = line.indexOf('=');
					if (equals > 0) {
						String key = line.substring(0, equals).trim();
						String value = line.substring(equals + 1).trim();
						if ("File1".equalsIgnoreCase(key)) {
							file1 = value;
						} else if ("Title1".equalsIgnoreCase(key)) {
							title1 = value;
						}
					}
				}
			} finally {
				in.close();
			}
			// After a cancel, a missing File1 is not an error; the entry simply adds nothing.
			if (isCancelled()) {
				return;
			}
			// A playlist with no File1 throws, which addTracks records as a failed fetch.
			if (file1 == null || file1.length() == 0) {
				throw new IOException("No File1 in " + url);
			}
			// The array title wins; Title1 is used only when that title is null or empty.
			String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title1;
			this.items.add(new AudioItem(file1, itemTitle, entryDescription, AudioItem.Type.STREAM));
		}

		/**
		 * The text of the current element, nested markup skipped; ends on its end tag.
		 */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			StringBuilder text = new StringBuilder();
			// depth counts open elements, starting from the current one. The text of nested
			// elements is kept and only their tags are dropped, e.g. <description>Hi
			// <b>there</b></description> gives "Hi there".
			int depth = 1;
			while (depth > 0) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.START_TAG) {
					depth++;
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
				} else if (event == XmlPullParser.END_DOCUMENT) {
					// A document that ends early returns the text read so far.
					break;
				}
			}
			return text.toString().trim();
		}

		/**
		 * "hh:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
		 */
		static int parseDuration(String text) {
			if (text == null || text.trim().length() == 0) {
				return 0;
			}
			String[] parts = text.trim().split(":");
			if (parts.length > 3) {
				return 0;
			}
			try {
				double seconds = 0;
				for (String part : parts) {
					// Each part multiplies the total so far by 60 and adds itself: 1:02:03 gives
					// ((1 × 60) + 2) × 60 + 3 = 3723 s, 1:30 gives 90 and 12.5 gives 12. An empty
					// part, as in 1::2, throws and gives 0.
					seconds = seconds * 60 + Double.parseDouble(part.trim());
				}
				// Negative or zero totals read 0; the cast drops any fraction.
				return seconds > 0 ? (int) seconds : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files directory, with the time it was
	 * saved. state may be set to CANCELLED from another thread.
	 */
	public static class Storage {
		/**
		 * hasError counts both NOT_FOUND and ERROR. CANCELLED, set from outside, is kept rather
		 * than overwritten by DONE at the end of read or write.
		 */
		public enum State {PENDING, RUNNING, DONE, CANCELLED, NOT_FOUND, ERROR}

		/**
		 * volatile so that a CANCELLED set on another thread is seen by the worker.
		 */
		public volatile State state = State.PENDING;
		/** When the file was written, in ms since the epoch. */
		public long timestamp;
		/**
		 * The playlist to write, or, after a read, the one read.
		 */
		private Playlist playlist;

		public Storage() {
		}

		public Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isRunning() {
			return this.state == State.RUNNING;
		}

		public boolean isPending() {
			return this.state == State.PENDING;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		public boolean hasError() {
			return this.state == State.ERROR || this.state == State.NOT_FOUND;
		}

		/**
		 * A missing file throws FileNotFoundException (state NOT_FOUND); an unreadable one an
		 * IOException (state ERROR).
		 */
		public void read(Context context, String filename) throws IOException {
			// A cancelled Storage reads nothing and keeps its earlier playlist.
			if (isCancelled()) {
				return;
			}
			this.state = State.RUNNING;
			String text;
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				// The whole file is buffered and decoded as UTF-8 before any JSON parsing.
				text = bytes.toString("UTF-8");
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR.
				this.state = State.NOT_FOUND;
				throw e;
			} catch (IOException e) {
				this.state = State.ERROR;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			try {
				JSONObject json = new JSONObject(text);
				// The constructor derives folder and activityKey from the id; the stored values
				// replace them only when those keys are present in the file.
				Playlist result = new Playlist(string(json, "id"));
				result.title = string(json, "title");
				result.creator = string(json, "creator");
				result.info = string(json, "info");
				result.annotation = string(json, "annotation");
				result.image = string(json, "image");
				if (json.has("folder")) {
					result.folder = string(json, "folder");
				}
				result.activityClassName = string(json, "activityClassName");
				if (json.has("activityKey")) {
					result.activityKey = string(json, "activityKey");
				}
				// Unknown or missing mode names fall back to the defaults; e.g. a lowercase
				// "shuffle" gives SEQUENTIAL, because valueOf is case-sensitive.
				result.shuffleMode = parseEnum(ShuffleMode.class, string(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
				result.repeatMode = parseEnum(RepeatMode.class, string(json, "repeatMode"), RepeatMode.OFF);
				result.advanceMode = parseEnum(AdvanceMode.class, string(json, "advanceMode"), AdvanceMode.AUTOMATIC);
				JSONArray array = json.optJSONArray("items");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = string(object, "title");
					item.artist = string(object, "artist");
					item.album = string(object, "album");
					item.year = string(object, "year");
					item.uri = string(object, "uri");
					item.description = string(object, "description");
					item.duration = object.optInt("duration", 0);
					item.type = parseEnum(AudioItem.Type.class, string(object, "type"), AudioItem.Type.FILE);
					result.items.add(item);
				}
				// Goes through setCurrentIndex, so an index outside the items just read leaves the
				// cursor at -1.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				this.timestamp = json.optLong("timestamp", 0L);
				// The playlist is set before the cancel check, so even a read that was cancelled
				// midway leaves it available through toPlaylist.
				this.playlist = result;
			} catch (JSONException e) {
				this.state = State.ERROR;
				// Malformed JSON is rethrown as an IOException, with state ERROR.
				throw new IOException("Unreadable playlist " + filename, e);
			}
			if (!isCancelled()) {
				this.state = State.DONE;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time; the file
		 * is replaced only once it is complete.
		 */
		public void write(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			if (this.playlist == null) {
				this.state = State.ERROR;
				throw new IOException("No playlist to write");
			}
			this.state = State.RUNNING;
			try {
				// The timestamp field and the file get the same time.
				this.timestamp = System.currentTimeMillis();
				Playlist source = this.playlist;
				JSONObject json = new JSONObject();
				json.put("timestamp", this.timestamp);
				// JSONObject.put with a null value leaves the key out, so null fields are absent
				// from the file and read back as null.
				json.put("id", source.id);
				json.put("title", source.title);
				json.put("creator", source.creator);
				json.put("info", source.info);
				json.put("annotation", source.annotation);
				json.put("image", source.image);
				json.put("folder", source.folder);
				json.put("activityClassName", source.activityClassName);
				json.put("activityKey", source.activityKey);
				json.put("shuffleMode", source.shuffleMode != null ? source.shuffleMode.name() : null);
				json.put("repeatMode", source.repeatMode != null ? source.repeatMode.name() : null);
				json.put("advanceMode", source.advanceMode != null ? source.advanceMode.name() : null);
				// The cursor is saved as it is; read checks it again against the items.
				json.put("currentIndex", source.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : source.items) {
					JSONObject object = new JSONObject();
					object.put("title", item.title);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					object.put("uri", item.uri);
					object.put("description", item.description);
					object.put("duration", item.duration);
					object.put("type", item.type != null ? item.type.name() : null);
					array.put(object);
				}
				json.put("items", array);
				File target = new File(context.getFilesDir(), filename);
				// The JSON goes to filename.tmp first and the target is touched only by the
				// rename, so a failed write keeps the old file.
				File temp = new File(context.getFilesDir(), filename + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// A failed rename removes the temporary file and ends in an IOException with state
				// ERROR.
				if (!temp.renameTo(target)) {
					temp.delete();
					throw new IOException("Cannot write " + target);
				}
			} catch (JSONException e) {
				this.state = State.ERROR;
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				this.state = State.ERROR;
				throw e;
			}
			if (!isCancelled()) {
				this.state = State.DONE;
			}
		}

		/**
		 * The playlist read last (or the one given to the constructor).
		 */
		public Playlist toPlaylist(Context context) {
			return this.playlist;
		}

		private static String string(JSONObject json, String key) {
			// isNull is true both for a missing key and for JSON null, so both give null; other
			// values, numbers included, come back as text.
			return json.isNull(key) ? null : json.optString(key);
		}

		/**
		 * Maps a name to its constant with Enum.valueOf; a null or unknown name gives the
		 * fallback.
		 */
		private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
			if (name != null) {
				try {
					return Enum.valueOf(type, name);
				} catch (IllegalArgumentException e) {
					// an unknown name keeps the fallback
				}
			}
			return fallback;
		}
	}

	private static String at(String[] array, int index) {
		// Array access that accepts a null array or any index: both cases give null instead of
		// throwing.
		return array != null && index >= 0 && index < array.length ? array[index] : null;
	}
}
