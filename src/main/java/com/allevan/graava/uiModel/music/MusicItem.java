/*
 * Contract for playable tracks: title, artist, duration in milliseconds and file path.
 */
package com.allevan.graava.uiModel.music;

public interface MusicItem extends MusicListItem {
	String getTitle();

	String getArtist();

	long getDurationInMilliseconds();

	String getPath();
}
