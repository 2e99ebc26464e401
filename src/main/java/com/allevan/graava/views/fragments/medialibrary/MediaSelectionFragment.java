/*
 * Base for fragments that keep a media selection and report changes to one listener, held through
 * a WeakReference so this fragment does not keep it reachable.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.support.v4.app.Fragment;

import com.allevan.graava.model.media.MediaItem;
import com.allevan.graavaengine.model.EngineMedia;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class MediaSelectionFragment extends Fragment {

    protected WeakReference<MediaSelectionListener> listener;

    public void setListener(MediaSelectionListener listener) {
        this.listener = new WeakReference<MediaSelectionListener>(listener);
    }

    protected void notifyListenerOfSelectionChanged() {
        // Does nothing when no listener was set or it has already been collected.
        if (listener != null && listener.get() != null) {
            listener.get().onMediaSelectionChanged();
        }
    }

    abstract public void clearSelection();

    abstract public List<? extends MediaItem> getSelectedItems();

    abstract public int countSelectedItems(EngineMedia.MediaType type);

    public interface MediaSelectionListener {

        void onMediaSelectionChanged();
    }
}
