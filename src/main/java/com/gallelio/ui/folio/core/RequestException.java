package com.gallelio.ui.folio.core;

/**
 * Carries an API failure message plus optional details. BaseApi sets serverIsNotAvailable for
 * unreachable hosts, timeouts and "error server" messages.
 */
public class RequestException extends Exception {
    public boolean serverIsNotAvailable;
    /**
     * BaseApi uses this value as code when the device has no connectivity.
     */
    public static int CODE_ERROR_NO_INTERNET=1000;
    public int code;
    public int errorCode;

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, boolean serverIsNotAvailable) {
        super(message);
        this.serverIsNotAvailable = serverIsNotAvailable;
    }

    public RequestException(String message, int code) {
        super(message);
        this.code = code;
    }

    public RequestException(String message, int code, int errorCode) {
        super(message);
        this.code = code;
        this.errorCode = errorCode;
    }
}
