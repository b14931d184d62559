package com.mivorio.dev842139.app1023827;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so the screens can keep it in their saved state and hand it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the track_types arrays ("asset", "remote", "stream").
     */
    public enum TrackType {
        // A file in the app's assets, relative to the playlist's audioFolder.
        ASSET,
        // A downloadable file at a URL; it can be cached.
        REMOTE,
        // A live stream at a URL; it is never downloaded and its info comes from the stream server.
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Parses a track_types entry, ignoring case. A missing or unknown entry falls back on the
         * file: an http(s) URL is REMOTE, anything else an ASSET.
         */
        public static TrackType of(String name, String file) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return file != null && file.matches("(?i)https?://.*") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

    /** Asset path, file or URL; also the cache key. */
    public final String uri;
    public final String title;
    public final String description;
    /** Tag values for the share text; may be null. */
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** Stands for "no current item"; its empty uri matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: equal uris. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
