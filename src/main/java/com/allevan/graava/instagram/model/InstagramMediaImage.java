/*
 * Holds one image's URL and pixel size, filled by Gson or by InstagramMedia.
 */
package com.allevan.graava.instagram.model;

public class InstagramMediaImage {
    String url;
    int width;
    int height;
}
