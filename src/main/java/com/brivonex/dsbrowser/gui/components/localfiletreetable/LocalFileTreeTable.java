package com.brivonex.dsbrowser.gui.components.localfiletreetable;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** The local file table: the folder it shows and that folder's rows. */
public class LocalFileTreeTable {
    /** Label of the drive overview, which lists the file-system roots. */
    public static final String MY_COMPUTER = "My Computer";

    private String directory = System.getProperty("user.home");

    /** One entry of the folder shown; size is 0 for a folder. */
    public record Row(String name, boolean folder, long size) {
    }

    /** The folder shown. */
    public String getDirectory() {
        return directory;
    }

    /** Opens typed text, returning the failure message, or null when the folder was opened or left as it was. */
    public String open(final String typed) {
        final LocalPathResolver.Opened opened = LocalPathResolver.resolve(typed, MY_COMPUTER, Files::isDirectory, Files::isRegularFile);
        if (opened.failure != null) {
            return opened.failure;
        }
        if (!opened.unchanged) {
            directory = opened.directory;
        }
        return null;
    }

    /** The entries of the folder shown, by name; the file-system roots for the drive overview. */
    public List<Row> rows() throws IOException {
        final List<Row> rows = new ArrayList<>();
        if (MY_COMPUTER.equals(directory)) {
            for (final Path root : FileSystems.getDefault().getRootDirectories()) {
                rows.add(new Row(root.toString(), true, 0L));
            }
            return rows;
        }
        try (final Stream<Path> children = Files.list(Paths.get(directory))) {
            for (final Path child : (Iterable<Path>) children::iterator) {
                final boolean folder = Files.isDirectory(child);
                rows.add(new Row(child.getFileName().toString(), folder, Files.isRegularFile(child) ? Files.size(child) : 0L));
            }
        }
        rows.sort(Comparator.comparing(Row::name));
        return rows;
    }
}
