// Stand-in for the Cosmic platform's FileItem: a file to upload, with its name, path and content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String name;

    private final InputStream inputStream;

    /**
     * The path is dropped in this stub, unlike the platform's FileItem, which keeps it for
     * getPath.
     */
    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
