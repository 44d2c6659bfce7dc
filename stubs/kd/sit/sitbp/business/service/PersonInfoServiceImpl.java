// Stand-in for the SIT base's PersonInfoServiceImpl: the natural person (iit_person) of a tax file, read by the file's person id; persons have no versions here.
package kd.sit.sitbp.business.service;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.DateRange;

public abstract class PersonInfoServiceImpl extends TaxFileInfoServiceImpl {

    protected PersonInfoServiceImpl(Set<String> defaultFields, Map<String, String> mapping) {
        super(defaultFields, mapping);
    }

    @Override
    public String entityNumber() {
        return "iit_person";
    }

    @Override
    protected Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> taxFileBoids, DateRange dateRange) {
        return Collections.emptyMap();
    }

    @Override
    protected DynamicObject infoOf(DynamicObject file, Date date) {
        return new HRBaseServiceHelper(entityNumber()).loadSingle(file.getLong("person.id"));
    }
}
