/*
 * Checks how BaseDataSync maps a code to a DataSync implementation. The default code gives the
 * default implementation, whose handleData returns null for null input, and blank or unknown codes
 * give null.
 */
package kd.sit.itc.business.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import kd.sit.itc.business.api.DataSync;

class BaseDataSyncTest {

    @Test
    void defaultCodeGivesTheDefaultAndBlankGivesNull() {
        DataSync service = BaseDataSync.getService("DEFAULT_DATASYNC");
        assertEquals(DefaultDataSyncImpl.class, service.getClass());
        assertNull(service.handleData(null, null));
        assertNull(BaseDataSync.getService(" "));
        assertNull(BaseDataSync.getService("UNKNOWN"));
    }

    @Test
    void loadingTheDefaultFirstKeepsTheMap() throws Exception {
        URL classes = DataSync.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // A fresh loader whose parent is the platform loader initialises both classes anew, with
        // DefaultDataSyncImpl initialised before BaseDataSync. The lookup must still return the
        // default class from that loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> defaultImpl = Class.forName(DefaultDataSyncImpl.class.getName(), true, loader);
            Object service = Class.forName(BaseDataSync.class.getName(), true, loader)
                    .getMethod("getService", String.class).invoke(null, "DEFAULT_DATASYNC");
            assertSame(defaultImpl, service.getClass());
        } finally {
            // Restores the thread's loader so later tests on this thread are unaffected.
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
