/*
 * Checks the field-code row of an uploaded sheet against the template's import entities, and
 * stores each data row unchanged in a JSON object keyed by its row number.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.business.taxfile.imports.entity.ImportEntity;
import kd.sit.itc.business.taxfile.imports.entity.ImportField;

/**
 * @description 个税结果导入数据映射
 */
public class TaxResultImportEntityMapping {

    private static Log log = LogFactory.getLog(TaxResultImportEntityMapping.class);

    /**
     * Every field of every entity must find its exact template code in its own column. An empty
     * row or the first mismatch aborts the whole import with a KDBizException. Sheet columns that
     * no field names are not checked.
     */
    public static void resolveFieldCodeRow(SheetHandler.ParsedRow parsedRow, List<ImportEntity> importEntities) {
        if (parsedRow.isEmpty()) {
            log.error("数据模板格式错误:数据模板中字段信息为空。");
            throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "", ""));
        }
        Map<Integer, String> data = parsedRow.getData();
        // 解析字段编码行自身校验
        for (ImportEntity entity : importEntities) {
            List<ImportField> fieldList = entity.getImportFieldList();
            for (ImportField field : fieldList) {
                Integer colNum = field.getColNum();
                // The lookup is by the field's column number, so codes placed in the wrong column
                // also count as a mismatch.
                String excelFieldCode = data.get(colNum);
                String templateFieldCode = field.getFieldCode();
                if (!StringUtils.equals(templateFieldCode, excelFieldCode)) {
                    log.error("数据模板格式错误:模板字段编码 {}, 与系统 {} 不一致。", templateFieldCode, excelFieldCode);
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "", ""),
                        excelFieldCode, templateFieldCode));
                }
            }
        }
    }

    /**
     * Stores the row's column-to-value map under its row number as a string key, so a second row
     * with the same number replaces the first. The returned set is created empty and nothing is
     * added to it here.
     */
    public static Set<String> resolveDataRow(SheetHandler.ParsedRow parsedRow, JSONObject data, TaxResultImportConfig conf) {
        Set<String> logs = new HashSet<>();
        Map<Integer, String> rowData = parsedRow.getData();
        data.put(String.valueOf(parsedRow.getRowNum()), rowData);
        return logs;
    }

}
