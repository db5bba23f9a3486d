package com.brivonex.dsbrowser.gui.services.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists the published version the user chose to skip. */
class SkippedUpdateStore {
    private static final Logger LOG = LoggerFactory.getLogger(SkippedUpdateStore.class);
    private final Path file = Paths.get(System.getProperty("user.home"), ".dsbrowser", "skipped-update.txt");

    /** The skipped version, or "" when none is saved or the file cannot be read. */
    String read() {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : "";
        } catch (final IOException e) {
            LOG.warn("Could not read the skipped version from {}", file, e);
            return "";
        }
    }

    /** Saves the skipped version ("" clears it). */
    void write(final String version) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, version, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LOG.warn("Could not save the skipped version to {}", file, e);
        }
    }
}
