package com.mivorio.dev842139.app1023827;

/** The tags read from a track's file; a missing tag is "". */
public class AudioItemInfo {

    public final String artist;
    public final String album;
    public final String year;

    public AudioItemInfo(String artist, String album, String year) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
