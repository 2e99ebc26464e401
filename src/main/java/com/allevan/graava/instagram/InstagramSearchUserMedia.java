/*
 * Keeps the max id of the next page of the user's own media, so continuing asks InstagramAPI for
 * exactly that page.
 */
package com.allevan.graava.instagram;

public class InstagramSearchUserMedia extends InstagramSearch {
    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    private String maxId;

    public InstagramSearchUserMedia(String maxId, boolean completed) {
        super();
        this.maxId = maxId;
        this.completed = completed;
    }

    @Override
    public InstagramSearch continueSearch(InstagramAPI client, InstagramAPIListener listener) {
        return client.getUserMedia(maxId, listener);
    }
}
