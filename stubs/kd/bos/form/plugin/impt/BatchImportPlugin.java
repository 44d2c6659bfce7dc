// Stand-in for the Cosmic platform's BatchImportPlugin: the import framework's plugin base, giving key fields and import type.
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {

    public String getDefaultKeyFields() {
        return "";
    }

    public String getDefaultImportType() {
        return "new";
    }
}
