package com.brivonex.dsbrowser.api.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Tells which version the build stamped into build.properties. */
public class BuildInfoService {
    private final Properties buildInfo = new Properties();

    /** Reads the build information stamped at build time. */
    public BuildInfoService() {
        try (final InputStream inputStream = BuildInfoService.class.getResourceAsStream("/build.properties")) {
            if (inputStream != null) {
                buildInfo.load(inputStream);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The version of this build. */
    public String getBuildVersion() {
        return buildInfo.getProperty("version");
    }
}
