// Stand-in for the SIT base's TaxFileInfoServiceImpl: a property provider over the versions of a sub-info entity in the store (rows linked by taxfile to the file boid), or over the file versions themselves for the tax file.
package kd.sit.sitbp.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.util.SitDateUtil;

public abstract class TaxFileInfoServiceImpl implements TaxFileInfoService {

    private final Set<String> keyFields;

    private final Map<String, String> propMapping;

    protected TaxFileInfoServiceImpl(Set<String> keyFields, Map<String, String> propMapping) {
        this.keyFields = keyFields;
        this.propMapping = propMapping;
    }

    @Override
    public boolean isSubInfo() {
        return !"taxfile".equals(generaName());
    }

    @Override
    public Set<String> getKeyFields() {
        return keyFields;
    }

    @Override
    public Map<String, String> getPropMapping() {
        return propMapping;
    }

    /**
     * Whether the versions of the info follow a time line (bsed, bsled).
     */
    protected boolean timeSeq() {
        return true;
    }

    /**
     * The versions of the info of the files: history versions and drafts, not abandoned.
     */
    protected List<DynamicObject> versionsOf(Collection<Long> taxFileBoIds) {
        QFilter filter = new QFilter("taxfile.id", "in", taxFileBoIds);
        filter.and("status", "!=", "E");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber()).query("id", new QFilter[]{filter})) {
            if (row.getLong("id") != row.getLong("boid") || "A".equals(row.getString("status"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private boolean later(DynamicObject row, DynamicObject known) {
        int byDate = timeSeq() ? Values.compare(row.getDate("bsed"), known.getDate("bsed")) : 0;
        return byDate == 0 ? row.getLong("id") > known.getLong("id") : byDate > 0;
    }

    private static Map<Long, Long> ids(Map<Long, DynamicObject> rows) {
        Map<Long, Long> ids = new HashMap<>(rows.size());
        rows.forEach((boid, row) -> ids.put(boid, row.getLong("id")));
        return ids;
    }

    protected Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> taxFileBoids, DateRange dateRange) {
        Map<Long, DynamicObject> latest = new HashMap<>();
        for (DynamicObject row : versionsOf(taxFileBoids)) {
            if (!"C".equals(row.getString("status")) || timeSeq() && !SitDateUtil.isDateRangeOverlap(row.getDate("bsed"),
                    row.getDate("bsled"), dateRange.getStart(), dateRange.getEnd())) {
                continue;
            }
            DynamicObject known = latest.get(row.getLong("taxfile.id"));
            if (known == null || later(row, known)) {
                latest.put(row.getLong("taxfile.id"), row);
            }
        }
        return ids(latest);
    }

    @Override
    public Map<Long, Long> latestVersions(List<Long> taxFileBoIds, DateRange dateRange) {
        return findLatestVersionByFileBoIdsAndDate(taxFileBoIds, dateRange);
    }

    @Override
    public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed, Set<String> props) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject row : versionsOf(taxFileBoIds)) {
            long boid = row.getLong("taxfile.id");
            Date date = taxFileBoIdAndBsed.get(boid);
            if (date == null || timeSeq() && !SitDateUtil.isCover(date, row.getDate("bsed"), row.getDate("bsled"))) {
                continue;
            }
            if (!result.containsKey(boid) || later(row, result.get(boid))) {
                result.put(boid, row);
            }
        }
        return result;
    }

    /**
     * The record of the info for one file version on a date.
     */
    protected DynamicObject infoOf(DynamicObject file, Date date) {
        if (!isSubInfo()) {
            return file;
        }
        long boid = file.getLong("boid");
        return getRelatedInfo(Collections.singleton(boid), Collections.singletonMap(boid, date),
                new HashSet<>(propMapping.values())).get(boid);
    }

    @Override
    public void gatherInfoOf(Map<Long, Map<String, Object>> data, Map<Long, List<DynamicObject>> fileVersions,
                             Map<String, String> props, TaxPeriodEntity period, boolean useBoId) {
        Map<String, String> wanted = new HashMap<>(props);
        for (String key : keyFields) {
            if (propMapping.containsKey(key)) {
                wanted.putIfAbsent(key, propMapping.get(key));
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : fileVersions.entrySet()) {
            List<DynamicObject> files = useBoId ? Collections.singletonList(fileOf(entry.getValue(), period)) : entry.getValue();
            for (DynamicObject file : files) {
                Map<String, Object> values = data.get(useBoId ? entry.getKey() : file.getLong("id"));
                DynamicObject info = values == null ? null : infoOf(file, dateOf(file, period));
                if (info != null) {
                    wanted.forEach((name, prop) -> values.put(name, info.get(prop)));
                }
            }
        }
    }

    /**
     * The file version that counts for a period: the last one starting before its end (versions sorted by bsed).
     */
    private static DynamicObject fileOf(List<DynamicObject> versions, TaxPeriodEntity period) {
        DynamicObject chosen = versions.get(versions.size() - 1);
        if (period != null) {
            for (DynamicObject version : versions) {
                if (!version.getDate("bsed").after(period.getEndDate())) {
                    chosen = version;
                }
            }
        }
        return chosen;
    }

    /**
     * The date a file version's infos are read on: its start, or within a period the period's end (or the version's).
     */
    private static Date dateOf(DynamicObject file, TaxPeriodEntity period) {
        if (period == null) {
            return file.getDate("bsed");
        }
        Date bsled = file.getDate("bsled");
        return bsled != null && bsled.before(period.getEndDate()) ? bsled : period.getEndDate();
    }
}
