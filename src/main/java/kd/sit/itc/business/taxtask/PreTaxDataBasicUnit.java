/*
 * Holds what is gathered for one tax task before its cumulative special additional deduction
 * record is generated: the evolving tax file record with its version and business IDs, whether
 * that version is already declared, the previous period's declare record and the generated
 * deduction record. It is a plain mutable holder whose setters do no checks, so any field may be
 * null until a caller sets it.
 */
package kd.sit.itc.business.taxtask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预生成累计专项附加扣除单元
 */
public class PreTaxDataBasicUnit {

    /**
     * 任务对应的演变档案
     */
    private DynamicObject taxFileDy;

    /**
     * 任务对应的演变档案VID
     */
    private Long taxFileVId;

    /**
     * 任务对应的演变档案BOID
     */
    private Long taxFileBoid;

    /**
     * 当前版本是否已申报
     */
    private Boolean currentVersionIsDeclared;

    /**
     * 上一期申报数据
     */
    private DynamicObject lastDeclareRecord;

    /**
     * 生成的累计专项附加扣除
     */
    private DynamicObject taxDataBasic;

    public DynamicObject getTaxFileDy() {
        return taxFileDy;
    }

    public void setTaxFileDy(DynamicObject taxFileDy) {
        this.taxFileDy = taxFileDy;
    }

    public Long getTaxFileVId() {
        return taxFileVId;
    }

    public void setTaxFileVId(Long taxFileVId) {
        this.taxFileVId = taxFileVId;
    }

    public Long getTaxFileBoid() {
        return taxFileBoid;
    }

    public void setTaxFileBoid(Long taxFileBoid) {
        this.taxFileBoid = taxFileBoid;
    }

    public Boolean getCurrentVersionIsDeclared() {
        return currentVersionIsDeclared;
    }

    public void setCurrentVersionIsDeclared(Boolean currentVersionIsDeclared) {
        this.currentVersionIsDeclared = currentVersionIsDeclared;
    }

    public DynamicObject getLastDeclareRecord() {
        return lastDeclareRecord;
    }

    public void setLastDeclareRecord(DynamicObject lastDeclareRecord) {
        this.lastDeclareRecord = lastDeclareRecord;
    }

    public DynamicObject getTaxDataBasic() {
        return taxDataBasic;
    }

    public void setTaxDataBasic(DynamicObject taxDataBasic) {
        this.taxDataBasic = taxDataBasic;
    }

    @Override
    public String toString() {
        // Each related record is printed by its id, and a null reference prints as "0" instead of
        // being dereferenced, so the string can be built for a partly filled unit. The taxFileDy
        // id and boid parts are joined with no separator between them.
        return "PreTaxDataBasicUnit{" +
                "taxFileDy.id="
                + (taxFileDy == null ? "0" : taxFileDy.getString("id"))
                + "taxFileDy.boid="
                + (taxFileDy == null ? "0" : taxFileDy.getString("boid"))
                + ", taxFileVId=" + taxFileVId +
                ", taxFileBoid=" + taxFileBoid +
                ", currentVersionIsDeclared=" + currentVersionIsDeclared +
                ", lastDeclareRecord.id=" + (lastDeclareRecord == null ? "0" : lastDeclareRecord.getString("id")) +
                ", taxDataBasic.id=" + (taxDataBasic == null ? "0" : taxDataBasic.getString("id")) +
                '}';
    }
}
