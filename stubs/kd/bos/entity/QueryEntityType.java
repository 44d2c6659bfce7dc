// Stand-in for the Cosmic platform's QueryEntityType: a query entity read from its metadata file ("@query <main entity>", "@join <entity> <field referring to the main entity>", "@select <path> <display name>"); its fields are the main entity's.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryEntityType extends MainEntityType {

    private final String entityName;

    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    private final List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();

    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            getProperties().add(property);
        }
    }

    void addJoin(String joinEntity, String joinField) {
        joinEntitys.add(new JoinEntity(joinEntity));
        joinRelations.add(new QuerySourceJoinRelation(entityName, Collections.singletonList(new QSConditionRow(joinEntity + "." + joinField))));
    }

    void addSelect(String alias, String displayName) {
        selectFields.add(new QuerySelectField(alias, displayName));
    }

    public String getEntityName() {
        return entityName;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return getFields();
    }

    /**
     * The distinct flag is ignored in this stub, so duplicate rows stay, unlike a distinct query
     * on the platform; rows up to start + limit are read and the first start dropped, so start 10
     * and limit 5 gives rows 10 to 14.
     */
    public DataSet getQueryDataSet(String fields, QFilter[] filters, String orderBy, boolean distinct, int start, int limit) {
        String[] columns = new String[Query.columnCount(fields)];
        List<Object[]> rows = Query.select(entityName, columns, fields, filters, orderBy, start + limit);
        return new DataSet(columns, new ArrayList<>(rows.subList(Math.min(start, rows.size()), rows.size())));
    }
}
