package com.brivonex.dsbrowser.gui.util;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the work the program does on the DS3 server. */
public abstract class Ds3Task {
    private static final Logger LOG = LoggerFactory.getLogger(Ds3Task.class);

    /** Why the task failed, as shown to the user. */
    protected String errorMsg;

    /** Does the work, giving a result when it succeeded. */
    protected abstract Optional<String> call() throws IOException;

    /** Runs the task and returns whether it succeeded; on failure {@link #getErrorMsg()} says why. */
    public boolean run() {
        try {
            return call().isPresent();
        } catch (final IOException e) {
            LOG.warn("{} failed: {}", getClass().getSimpleName(), e.getMessage());
            return false;
        }
    }

    /** Why the task failed. */
    public String getErrorMsg() {
        return errorMsg;
    }
}
