/*
 * Handles the overseas person sub-table; when the bill's bsled value is blank, it fills it with
 * getBsled().
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.StringUtils;

public class OverseasPersonSplitter extends TaxFileBillAbstractSplitter {
    @Override
    protected String getEntityCode() {
        return "itc_overseasperson";
    }

    /**
     * 补全单据缺省值
     * 当前仅补全意义不变更（bsled）
     */
    @Override
    protected void fillBillObject(DynamicObject objFromBill) {
        if(objFromBill == null){
            return;
        }
        String itemBsled = objFromBill.getString("itc_overseasperson-bsled");
        // Only a blank value is filled; a value already set on the bill is kept.
        if(StringUtils.isEmpty(itemBsled)){
            objFromBill.set("itc_overseasperson-bsled", getBsled());
        }
    }
}
