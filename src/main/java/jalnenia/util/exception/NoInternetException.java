/*
 * An IOException subtype for signalling that no network connection is available; each constructor
 * only passes its message and cause on to IOException.
 */
package jalnenia.util.exception;

import java.io.IOException;

public class NoInternetException extends IOException {
    public NoInternetException() {
    }

    public NoInternetException(String detailMessage) {
        super(detailMessage);
    }

    public NoInternetException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoInternetException(Throwable cause) {
        super(cause);
    }
}
