package com.brivonex.dsbrowser.gui.services.sessionStore;

import com.brivonex.ds3client.Ds3Client;

/** A session with the DS3 server. */
public class Session {
    private final Ds3Client client;

    /** A session that talks to the server through the client. */
    public Session(final Ds3Client client) {
        this.client = client;
    }

    /** The client that talks to the server. */
    public Ds3Client getClient() {
        return client;
    }
}
