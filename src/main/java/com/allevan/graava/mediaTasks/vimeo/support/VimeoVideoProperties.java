package com.allevan.graava.mediaTasks.vimeo.support;

/**
 * Name, description and privacy (a VimeoPrivacy value) set on a video after its upload.
 */
public class VimeoVideoProperties {
    private String name;
    private String description;
    private String privacy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }
}
