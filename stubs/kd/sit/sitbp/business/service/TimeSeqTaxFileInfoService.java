// Stand-in for the SIT base's TimeSeqTaxFileInfoService: a sub-info whose versions follow a time line (bsed, bsled).
package kd.sit.sitbp.business.service;

import java.util.Map;
import java.util.Set;

public abstract class TimeSeqTaxFileInfoService extends TaxFileInfoServiceImpl {

    protected TimeSeqTaxFileInfoService(Set<String> subIdFields, Map<String, String> mapping) {
        super(subIdFields, mapping);
    }
}
