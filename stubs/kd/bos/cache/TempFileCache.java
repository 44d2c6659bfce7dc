// Stand-in for the Cosmic platform's TempFileCache: temporary files under the temp folder, reached by URL.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Arrays;

import kd.bos.host.Files;

public class TempFileCache {

    public String saveAsUrl(String name, byte[] data, int length) {
        return Files.store(name, Arrays.copyOf(data, length));
    }

    public InputStream getInputStream(String url) {
        return Files.open(url);
    }
}
