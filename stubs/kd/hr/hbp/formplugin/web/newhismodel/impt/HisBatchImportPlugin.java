// Stand-in for the HR base's HisBatchImportPlugin: the import plugin of history-model entities; the platform's import flow (BatchImportPlugin) reads and saves the records.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class HisBatchImportPlugin extends BatchImportPlugin {
}
