package com.velnemex.fransat.util.zapping.nc.autobahn;

/**
 * A connection that could not be made.
 */
public class WebSocketException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the underlying failure, such as a malformed URI.
     */
    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
