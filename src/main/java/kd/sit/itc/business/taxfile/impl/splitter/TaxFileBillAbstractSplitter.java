/*
 * Turns each change bill into one record of a single tax file child entity. extractFromBill keeps
 * the first entry row of that entity from each bill, lets a subclass fill defaults on it, and keys
 * it by the bill's link key. findOrCreateLocalObj then gives each extracted key either the tax
 * file's current record of that entity whose status is not E, or a new blank record bound to the
 * file. Records it finds are kept in the operation context under the entity code, so calls that
 * share a context reuse them instead of querying again.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * description: 异动单子表拆分：取单据上当前子表的分录行，查找或新建档案的子表对象
 */
public abstract class TaxFileBillAbstractSplitter extends AbstractBillSplitter {

    /**
     * 补全单据缺省值，默认不补全
     */
    protected void fillBillObject(DynamicObject objFromBill) {
    }

    /**
     * 缺省的失效日期
     */
    protected Date getBsled() {
        // clear() drops the current time that getInstance() set, so the result has a zero time of
        // day and is equal on every call.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    @Override
    protected Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> existEntityBills) {
        Map<Long, DynamicObject> billObjs = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(getEntityCode());
            // Bills with no rows for this entity are not mapped and are not added to
            // existEntityBills.
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            DynamicObject objFromBill = rows.get(0);
            fillBillObject(objFromBill);
            billObjs.put(linkKeyFromBill(bill), objFromBill);
            existEntityBills.add(bill);
        }
        return billObjs;
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills, Map<Long, DynamicObject> billObjs, TaxFileOpContext taxFileOpContext) {
        Map<Long, DynamicObject> localObjs = taxFileOpContext.getInfo(getEntityCode());
        if (localObjs == null) {
            localObjs = new HashMap<>(billObjs.size());
            taxFileOpContext.addExtraInfo(getEntityCode(), localObjs);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityCode());
        for (DynamicObject bill : bills) {
            Long key = linkKeyFromBill(bill);
            if (!billObjs.containsKey(key) || localObjs.containsKey(key)) {
                continue;
            }
            // A boid of 0 falls back to the bill's own id: boid 0 with id 5011 queries file 5011,
            // while boid 501 queries file 501.
            long taxFileId = bill.getLong("boid") == 0L ? bill.getLong("id") : bill.getLong("boid");
            QFilter filter = new QFilter("taxfile.id", "=", taxFileId);
            filter.and("iscurrentversion", "=", "1");
            filter.and("status", "!=", "E");
            DynamicObject localObj = serviceHelper.loadDynamicObject(new QFilter[]{filter});
            if (localObj == null) {
                localObj = serviceHelper.generateEmptyDynamicObject();
                localObj.set("taxfile", taxFileId);
            }
            localObjs.put(key, localObj);
        }
        return localObjs;
    }
}
