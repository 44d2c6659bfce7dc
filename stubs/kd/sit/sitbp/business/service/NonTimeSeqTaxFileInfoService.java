// Stand-in for the SIT base's NonTimeSeqTaxFileInfoService: a sub-info with no time line, its latest version counts on any date.
package kd.sit.sitbp.business.service;

import java.util.Map;
import java.util.Set;

public abstract class NonTimeSeqTaxFileInfoService extends TaxFileInfoServiceImpl {

    protected NonTimeSeqTaxFileInfoService(Set<String> subIdFields, Map<String, String> mapping) {
        super(subIdFields, mapping);
    }

    @Override
    protected boolean timeSeq() {
        return false;
    }
}
