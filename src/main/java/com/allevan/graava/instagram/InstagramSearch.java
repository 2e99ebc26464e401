package com.allevan.graava.instagram;

public abstract class InstagramSearch {
    /**
     * Set by callers. Responses that arrive after it is set are dropped rather than passed to the
     * listener.
     */
    public boolean cancelled;
    /**
     * Search index is an unique identifier for the search.
     */
    public int index = 0;
    /**
     * Internal iterator to generate search indexes.
     */
    static int globalIndex = 0;

    /**
     * Current search state.
     */
    boolean completed = false;
    String errorMessage = null;

    /**
     * Each new search takes the next value of the shared counter, so the first search gets index
     * 1.
     */
    InstagramSearch() {
        cancelled = false;
        globalIndex++;
        index = globalIndex;
    }

    /**
     * @return error string or null
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return true if there are no more data to retrieve
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Continue the current search.
     *
     * @param client   an instance of InstagramAPI
     * @param listener an InstagramAPIListener implementation
     * @return Continue link for the search or null if it is completed
     */
    public abstract InstagramSearch continueSearch(InstagramAPI client, InstagramAPIListener listener);
}
