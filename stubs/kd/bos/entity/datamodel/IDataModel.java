// Stand-in for the Cosmic platform's IDataModel: the record a form shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class IDataModel {

    private DynamicObject dataEntity;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The record the form shows (host use).
     */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
