// Stand-in for the SIT base's SitAppReportService: a SIT app's report service, found by app through ServiceLoader.
package kd.sit.sitbp.business.api;

import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

public interface SitAppReportService {

    String appId();

    DynamicObject cloneTaxTaskRecord(DynamicObject taxTaskRecord, TaxTaskGuideOpEnum opEnum);

    static SitAppReportService lookUpSitAppReportService(String appId) {
        for (SitAppReportService service : ServiceLoader.load(SitAppReportService.class)) {
            if (service.appId().equals(appId)) {
                return service;
            }
        }
        throw new KDBizException("no SitAppReportService of app " + appId);
    }
}
