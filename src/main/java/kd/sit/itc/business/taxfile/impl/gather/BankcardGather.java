/*
 * Attaches a personal bank card from hrpi_perbankcard to a tax file's itc_bankcard record, driven
 * entirely by outer info. Only files whose outer entry has a non-empty "bankcard" map get a local
 * record. That map's "perbankcard" id picks the card, extraInfos loads all such cards in one
 * query, and setValue links the card and sets the record's status. It keeps the default priority,
 * so it runs after gatherers with a lower one.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class BankcardGather extends AbstractInfoGather<Long, DynamicObject> {
    private final static Log LOGGER = LogFactory.getLog(BankcardGather.class);

    @Override
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        // Without outer info, or without a bankcard section under this file's bizKey, no
        // itc_bankcard record is loaded or created for the file, so setValue later gets null and
        // leaves it alone.
        if (CollectionUtils.isEmpty(outerInfos)) {
            return false;
        }
        Map<String, Object> info = MapUtils.getMap(outerInfos, bizKey(taxFile));
        if (CollectionUtils.isEmpty(info)) {
            return false;
        }

        Map<String, Object> subInfo = MapUtils.getMap(info, "bankcard");
        if (CollectionUtils.isEmpty(subInfo)) {
            return false;
        }

        return true;
    }

    @Override
    protected Map<Long, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Long, DynamicObject> extraInfoMap = Maps.newHashMapWithExpectedSize(outerInfos.size());
        if (CollectionUtils.isEmpty(outerInfos)) {
            return extraInfoMap;
        }

        List<Object> perbankcardIds = Lists.newArrayListWithExpectedSize(8);

        // Every outer entry is scanned, not only those for files in this batch; entries without a
        // bankcard section or without a perbankcard value add nothing.
        outerInfos.forEach((key, val) -> {
            Map<String, Object> outerInfo = (val == null) ? null : (Map<String, Object>) val;
            // extraKeyFromTaxFile is only called when the bankcard map is non-empty, so its null
            // taxFile argument is never read.
            Object perbankcardId = CollectionUtils.isEmpty(MapUtils.getMap(outerInfo, "bankcard")) ? null : extraKeyFromTaxFile(null, outerInfo);

            if (!Objects.isNull(perbankcardId)) {
                perbankcardIds.add(perbankcardId);
            }

        });

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_perbankcard");
        // One query for all cards, keyed by card id; repeated ids in the list just yield the same
        // row.
        DynamicObject[] query = helper.query("id,person.number,boid,person.id,username", new QFilter[]{new QFilter("id", "in", perbankcardIds)});
        for (DynamicObject obj : query) {
            extraInfoMap.put(obj.getLong("id"), obj);
        }

        return extraInfoMap;
    }

    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        // Falls back to the tax file id when there is no outer entry or no bankcard section.
        if (CollectionUtils.isEmpty(outerInfo)) {
            return taxFile.getLong("id");
        }
        Map<String, Object> bankcard = MapUtils.getMap(outerInfo, "bankcard");
        if (CollectionUtils.isEmpty(bankcard)) {
            return taxFile.getLong("id");
        }

        // MapUtils.getLong converts any Number to Long and returns null when the value is missing
        // or not a number; for example, JSON 12345 read as an Integer becomes 12345L and matches
        // the query key.
        return MapUtils.getLong(bankcard, "perbankcard");
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {

        // Nothing changes when the file has no local record or its card id found no row.
        if (Objects.isNull(localValue) || Objects.isNull(extraValue)) {
            return BaseResult.success(taxFile);
        }

        localValue.set("perbankcard", extraValue);

        // The linked tax file, such as the stub built in queryLocalInfo, takes the person from the
        // full tax file.
        DynamicObject taxFileEmpty = (DynamicObject) localValue.get("taxfile");
        if (!Objects.isNull(taxFileEmpty)) {

            taxFileEmpty.set("person",taxFile.get("person"));
        }


        // Only "C" is carried over; any other or empty status becomes "A", so "B" gives "A".
        String status = taxFile.getString("status");
        if (StringUtils.isNotEmpty(status) && StringUtils.equals(status, "C")) {
            localValue.set("status", status);
        } else {
            localValue.set("status", "A");
        }
        return BaseResult.success(taxFile);
    }

    @Override
    public String extraInfoEntity() {
        return "itc_bankcard";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet();
    }
}
