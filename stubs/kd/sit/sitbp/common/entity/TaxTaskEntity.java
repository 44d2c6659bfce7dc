// Stand-in for the SIT base's TaxTaskEntity: the context of one tax task (itc_taxtask) with its period, tax units, income categories, groups and tax items.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient DynamicObject taxTask;

    private Long id;

    private String number;

    private int yearMonth;

    private String taxTaskType;

    private String taskStatus;

    private boolean needDeclare;

    private TaxPeriodEntity taxPeriodEntity;

    private final Map<Long, TaxUnitEntity> taxUnitMap = new LinkedHashMap<>();

    private final List<TaxCategoryEntity> taxCategoryEntityList = new ArrayList<>();

    private final Map<Long, TaxGroupEntity> taxGroupMap = new LinkedHashMap<>();

    private Map<Long, TaxItemEntity> taxItemMap = new HashMap<>();

    /**
     * Reads the task's header, period and tax units.
     */
    public void lightWeightInitBy(DynamicObject taxTask) {
        this.taxTask = taxTask;
        this.id = taxTask.getLong("id");
        this.number = taxTask.getString("number");
        this.taxTaskType = taxTask.getString("taxtasktype");
        this.taskStatus = taxTask.getString("taskstatus");
        this.needDeclare = taxTask.getBoolean("isneeddeclare");
        DynamicObject period = taxTask.getDynamicObject("taxperiod");
        if (period != null) {
            this.taxPeriodEntity = new TaxPeriodEntity();
            this.taxPeriodEntity.setId(period.getLong("id"));
            this.taxPeriodEntity.setStartDate(period.getDate("startdate"));
            this.taxPeriodEntity.setEndDate(period.getDate("enddate"));
            this.yearMonth = SitDateUtil.toYearMonth(period.getDate("perioddate"));
        }
        taxUnitMap.clear();
        for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskunitentry")) {
            DynamicObject taxUnit = entry.getDynamicObject("taxunit");
            if (taxUnit != null) {
                taxUnitMap.put(taxUnit.getLong("id"), new TaxUnitEntity(taxUnit));
            }
        }
    }

    /**
     * Reads the whole task: header, period, tax units, income categories and their groups.
     */
    public void initBy(DynamicObject taxTask) {
        lightWeightInitBy(taxTask);
        taxCategoryEntityList.clear();
        taxGroupMap.clear();
        for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskcatgentry")) {
            DynamicObject category = entry.getDynamicObject("taxcategory");
            if (category == null) {
                continue;
            }
            taxCategoryEntityList.add(TaxCategoryEntity.newInstance(category));
            DynamicObject group = category.getDynamicObject("group");
            if (group != null) {
                taxGroupMap.putIfAbsent(group.getLong("id"), new TaxGroupEntity(group));
            }
        }
    }

    public DynamicObject taxTask() {
        return taxTask;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int yearMonth() {
        return yearMonth;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public boolean isLocalCal() {
        return TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType);
    }

    public boolean isNeedDeclare() {
        return needDeclare;
    }

    public boolean isPrepared() {
        return TaxTaskStatusEnum.SAD_PREPARED.getCode().equals(taskStatus);
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    public Map<Long, TaxUnitEntity> getTaxUnitMap() {
        return taxUnitMap;
    }

    public Collection<Long> taxUnitIds() {
        return new ArrayList<>(taxUnitMap.keySet());
    }

    public List<TaxCategoryEntity> getTaxCategoryEntityList() {
        return taxCategoryEntityList;
    }

    public TaxCategoryEntity getTaxCategory(Long categoryId) {
        for (TaxCategoryEntity category : taxCategoryEntityList) {
            if (category.getId().equals(categoryId)) {
                return category;
            }
        }
        return null;
    }

    public TaxGroupEntity getTaxGroup(Long groupId) {
        return taxGroupMap.get(groupId);
    }

    public Map<Long, TaxItemEntity> getTaxItemMap() {
        return taxItemMap;
    }

    public void setTaxItemMap(Map<Long, TaxItemEntity> taxItemMap) {
        this.taxItemMap = taxItemMap;
    }
}
