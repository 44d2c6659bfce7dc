// Stand-in for the Cosmic platform's FileNameUtils: the storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {

    public static String getExportFileName(String tenantId, String accountId, String appId, String name, String fileName) {
        return String.join("/", tenantId, accountId, appId, name, fileName);
    }
}
