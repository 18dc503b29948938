package com.admarvel.android.util;

import java.io.IOException;

/**
 * Exception thrown when encoded data is corrupted.
 *
 */
public class Base64DataException extends IOException {
    /**
     * 
     * @param msg - Error message
     */
    public Base64DataException(String msg) {
        // Passes the message to IOException, so callers that catch IOException also catch this.
        super(msg);
    }
}
