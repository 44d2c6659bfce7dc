/*
 * Plain holder for the tax-information export; it stores and returns what it is given with no
 * checks, and each field stays null until its setter runs.
 */
package kd.sit.itc.business.taxfile.exportDTO;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 任务名称：导出涉税信息
 *
 **/
public class TaxReportExportDTO {


    private Map<String, DynamicProperty> dynamicPropertyMap;

    /**
     * Tax item rows as DynamicObject records; the setter keeps the caller's list by reference, so
     * later changes to that list show through the getter.
     */
    private List<DynamicObject> taxItemDyLists;

    /**
     * Held as one string rather than a collection.
     */
    private String exportNotTaxItemFileds;

    public Map<String, DynamicProperty> getDynamicPropertyMap() {
        return dynamicPropertyMap;
    }

    public void setDynamicPropertyMap(Map<String, DynamicProperty> dynamicPropertyMap) {
        this.dynamicPropertyMap = dynamicPropertyMap;
    }

    public List<DynamicObject> getTaxItemDyLists() {
        return taxItemDyLists;
    }

    public void setTaxItemDyLists(List<DynamicObject> taxItemDyLists) {
        this.taxItemDyLists = taxItemDyLists;
    }

    public String getExportNotTaxItemFileds() {
        return exportNotTaxItemFileds;
    }

    public void setExportNotTaxItemFileds(String exportNotTaxItemFileds) {
        this.exportNotTaxItemFileds = exportNotTaxItemFileds;
    }
}
