/*
 * Runs off the main thread to delete files in the app's music folder that no recent item refers
 * to. It reloads the recent list, gathers the paths of app-provided items into a set, then removes
 * every folder entry whose absolute path is not in that set.
 */
package com.allevan.graava.utils.music;

import android.content.Context;
import android.os.AsyncTask;

import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicListItem;
import com.allevan.graava.utils.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadedMusicCleanupTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public DownloadedMusicCleanupTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reloaded before reading so getRecentItems returns the list just loaded with mContext.
        MusicManager.getInstance().loadRecentItems(mContext);
        List<MusicListItem> recentItems = MusicManager.getInstance().getRecentItems();

        Set<String> recentItemsSet = new HashSet<>();

        for (MusicListItem item: recentItems) {
            if (item instanceof MusicFromApp) {
                recentItemsSet.add(((MusicFromApp) item).getPath());
            }
        }

        File musicFolder = new File(FileUtils.getMusicFolderPath(mContext));
        File[] files = musicFolder.listFiles();

        if (files != null) {
            for (File file : files) {
                // Matching is exact string equality, so a kept path must be stored in the same
                // absolute form that getAbsolutePath returns here.
                if (!recentItemsSet.contains(file.getAbsolutePath())) {
                    // Remove from the disk
                    file.delete();
                }
            }
        }

        return null;
    }

}
