/*
 * Carries the error type and message from a response's meta block, read by Gson from error_type
 * and error_message.
 */
package com.allevan.graava.instagram.model;

import com.google.gson.annotations.SerializedName;

public class InstagramMetaResponse {
    @SerializedName("error_type")
    public String errorType;
    @SerializedName("error_message")
    public String errorMessage;
}
