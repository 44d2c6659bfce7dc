/*
 * Holds one import row: its index, the raw JSON of the row, and the entity objects built from it,
 * stored under caller-chosen string keys.
 */
package kd.sit.itc.business.taxfile.imports.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于存储行信息，主表字段和所有相关性分录实例数据
 */
public class ImportRowInfo {
    /**
     * 导入行索引
     */
    private int rowIndex;
    /**
     * 每行的导入json原始数据
     */
    private JSONObject data;
    /**
     * 每行导入数据
     */
    private Map<String, DynamicObject> dyobjs;

    {
        // The instance initializer runs before either constructor body, so both constructors start
        // with an empty map and putEntityDyobj works at once; setDyobjs replaces that map.
        dyobjs = new HashMap<>(16);
    }

    public ImportRowInfo() {
    }

    public ImportRowInfo(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public void setDyobjs(Map<String, DynamicObject> dyobjs) {
        this.dyobjs = dyobjs;
    }

    /**
     * json数据是否为空
     */
    public boolean isEmpty() {
        // Only a missing JSON object counts as empty, so an empty JSONObject returns false, and a
        // row made with the no-argument constructor stays empty until setData runs.
        boolean empty = true;
        if (null != data) {
            empty = false;
        }
        return empty;
    }

    public void putEntityDyobj(String key, DynamicObject val) {
        dyobjs.put(key, val);
    }
    public DynamicObject getEntityDyobj(String key) {
        return dyobjs.get(key);
    }
}
