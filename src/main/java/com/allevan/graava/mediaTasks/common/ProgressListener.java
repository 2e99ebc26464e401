package com.allevan.graava.mediaTasks.common;

/**
 * Receives progress and the final result of one socials upload.
 */
public interface ProgressListener {
    /**
     * This method refreshes the progress for socials
     * @param num number of bytes transferred
     * @param size total file size
     */
    void transferred(long num, long size);

    /**
     * this method called upon the completion of socials upload
     * @param result upload result of current socials
     */
    void complete(ShareTaskResult result);
}
