package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: empties the store and seeds it from JSON text (single quotes stand for double quotes).
 */
public final class Seeds {

    private Seeds() {
    }

    /**
     * The store is cleared first so that records from an earlier test never mix with this seed.
     */
    public static void load(String json) {
        DataStore.clear();
        try {
            // Every apostrophe becomes a double quote, so seeded text values cannot contain an
            // apostrophe.
            DataStore.seed(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
