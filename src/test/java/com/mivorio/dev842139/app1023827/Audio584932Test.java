/*
 * Runs every AudioScreenTest case against the Audio584932 screen, its title and its track titles.
 */
package com.mivorio.dev842139.app1023827;

public class Audio584932Test extends AudioScreenTest<Audio584932> {
    public Audio584932Test() {
        super(Audio584932.class, R.string.Audio584932_activity_title, R.array.Audio584932_track_titles);
    }
}
