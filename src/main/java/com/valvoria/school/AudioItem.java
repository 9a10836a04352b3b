/*
 * Describes one track and classifies it by uri and type: where it plays from (asset, local file,
 * content uri or network) and whether the cache can store it. Identity goes by uri, with a shared
 * empty sentinel that matches nothing. It travels between components as a Parcelable, so its read
 * and write order must match field for field.
 */
package com.valvoria.school;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a station stream, a podcast episode, a file or a bundled asset.
 * duration is in seconds (0 when unknown); year holds the date string as the source gives it
 * (an RSS pubDate for podcast episodes).
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as named by the type strings of the track arrays ("feed", "playlist",
	 * "stream", "file", "asset"). FEED and PLAYLIST entries are expanded into their items.
	 */
	public enum Type {
		FEED, PLAYLIST, STREAM, FILE, ASSET;

		/**
		 * True for a station's live stream, which has no end and cannot be downloaded.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Parses a type string of the track arrays; an unknown or empty one is a plain FILE.
		 */
		public static Type parse(String name) {
			if (name != null) {
				// Example: " Stream " becomes stream and parses as STREAM, while "file", "mp3" and
				// "" all give FILE.
				String key = name.trim().toLowerCase(java.util.Locale.US);
				if ("feed".equals(key)) {
					return FEED;
				} else if ("playlist".equals(key)) {
					return PLAYLIST;
				} else if ("stream".equals(key)) {
					return STREAM;
				} else if ("asset".equals(key)) {
					return ASSET;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public int duration;
	/**
	 * Defaults to FILE, and the four-argument constructor also maps a null type to FILE.
	 */
	public Type type = Type.FILE;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.FILE;
	}

	protected AudioItem(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them, so changing one means
		// changing both.
		this.title = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		this.uri = in.readString();
		this.description = in.readString();
		this.duration = in.readInt();
		String typeName = in.readString();
		// valueOf throws on a name that is not a Type constant; null, which is what a missing type
		// was written as, means FILE.
		this.type = typeName != null ? Type.valueOf(typeName) : Type.FILE;
	}

	/**
	 * A sentinel for "no track": it matches no item, itself included.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Same track: both have the same non-empty uri. The empty sentinel matches nothing.
	 */
	public boolean isSameAs(AudioItem other) {
		// Compared by reference, so an AudioItem with no fields set is not the sentinel; it is
		// compared by uri.
		if (other == null || this == EMPTY || other == EMPTY) {
			return false;
		}
		// Two items with a null or empty uri never match.
		return this.uri != null && this.uri.length() > 0 && this.uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Guards against a null a; a null b gives false through isSameAs.
		return a != null && a.isSameAs(b);
	}

	/**
	 * An http or https uri.
	 */
	public boolean isWebUrl() {
		if (this.uri == null) {
			return false;
		}
		String lower = this.uri.trim().toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isRemote() {
		return isWebUrl();
	}

	/**
	 * A remote track with an end, which the audio cache can store.
	 */
	public boolean isCacheable() {
		// Example: an https episode of type FILE is cacheable, while the same URL with type STREAM
		// is not.
		return isRemote() && !isStream();
	}

	public boolean isDownloadable() {
		return isCacheable();
	}

	/**
	 * Playable without the network: a local file, a content uri or a bundled asset.
	 */
	public boolean isOffline() {
		return isFile() || isContent() || isAsset();
	}

	/**
	 * A file bundled in the app's assets (its uri is relative to the playlist folder).
	 */
	public boolean isAsset() {
		// The asset prefix makes an item an asset whatever its type says.
		return this.type == Type.ASSET
				|| (this.uri != null && this.uri.startsWith("file:///android_asset/"));
	}

	/**
	 * A local file: a file:// uri or an absolute path.
	 */
	public boolean isFile() {
		if (this.uri == null || isAsset()) {
			return false;
		}
		// Unlike isWebUrl, these prefixes are matched case-sensitively and without trimming.
		return this.uri.startsWith("file://") || this.uri.startsWith("/");
	}

	public boolean isContent() {
		return this.uri != null && this.uri.startsWith("content://");
	}

	/**
	 * A station's live stream.
	 */
	public boolean isStream() {
		return this.type != null && this.type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.uri);
		dest.writeString(this.description);
		dest.writeInt(this.duration);
		// A null type is written as null and read back as FILE.
		dest.writeString(this.type != null ? this.type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
