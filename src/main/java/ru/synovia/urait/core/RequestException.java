package ru.synovia.urait.core;

/**
 * The app's request error. It is the reader's RequestException, so CODE_ERROR_NO_INTERNET (1000),
 * code and serverIsNotAvailable mean the same in both parts.
 */
public class RequestException extends com.gallelio.ui.folio.core.RequestException {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, boolean serverIsNotAvailable) {
        super(message, serverIsNotAvailable);
    }

    public RequestException(String message, int code) {
        super(message, code);
    }
}
