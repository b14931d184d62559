/*
 * Runs every AudioScreenTest case against the Audio584937 screen, its title and its track titles.
 */
package com.mivorio.dev842139.app1023827;

public class Audio584937Test extends AudioScreenTest<Audio584937> {
    public Audio584937Test() {
        super(Audio584937.class, R.string.Audio584937_activity_title, R.array.Audio584937_track_titles);
    }
}
