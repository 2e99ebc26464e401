/*
 * Lists the share targets, each with a display name.
 */
package com.allevan.graava.utils;

public enum SocialMediaType {
    Facebook("Facebook"),
    Instagram("Instagram"),
    YouTube("YouTube"),
    Vine("Vine"),
    Snapchat("Snapchat"),
    Vimeo("Vimeo"),
    Twitter("Twitter"),
    GooglePlus("Google Plus"),
    WhatsApp("WhatsApp"),
    Local("Local"),
    More("More");

    /**
     * Display text can differ from the constant, as GooglePlus gives "Google Plus"; toString()
     * still returns the constant name.
     */
    private String name;

    SocialMediaType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

}
