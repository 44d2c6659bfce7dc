/*
 * Sets batch import of accumulated results to match rows on tax file, accumulator and instance
 * number, defaulting to the "overridenew" import type.
 */
package kd.sit.itc.business.accresult;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * @Description 累计结果导入
 */
public class AccResultBatchImportPlugin extends BatchImportPlugin {

    @Override
    public String getDefaultKeyFields() {
        return "taxfile,accumulator,instancenum";
    }

    @Override
    public String getDefaultImportType() {
        return "overridenew";
    }
}
