/*
 * Looks up a single enabled tax import template in "sitbs_taxtemplate" that matches a tax group
 * and a scene. It returns the header id, name and header line count together with the entry rows
 * that describe each import column and its tax item.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 个税模板数据库交互助手
 */
public class TaxImportExportTmpDBHelper {

    private TaxImportExportTmpDBHelper() {

    }

    /**
     * @description 按税种和场景查询一条已启用的个税导入模板
     * @param taxGroup - 税种
     * @param scene - 场景
     * @return {@link DynamicObject} 个税导入模板
     */
    public static DynamicObject queryOneTemplateForTaxImport(Object taxGroup, Object scene) {
        String selectProperties = "" + "id, name,"
                + "entryentity.isonly, entryentity.importfield, entryentity.seq, entryentity.fieldkey, entryentity.taxitem,entryentity.taxitem.name,entryentity.taxitem.enable,entryentity.ismustinput,headerlinenumber";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        // All three conditions are ANDed, so a template must be enabled ("1") and match both the
        // given tax group and the given scene.
        QFilter qFilter = new QFilter("enable", "=", "1");
        // 类别
        qFilter.and("taxgroup", "=", taxGroup);
        qFilter.and("scene", "=", scene);
        QFilter[] qFilters = {qFilter};
        return helper.queryOne(selectProperties, qFilters);
    }

}
