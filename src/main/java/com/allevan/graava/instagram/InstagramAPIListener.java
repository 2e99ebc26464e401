package com.allevan.graava.instagram;

import com.allevan.graava.instagram.model.InstagramMedia;

/**
 * Gets both pages and failures. When media is null, read the reason from search.getErrorMessage().
 */
public interface InstagramAPIListener {
    /**
     * Callback to handle the instagram response.
     *
     * @param media  instagram media list or null in case of error
     * @param search search state: continue or stop
     */
    void onResponse(InstagramMedia[] media, InstagramSearch search);
}
