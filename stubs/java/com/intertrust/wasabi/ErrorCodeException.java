/*
 * Stand-in for the DRM runtime's error (part of the stand-in for a DRM licence service, which
 * always refuses). It is checked: the calls that can fail declare it.
 */
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {

    private final int errorCode;

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
