/*
 * Supplies a workbook generator for tax file export that builds nothing: generate ignores its
 * parameters and returns null.
 */
package kd.sit.itc.business.taxfile.imports;

import java.util.Map;

import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

public class WorkbookTaxFileExport implements WorkbookInfoGenerator {
    /**
     * 暂未生成导出WorkbookInfo，返回null
     */
    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        return null;
    }
}
