/*
 * Holds the import description of one entity: its code, display name, relations to other entities,
 * the operation to run (save unless set), and the list of fields it imports. getFieldSize and
 * getColNum both read from that field list, so it must be set before they are used.
 */
package kd.sit.itc.business.taxfile.imports.entity;

import java.util.List;
import java.util.Map;

public class ImportEntity {
    /**
     * hismodel-config-相关性分录标识
     */
    private String entityCode;
    /**
     * 前端显示的实体名
     */
    private String entityName;
    /**
     * 实体间的关联关系
     */
    private Map<String, String> entityRelations;
    /**
     * 该实体下所有的导入字段
     */
    private List<ImportField> importFieldList;
    /**
     * 导入操作
     */
    private String entityOp = "save";

    public ImportEntity(String entityCode, String entityName, List<ImportField> importFieldList) {
        this.entityCode = entityCode;
        this.entityName = entityName;
        this.importFieldList = importFieldList;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<ImportField> getImportFieldList() {
        return importFieldList;
    }

    public void setImportFieldList(List<ImportField> importFieldList) {
        this.importFieldList = importFieldList;
    }

    public Map<String, String> getEntityRelations() {
        return entityRelations;
    }

    public void setEntityRelations(Map<String, String> entityRelations) {
        this.entityRelations = entityRelations;
    }

    public String getEntityOp() {
        return entityOp;
    }

    public void setEntityOp(String entityOp) {
        this.entityOp = entityOp;
    }

    public int getFieldSize(){
        // The constructor stores whatever list it is given, including null, and a null list makes
        // this call throw.
        return importFieldList.size();
    }

    public int getColNum() {
        // Uses the first field's column as the entity's column, so the list must be non-empty and
        // the first field's colNum must be set; an empty list throws, and a null Integer fails
        // when unboxed to int.
        return importFieldList.get(0).getColNum();
    }
}
