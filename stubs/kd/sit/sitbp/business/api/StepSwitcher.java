// Stand-in for the SIT base's StepSwitcher: the data a step of the tax task wizard lists, as filters on the operation records of the task's data.
package kd.sit.sitbp.business.api;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class StepSwitcher {

    private final String recordField;

    private final TaxTaskGuideOpEnum[] ops;

    private StepSwitcher(String recordField, TaxTaskGuideOpEnum... ops) {
        this.recordField = recordField;
        this.ops = ops;
    }

    /**
     * step30 lists referred data, step40 declared data, step50 confirmed data; other steps have no switcher.
     */
    public static StepSwitcher getInstanceBy(String stepCode) {
        if ("step30".equals(stepCode)) {
            return new StepSwitcher("refoprecord.optype", TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA, TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA);
        }
        if ("step40".equals(stepCode)) {
            return new StepSwitcher("reportoprecord.optype", TaxTaskGuideOpEnum.DECLARE);
        }
        if ("step50".equals(stepCode)) {
            return new StepSwitcher("confirmoprecord.optype", TaxTaskGuideOpEnum.CONFIRM);
        }
        return null;
    }

    public void decorateFilterParameter(List<QFilter> filters, TaxTaskEntity taxTaskEntity) {
        filters.add(new QFilter(recordField, "in", ops));
        filters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
    }
}
