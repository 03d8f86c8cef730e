package com.zalvivik.dubai.utils;

/**
 * A failed server call: the server's meta message, or the general network message.
 */
public class KoiError {

    public static final String KOI_GENERAL_NETWORK_ERROR_MESSAGE = "Unable to reach the server. Please check your network connection and try again.";

    private final String message;

    public KoiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
