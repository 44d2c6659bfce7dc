// Host part of the stand-in platform: files kept under the system temp folder, reached by their file: URL.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Files {

    private Files() {
    }

    /**
     * Writes the bytes into a new folder under the temp folder as the named file and gives its URL.
     */
    public static String store(String name, byte[] data) {
        try {
            Path file = java.nio.file.Files.createTempDirectory("sit-file").resolve(Paths.get(name).getFileName().toString());
            java.nio.file.Files.write(file, data);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream open(String url) {
        try {
            return java.nio.file.Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
