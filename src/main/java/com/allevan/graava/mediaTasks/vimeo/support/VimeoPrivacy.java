package com.allevan.graava.mediaTasks.vimeo.support;

/**
 * Constants for the privacy types that videos posted to Vimeo can have
 */
public class VimeoPrivacy {

    /**
     * This represents a public video (anybody can view)
     */
    public static final String ANYBODY = "anybody";

    /**
     * This represents a private video
     */
    public static final String NOBODY = "nobody";
}
