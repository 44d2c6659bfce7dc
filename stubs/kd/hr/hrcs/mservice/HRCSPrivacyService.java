// Stand-in for the hrcs app's privacy micro-service IHRCSPrivacyService: the privacy save configurations (hrcs_privacysaveconf) and the retained data subjects (hrcs_retaineddueperson) in the store.
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class HRCSPrivacyService {

    public DynamicObject[] getPrivacyRelation(String bizAppId, String dataSubjectIdType) {
        return Query.find("hrcs_privacysaveconf", filters(bizAppId, dataSubjectIdType), "id", -1).toArray(new DynamicObject[0]);
    }

    /**
     * Marks the data subjects' retention records of the app as done; gives the ids of the records marked.
     */
    public Object[] setExecStatueCompletedBatch(String bizAppId, String dataSubjectIdType, List<?> dataSubjectIds, Date execTime) {
        QFilter[] filters = filters(bizAppId, dataSubjectIdType);
        filters[1].and("datasubjectid", "in", dataSubjectIds).and("execstatus", "!=", "1");
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : Query.find("hrcs_retaineddueperson", filters, "id", -1)) {
            record.set("execstatus", "1");
            record.set("exectime", execTime);
            DataStore.save(record);
            pks.add(record.getPkValue());
        }
        return pks.toArray();
    }

    private static QFilter[] filters(String bizAppId, String dataSubjectIdType) {
        return new QFilter[]{new QFilter("bizappid", "=", bizAppId), new QFilter("datasubjectidtype", "=", dataSubjectIdType)};
    }
}
