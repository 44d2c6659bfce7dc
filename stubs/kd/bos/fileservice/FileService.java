// Stand-in for the Cosmic platform's FileService: files uploaded to and read from the temp folder by URL.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.host.Files;

public class FileService {

    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            return Files.store(item.getName(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        return Files.open(url);
    }
}
