/*
 * Adapts the report service interface for the application key "itc" and passes record cloning
 * straight to TaxTaskGuideServiceHelper.
 */
package kd.sit.itc.business.taxtaskguide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.api.SitAppReportService;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

/**
 * 个税应用的报表服务：复制个税任务操作记录
 */
public class ItcSitAppReportServiceImpl implements SitAppReportService {

    @Override
    public String appId() {
        return "itc";
    }

    @Override
    public DynamicObject cloneTaxTaskRecord(DynamicObject taxTaskRecord, TaxTaskGuideOpEnum opEnum) {
        // Returns whatever the helper returns, unchanged.
        return TaxTaskGuideServiceHelper.cloneTaxTaskRecord(taxTaskRecord, opEnum);
    }
}
