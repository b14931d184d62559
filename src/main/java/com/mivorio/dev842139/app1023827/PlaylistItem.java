package com.mivorio.dev842139.app1023827;

/**
 * The status of a live stream's server, as its 7.html page gives it: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class PlaylistItem {

    private static final PlaylistItem EMPTY = new PlaylistItem(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 means the stream is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments are in the order of the 7.html fields. */
    public PlaylistItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                        int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** One shared instance for "no stream info"; callers compare with ==. */
    public static PlaylistItem empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
