/*
 * Resolves an audio content URI through the media store into a music item picked by the user. It
 * queries a fixed set of audio columns, reads only the first matching row, and closes the cursor
 * in a finally block.
 */
package com.allevan.graava.utils.music;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.allevan.graava.uiModel.music.MusicFromUser;
import com.allevan.graava.uiModel.music.MusicItem;

public class MusicLoader {

    /**
     * Columns requested from the resolver; every column read below must be listed here or
     * getColumnIndexOrThrow fails.
     */
    private static final String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION};

    /**
     * Builds a MusicFromUser from the first row the resolver returns for uri, or returns null if
     * no row matches. Throws IllegalArgumentException if a queried column is absent.
     */
    public static MusicItem getMusicItemFromURI(Context context, Uri uri) {
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);

        // loadInBackground runs the query synchronously on the calling thread, so this method
        // belongs off the main thread.
        Cursor cursor = loader.loadInBackground();
        try {
            // Column indexes depend only on the projection, so they are resolved before moving to
            // a row.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

            if (!cursor.moveToFirst()) {
                return null;
            }

            String artistName = cursor.getString(artistColumn);
            String songTitle = cursor.getString(titleColumn);
            String path = cursor.getString(column_index);
            long duration = cursor.getLong(durationColumn);

            // return result
            return new MusicFromUser(artistName, songTitle, path, duration);
        } finally {
            cursor.close();
        }
    }

}
