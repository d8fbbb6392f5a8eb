package com.renranor.ivy.networking;

/**
 * The outcome of a network operation: a status ("OK" or "ERROR") and a message for the user.
 * getStatus returns the very string it was given.
 */
public class NetworkStatusMessage {

    private final String status;
    private final String message;

    public NetworkStatusMessage(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
