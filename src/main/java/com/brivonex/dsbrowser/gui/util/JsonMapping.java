package com.brivonex.dsbrowser.gui.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes the program's JSON files through one shared mapper. */
public final class JsonMapping {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonMapping() {
    }

    /** Reads a value of the given type from JSON. */
    public static <T> T fromJson(final InputStream inputStream, final Class<T> type) throws IOException {
        return MAPPER.readValue(inputStream, type);
    }

    /** Writes the value as JSON. */
    public static void toJson(final OutputStream outputStream, final Object value) throws IOException {
        MAPPER.writeValue(outputStream, value);
    }
}
